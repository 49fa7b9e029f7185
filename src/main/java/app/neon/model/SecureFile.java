package app.neon.model;

/**
 * A sub-file a reader operation targeted: its project id and file id.
 */
public class SecureFile {

    private final long projectId;
    private final long fileId;

    public SecureFile(long projectId, long fileId) {
        this.projectId = projectId;
        this.fileId = fileId;
    }

    @Override
    public String toString() {
        return "SecureFile " + projectId + "/" + fileId;
    }
}
