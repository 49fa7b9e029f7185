/*
 * Immutable result value that pairs an error type with its details, and judges success by the type
 * alone.
 */
package common;

import error.ErrorDetails;

/**
 * Result of an SDK operation: the error type and its details (code and message). The no-argument
 * form is the success result, type OK with detail code 0.
 */
public class ErrorInfo {

    public enum ErrorType {
        OK,
        GENERAL_ERROR,
        CORE_ERROR,
        PLUGIN_ERROR,
        BACKEND_ERROR,
        BACKEND_REMOTE_ERROR,
        BACKEND_HTTP_ERROR
    }

    private final ErrorType type;
    private final ErrorDetails detail;

    public ErrorInfo() {
        this(ErrorType.OK, new ErrorDetails(0, ""));
    }

    public ErrorInfo(ErrorType type, ErrorDetails detail) {
        this.type = type;
        this.detail = detail;
    }

    public ErrorType getType() {
        return type;
    }

    public ErrorDetails getDetail() {
        return detail;
    }

    /**
     * Only the type decides success, so an OK result with a non-zero detail code still counts as
     * successful.
     */
    public boolean isSuccessful() {
        return type == ErrorType.OK;
    }

    @Override
    public String toString() {
        // Prints the type name, then a space, then the detail's own string form.
        return type + " " + detail;
    }
}
