package app.device;

/**
 * TLV entry exception.
 */
public class TlvException extends Exception {
    /**
     * Creates exception by calling super.
     *
     * @param message text for exception.
     */
    public TlvException(String message) {
        super(message);
    }

    /**
     * Creates exception by passing error context to the super function.
     *
     * @param ex base exception.
     */
    public TlvException(Throwable ex) {
        // Wraps the buffer underflow raised by a truncated stream.
        super(ex);
    }
}
