package app.callback;

import common.ErrorInfo;

/**
 * An abort still carries an ErrorInfo, passed as a warning rather than an error.
 */
public interface FailureCallback {
    /**
     * Called in case of an error
     */
    void onError(ErrorInfo error);

    /**
     * Called if the operation was aborted
     */
    void onAbort(ErrorInfo warning);
}
