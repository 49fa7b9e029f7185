/*
 * Thin subclass of PluginBaseException that adds no state; both constructors pass the ErrorInfo,
 * and optionally the cause, straight up.
 */
package common;

/**
 * Failure of an SDK-side step that a backend response handler triggers (storing a registration,
 * reading or committing the stores), carrying the ErrorInfo of the step that failed.
 */
public class ParseException extends PluginBaseException {

    public ParseException(ErrorInfo errorInfo) {
        super(errorInfo);
    }

    public ParseException(ErrorInfo errorInfo, Throwable cause) {
        super(errorInfo, cause);
    }
}
