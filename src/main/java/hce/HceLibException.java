package hce;

/**
 * The HCE library's wrapper of a failure, caught as an HceException.
 */
public class HceLibException extends HceException {
    public HceLibException(Throwable cause) {
        super(cause);
    }
}
