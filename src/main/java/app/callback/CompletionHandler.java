package app.callback;

import common.ErrorInfo;

/**
 * Despite the name, the only method this callback declares reports an error.
 */
public interface CompletionHandler {

    /**
     * Called if an error occurred
     */
    void onError(ErrorInfo error);
}
