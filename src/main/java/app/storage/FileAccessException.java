package app.storage;

/**
 * Another interface holds the file lock. Deploy and delete roll back and retry on it, so it is a
 * StorageException that callers can tell apart.
 */
public class FileAccessException extends StorageException {

    public FileAccessException(String message) {
        super(message);
    }

    public FileAccessException(Throwable cause) {
        super(cause);
    }
}
