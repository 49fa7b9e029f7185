package app.model;

/**
 * A file id that cannot be built, read or written.
 */
public class FileException extends Exception {

    public FileException(String message) {
        super(message);
    }

    public FileException(String message, Throwable cause) {
        super(message, cause);
    }
}
