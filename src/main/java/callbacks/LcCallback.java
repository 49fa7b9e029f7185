/*
 * Passes the error of a lifecycle message synchronization to the SDK core's database handle as a
 * failure; no other result is reported.
 */
package callbacks;

import app.callback.ErrorHandler;

import common.ErrorInfo;

import sdk.core.DatabaseHandle;

/**
 * Lifecycle message synchronization results handed to the SDK core.
 */
public class LcCallback implements ErrorHandler {

    private final DatabaseHandle handle;

    public LcCallback(DatabaseHandle handle) {
        this.handle = handle;
    }

    @Override
    public void onError(ErrorInfo error) {
        handle.handleFailure(error);
    }
}
