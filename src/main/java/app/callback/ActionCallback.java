package app.callback;

import app.common.ErrorInfo;
import app.common.RegistrationResult;
import app.common.ResponseData;

/**
 * Two outcomes: an error, or a response together with its registration result.
 */
public interface ActionCallback {

    /**
     * Called if an error occurred
     */
    void onError(ErrorInfo error);

    /**
     * Called if the operation completed
     */
    void onComplete(ResponseData response, RegistrationResult apdu);
}
