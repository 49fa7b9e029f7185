/*
 * Completes a registration step. After parseResponse has checked the call and the status, the same
 * response object is read twice, once as ResponseData and once as RegistrationResult, and both go
 * to ActionCallback.onComplete. Any failure, from the call, the status, either parse or the
 * callback, is passed to onError.
 */
package app.backend.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.backend2.BackendClient;
import app.callback.ActionCallback;
import app.http.ApiUtils;
import app.http.CallResult;
import response.ResponseListener;
import reader.ReaderException;

import common.ErrorInfo;
import common.ErrorInfo.ErrorType;
import common.RegistrationResult;
import common.ResponseData;

import org.json.JSONObject;

public class RegistrationHandler extends AbstractResponseHandler
        implements ResponseListener {

    private final ActionCallback listener;

    /**
     * Creates a new instance.
     *
     * @param client backend client to use for error reporting
     * @param listener listener to use for notifying the caller
     */
    public RegistrationHandler(@NonNull BackendClient client,
                               @Nullable ActionCallback listener) {
        super(client);
        this.listener = listener;
    }

    @Override
    public void handleResponse(@NonNull CallResult call) {
        try {
            JSONObject response = parseResponse(call);

            try {
                // Both parses read the whole response; if either throws, onComplete is not called
                // and the error becomes a CORE_ERROR.
                ResponseData responseData = ResponseData.fromJson(response);
                RegistrationResult result = RegistrationResult.fromJson(response);

                if (this.listener != null) {
                    this.listener.onComplete(responseData, result);
                }
            } catch (Exception e) {
                ErrorInfo error = ApiUtils.toErrorResult(ErrorType.CORE_ERROR, e);
                throw new ReaderException(error);
            }
        } catch (ReaderException e) {
            // This handler reports no error to the backend, not even a CORE_ERROR.
            if (this.listener != null) {
                this.listener.onError(e.getError());
            }
        }
    }
}
