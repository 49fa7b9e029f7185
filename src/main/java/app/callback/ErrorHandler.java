package app.callback;

import common.ErrorInfo;

/**
 * This callback has a single error method and no success notification.
 */
public interface ErrorHandler {

    /**
     * Called in case of an error
     */
    void onError(ErrorInfo error);
}
