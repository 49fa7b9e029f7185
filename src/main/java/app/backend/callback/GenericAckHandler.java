/*
 * Treats a backend response as a bare acknowledgement. Once parseResponse accepts it, the
 * listener's onError receives an empty ErrorInfo to signal success, and failures reach the same
 * callback with their error.
 */
package app.backend.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.backend2.BackendClient;
import app.callback.FailureCallback;
import app.http.ApiUtils;
import app.http.CallResult;
import response.ResponseListener;
import reader.ReaderException;

import common.ErrorInfo;
import common.ErrorInfo.ErrorType;

public class GenericAckHandler extends AbstractResponseHandler
        implements ResponseListener {

    private final FailureCallback listener;
    private String instanceId;

    public GenericAckHandler(@NonNull BackendClient client, @Nullable FailureCallback listener) {
        super(client);
        this.listener = listener;
    }

    @Override
    public void handleResponse(@NonNull CallResult call) {
        try {
            ErrorInfo result = new ErrorInfo();

            parseResponse(call);

            try {
                if (this.listener != null) {
                    // If this callback throws, it is called a second time with the resulting
                    // CORE_ERROR.
                    this.listener.onError(result);
                }
            } catch (Exception e) {
                result = ApiUtils.toErrorResult(ErrorType.CORE_ERROR, e);
                throw new ReaderException(result);
            }
        } catch (ReaderException e) {
            // Only CORE_ERROR failures, those raised after the response was accepted, are reported
            // to the backend with the call's correlation ID.
            if (e.getError().getType() == ErrorType.CORE_ERROR) {
                reportError(instanceId, call.getCorrelationId(), e);
            }

            if (this.listener != null) {
                this.listener.onError(e.getError());
            }
        }
    }
}
