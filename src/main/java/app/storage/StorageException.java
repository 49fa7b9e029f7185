/*
 * Checked failure of the LC file store, built from either a message or a cause.
 */
package app.storage;

/**
 * Failure of the LC file store (KeyStorage). Unlike StoreException it carries a plain message,
 * because the LC layer turns it into an LC status with that message as info.
 */
public class StorageException extends Exception {

    public StorageException(String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString, or null when the cause is null.
     */
    public StorageException(Throwable cause) {
        super(cause);
    }
}
