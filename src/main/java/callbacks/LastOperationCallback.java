/*
 * Forwards the error of a last-operation report to the SDK core's database handle, which receives
 * it through onRegistrationCleared.
 */
package callbacks;

import app.callback.ErrorCallback;

import common.ErrorInfo;

import sdk.core.DatabaseHandle;

/**
 * Results of the last-operation reports handed to the SDK core.
 */
public class LastOperationCallback implements ErrorCallback {

    private final DatabaseHandle handle;

    public LastOperationCallback(DatabaseHandle handle) {
        this.handle = handle;
    }

    @Override
    public void onError(ErrorInfo error) {
        handle.onRegistrationCleared(error);
    }
}
