/*
 * Reasons a reader connection that the phone started can fail.
 */
package blelib;

/**
 * Why a connection to a reader that the phone started has failed.
 */
public enum FailureReason {
    Timeout,
    AbortByApp,
    GeneralError
}
