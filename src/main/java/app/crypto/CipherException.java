/*
 * A checked exception that carries the underlying cause of a cipher setup failure.
 */
package app.crypto;

/**
 * The cipher a secure LC session needs could not be set up.
 */
public class CipherException extends Exception {

    public CipherException(Throwable cause) {
        super(cause);
    }
}
