/*
 * Passes the error of a device info update to the SDK core's database handle, which receives it
 * through applyDeviceInfos.
 */
package callbacks;

import app.callback.CompletionHandler;

import common.ErrorInfo;

import sdk.core.DatabaseHandle;

/**
 * Device info update results handed to the SDK core.
 */
public class UpdateCallback implements CompletionHandler {

    private final DatabaseHandle handle;

    public UpdateCallback(DatabaseHandle handle) {
        this.handle = handle;
    }

    @Override
    public void onError(ErrorInfo error) {
        handle.applyDeviceInfos(error);
    }
}
