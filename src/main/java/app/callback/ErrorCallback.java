package app.callback;

import common.ErrorInfo;

/**
 * This callback reports only failure and defines no success notification.
 */
public interface ErrorCallback {

    /**
     * Called if the operation failed
     */
    void onError(ErrorInfo error);
}
