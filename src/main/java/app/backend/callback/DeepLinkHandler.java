/*
 * Turns a backend response into a deep link string for a MessageHandler. The body must first pass
 * parseResponse. Then provisioningData.deepLink is read and handed to onMessage, and any failure
 * reaches onError instead.
 */
package app.backend.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.backend2.BackendClient;
import app.callback.MessageHandler;
import app.http.ApiUtils;
import app.http.CallResult;
import response.ResponseListener;
import reader.ReaderException;

import common.ErrorInfo;
import common.ErrorInfo.ErrorType;

import org.json.JSONObject;

public class DeepLinkHandler extends AbstractResponseHandler implements ResponseListener {

    private final MessageHandler listener;

    /**
     * Creates a new instance.
     *
     * @param client backend client to use for error reporting
     * @param listener listener to use for notifying the caller
     */
    public DeepLinkHandler(@NonNull BackendClient client,
                           @Nullable MessageHandler listener) {
        super(client);
        this.listener = listener;
    }

    @Override
    public void handleResponse(@NonNull CallResult call) {
        try {
            JSONObject response = parseResponse(call);

            try {
                // A missing provisioningData object or deepLink string throws here and becomes a
                // CORE_ERROR.
                String deepLink = response.getJSONObject("provisioningData").getString("deepLink");

                if (this.listener != null) this.listener.onMessage(deepLink);
            } catch (Exception e) {
                ErrorInfo errorInfo = ApiUtils.toErrorResult(ErrorType.CORE_ERROR, e);
                throw new ReaderException(errorInfo);
            }
        } catch (ReaderException e) {
            // Unlike most sibling handlers, nothing is reported to the backend here: call, status
            // and parsing failures go only to the listener, which is skipped when null.
            if (this.listener != null) this.listener.onError(e.getError());
        }
    }
}
