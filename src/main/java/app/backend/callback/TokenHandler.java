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
import common.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads deviceId from the add-token response and passes it to onRegistered with an empty ErrorInfo.
 * Failures go to onError.
 */
public class TokenHandler extends AbstractResponseHandler
        implements ResponseListener {

    private final ProgressListener listener;
    /**
     * Null until buildTokenRequest has run on this instance. It is used only for error reports.
     */
    private String instanceId;

    /**
     * Creates a new instance.
     *
     * @param client backend client to use for error reporting
     * @param listener listener to use for notifying the caller
     */
    public TokenHandler(@NonNull BackendClient client,
                        @Nullable ProgressListener listener) {
        super(client);
        this.listener = listener;
    }

    @Override
    public void handleResponse(@NonNull CallResult call) {
        try {
            JSONObject response = parseResponse(call);

            try {
                String deviceId = response.getString("deviceId");

                if (this.listener != null) {
                    this.listener.onRegistered(new ErrorInfo(), deviceId);
                }
            } catch (ParseException e) {
                throw new ReaderException(e.getError());
            } catch (Exception e) {
                ErrorInfo result = ApiUtils.toErrorResult(ErrorType.CORE_ERROR, e);
                throw new ReaderException(result);
            }
        } catch (ReaderException e) {
            if (e.getError().getType() == ErrorType.CORE_ERROR) {
                reportError(instanceId, call.getCorrelationId(), e);
            }

            if (this.listener != null) {
                this.listener.onError(e.getError());
            }
        }

    }

    /**
     * Builds a JSON-based add-token request to the backend.
     *
     * @param instanceId application instance ID
     * @param token token to send
     * @return JSON object with the token request data
     * @throws JSONException in case of JSON errors
     */
    public JSONObject buildTokenRequest(@NonNull String instanceId, @NonNull String token)
            throws JSONException {
        // Stored so that error reports from handleResponse carry the instance ID.
        this.instanceId = instanceId;

        final JSONObject request = new JSONObject();

        request.put("mobileAppInstanceId", this.instanceId);
        request.put("token", token);

        return request;
    }
}
