package hce;

/**
 * Extends common.HceException, not the HceException in this package.
 */
public class HceLibException extends common.HceException {
    public HceLibException(Throwable cause) {
        super(cause);
    }
}
