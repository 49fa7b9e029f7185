/*
 * Checked exception for HCE failures, built from a message or a cause.
 */
package hce;

public class HceException extends Exception {
    public HceException(String message) {
        super(message);
    }

    public HceException(Throwable cause) {
        super(cause);
    }
}
