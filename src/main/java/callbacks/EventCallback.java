/*
 * Forwards credential event results to the SDK core's database handle. An error goes to
 * onCredentialInfo, and a completed event goes to onDataExchanged together with its response data
 * and registration result.
 */
package callbacks;

import app.callback.ActionCallback;

import common.ErrorInfo;
import common.RegistrationResult;
import common.ResponseData;

import sdk.core.DatabaseHandle;

/**
 * Credential event results handed to the SDK core.
 */
public class EventCallback implements ActionCallback {

    private final DatabaseHandle handle;

    public EventCallback(DatabaseHandle handle) {
        this.handle = handle;
    }

    @Override
    public void onError(ErrorInfo error) {
        handle.onCredentialInfo(error);
    }

    @Override
    public void onComplete(ResponseData response, RegistrationResult result) {
        handle.onDataExchanged(response, result);
    }
}
