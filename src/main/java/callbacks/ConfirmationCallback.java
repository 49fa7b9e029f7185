/*
 * Forwards push confirmation results to the SDK core's database handle, which receives an error
 * through onNeonFileAdded.
 */
package callbacks;

import app.callback.FailureCallback;

import common.ErrorInfo;

import sdk.core.DatabaseHandle;

/**
 * Push confirmation results handed to the SDK core.
 */
public class ConfirmationCallback implements FailureCallback {

    private final DatabaseHandle handle;

    public ConfirmationCallback(DatabaseHandle handle) {
        this.handle = handle;
    }

    @Override
    public void onError(ErrorInfo error) {
        handle.onNeonFileAdded(error);
    }

    @Override
    public void onAbort(ErrorInfo warning) {
        // An abort carries a warning rather than an error and goes through its own handle method.
        handle.onNeonFileRemoved(warning);
    }
}
