/*
 * Handles the backend's reply to a notify request by signalling the outcome through
 * FailureCallback.onAbort. It passes an empty ErrorInfo when parseResponse accepts the body,
 * otherwise the failure's ErrorInfo.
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

public class NotifyHandler extends AbstractResponseHandler
        implements ResponseListener {

    private final FailureCallback listener;
    private String instanceId;

    /**
     * Creates a new instance.
     *
     * @param client backend client to use for error reporting
     * @param listener listener to use for notifying the caller
     */
    public NotifyHandler(@NonNull BackendClient client,
                         @Nullable FailureCallback listener) {
        super(client);
        this.listener = listener;
    }

    @Override
    public void handleResponse(@NonNull CallResult call) {
        try {
            // An ErrorInfo built with no arguments stands for success here; nothing in it is read
            // from the response.
            ErrorInfo result = new ErrorInfo();

            parseResponse(call);

            try {
                if (this.listener != null) {
                    this.listener.onAbort(result);
                }
            } catch (Exception e) {
                // An exception from the listener itself turns into a CORE_ERROR, so onAbort can
                // run twice for one response.
                result = ApiUtils.toErrorResult(ErrorType.CORE_ERROR, e);
                throw new ReaderException(result);
            }
        } catch (ReaderException e) {
            // Failures from parseResponse go to the listener only; local CORE_ERROR failures are
            // also reported to the backend.
            if (e.getError().getType() == ErrorType.CORE_ERROR) {
                reportError(instanceId, call.getCorrelationId(), e);
            }

            if (this.listener != null) this.listener.onAbort(e.getError());
        }
    }
}
