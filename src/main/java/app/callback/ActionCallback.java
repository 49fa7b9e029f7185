package app.callback;

import common.ErrorInfo;
import common.RegistrationResult;
import common.ResponseData;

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
    void onComplete(ResponseData response, RegistrationResult result);
}
