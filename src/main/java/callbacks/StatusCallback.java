/*
 * Forwards provisioning status to the SDK core's database handle. Each status message goes to
 * onTagEvent, and an error goes to onWalletProvisioned.
 */
package callbacks;

import app.callback.MessageHandler;

import common.ErrorInfo;

import sdk.core.DatabaseHandle;

/**
 * Provisioning status results handed to the SDK core.
 */
public class StatusCallback implements MessageHandler {

    private final DatabaseHandle handle;

    public StatusCallback(DatabaseHandle handle) {
        this.handle = handle;
    }

    @Override
    public void onMessage(String message) {
        handle.onTagEvent(message);
    }

    @Override
    public void onError(ErrorInfo error) {
        handle.onWalletProvisioned(error);
    }
}
