/*
 * A checked error for failures in setting up a key store or in using its keys.
 */
package keystore;

/**
 * A key store could not be set up, or could not create, wrap or use a key.
 */
public class KeyStoreError extends Exception {

    public KeyStoreError(String message) {
        super(message);
    }

    public KeyStoreError(String message, Throwable cause) {
        super(message, cause);
    }
}
