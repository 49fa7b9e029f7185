/*
 * Checked exception that holds the ErrorInfo of the failing operation.
 */
package common;

/**
 * Checked exception carrying the ErrorInfo of the failed operation.
 */
public class PluginBaseException extends Exception {

    private final ErrorInfo error;

    public PluginBaseException(ErrorInfo error) {
        // String.valueOf turns a null ErrorInfo into the message "null" instead of throwing.
        super(String.valueOf(error));
        this.error = error;
    }

    public PluginBaseException(ErrorInfo error, Throwable cause) {
        super(String.valueOf(error), cause);
        this.error = error;
    }

    public ErrorInfo getError() {
        return error;
    }
}
