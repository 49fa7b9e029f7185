/*
 * Adapts registration progress events to the SDK core's database handle. Errors, initiation,
 * completion, failed initiation and unregistration each map to exactly one handle call, while
 * start and setBusy do nothing. Only onRegistered can fail: a core exception there is rethrown as
 * ParseException with the core's ErrorInfo.
 */
package callbacks;

import app.callback.ProgressListener;

import common.ErrorInfo;
import common.ParseException;

import sdk.core.DatabaseHandle;
import sdk.core.SdkCoreException;

/**
 * Registration results (initiate, register, unregister) handed to the SDK core.
 */
public class Callback implements ProgressListener {

    private final DatabaseHandle handle;

    public Callback(DatabaseHandle handle) {
        this.handle = handle;
    }

    @Override
    public void start() {
        // The core keeps no state for a request about to be sent.
    }

    @Override
    public void onError(ErrorInfo error) {
        handle.onRegistrationChanged(error);
    }

    @Override
    public void setBusy(boolean isBusy) {
        // The core keeps no busy state.
    }

    @Override
    public void onUnregistered(ErrorInfo e) {
        handle.onUnrecoverableError(e);
    }

    @Override
    public void onRegistered(ErrorInfo result, String deviceId) throws ParseException {
        try {
            handle.completeRegistration(result, deviceId);
        } catch (SdkCoreException ex) {
            throw new ParseException(ex.getError(), ex);
        }
    }

    @Override
    public void onRegistrationInitiated(ErrorInfo result, String instanceId) {
        handle.setPendingRegistration(result, instanceId);
    }

    @Override
    public void onInitiateRegistrationFailed(ErrorInfo e, boolean isConnected) {
        // The isConnected flag is not passed on; the core receives only the error.
        handle.abortRegistration(e);
    }
}
