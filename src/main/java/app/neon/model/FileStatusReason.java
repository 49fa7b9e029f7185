package app.neon.model;

/**
 * Why a file status was reported: the backend's result code and description.
 */
public class FileStatusReason {

    private final int code;
    private final String description;

    public FileStatusReason(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return code + ": " + description;
    }
}
