/*
 * Passes the error of a file synchronization to the SDK core's database handle; this callback
 * reports nothing else.
 */
package callbacks;

import app.callback.ExceptionHandler;

import common.ErrorInfo;

import sdk.core.DatabaseHandle;

/**
 * File synchronization results handed to the SDK core.
 */
public class NeonCallback implements ExceptionHandler {

    private final DatabaseHandle handle;

    public NeonCallback(DatabaseHandle handle) {
        this.handle = handle;
    }

    @Override
    public void onError(ErrorInfo error) {
        handle.handleError(error);
    }
}
