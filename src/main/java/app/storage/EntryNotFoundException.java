package app.storage;

/**
 * No entry is stored under the requested file name.
 */
public class EntryNotFoundException extends StorageException {

    public EntryNotFoundException(String message) {
        super(message);
    }
}
