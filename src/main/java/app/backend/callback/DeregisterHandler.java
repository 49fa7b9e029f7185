package app.backend.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.backend2.BackendClient;
import app.callback.ProgressListener;
import app.http.ApiUtils;
import app.http.CallResult;
import response.ResponseListener;
import reader.ReaderException;

import common.ErrorInfo;
import common.ErrorInfo.ErrorType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Success and failure both reach onUnregistered: with an empty ErrorInfo on success, otherwise with the
 * error info.
 */
public class DeregisterHandler extends AbstractResponseHandler
        implements ResponseListener {

    private final ProgressListener listener;
    private String instanceId;

    /**
     * Creates a new instance.
     *
     * @param client backend client to use for error reporting
     * @param listener listener to use for notifying the caller
     */
    public DeregisterHandler(@NonNull BackendClient client,
                             @Nullable ProgressListener listener) {
        super(client);
        this.listener = listener;
    }

    @Override
    public void handleResponse(@NonNull CallResult call) {
        try {
            ErrorInfo result = new ErrorInfo();

            // The body is unused. Only the status check matters.
            parseResponse(call);

            // If onUnregistered throws, it is called again with a CORE_ERROR, which is also reported.
            try {
                if (this.listener != null) {
                    this.listener.onUnregistered(result);
                }
            } catch (Exception e) {
                result = ApiUtils.toErrorResult(ErrorType.CORE_ERROR, e);
                throw new ReaderException(result);
            }
        } catch (ReaderException e) {
            // Only CORE_ERROR is reported. Other error types go only to the listener.
            if (e.getError().getType() == ErrorType.CORE_ERROR) {
                reportError(instanceId, call.getCorrelationId(), e);
            }

            if (this.listener != null) this.listener.onUnregistered(e.getError());
        }

    }

    /**
     * Builds a JSON-based request to deregister the app from backend.
     *
     * @param instanceId instance ID
     * @return JSON object with the unregistration request data
     * @throws JSONException in case of JSON errors
     */
    public JSONObject buildRequest(@NonNull String instanceId) throws JSONException {
        // Null until buildRequest has run on this instance. It is used only for error reports.
        this.instanceId = instanceId;

        JSONObject request = new JSONObject();

        request.put("mobileAppInstanceId", this.instanceId);

        return request;
    }
}
