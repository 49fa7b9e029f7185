package app.backend.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.backend2.BackendClient;
import app.callback.ErrorCallback;
import app.http.ApiUtils;
import app.http.CallResult;
import response.ResponseListener;
import reader.ReaderException;

import common.ErrorInfo;
import common.ErrorInfo.ErrorType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * On success, onError is called with an empty ErrorInfo. Failures go through onError too.
 */
public class StatusReportHandler
        extends AbstractResponseHandler
        implements ResponseListener {

    private final ErrorCallback listener;

    /**
     * Creates a new instance.
     *
     * @param client backend client to use for error reporting
     * @param listener listener to use for notifying the caller
     */
    public StatusReportHandler(@NonNull BackendClient client,
                               @Nullable ErrorCallback listener) {
        super(client);
        this.listener = listener;
    }

    @Override
    public void handleResponse(@NonNull CallResult call) {
        ErrorInfo result = new ErrorInfo();

        try {
            JSONObject response = parseResponse(call);

            try {
                // The status object is optional. If it is present, code and description are read
                // only to check that they exist with the right types. Their values are discarded.
                // A missing or mistyped field throws and becomes CORE_ERROR.
                JSONObject status = response.optJSONObject("status");
                if (status != null) {
                    status.getInt("code");
                    status.getString("description");
                }

                if (this.listener != null) {
                    this.listener.onError(result);
                }
            } catch (Exception e) {
                result = ApiUtils.toErrorResult(ErrorType.CORE_ERROR, e);
                throw new ReaderException(result);
            }
        } catch (ReaderException e) {
            if (this.listener != null) {
                this.listener.onError(e.getError());
            }
        }
    }

    /**
     * Builds a JSON-based status report request for the backend.
     *
     * @param instanceId application instance ID
     * @param correlationId operation correlation ID
     * @param externalReport status report to send
     * @return JSON object with the status request data
     * @throws JSONException in case of JSON errors
     */
    public JSONObject buildStatusRequest(@NonNull String instanceId,
                                         @Nullable String correlationId,
                                         @NonNull JSONObject externalReport)
            throws JSONException {
        // A null correlationId makes org.json drop the key instead of sending JSON null.
        final JSONObject request = new JSONObject();

        request.put("mobileAppInstanceId", instanceId);
        request.put("correlationId", correlationId);
        request.put("status", externalReport);

        return request;
    }
}
