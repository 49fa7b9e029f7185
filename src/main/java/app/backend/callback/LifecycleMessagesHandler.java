package app.backend.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.backend2.BackendClient;
import app.callback.ErrorHandler;
import app.http.ApiUtils;
import app.http.CallResult;
import response.ResponseListener;
import reader.ReaderException;
import store.LcMessageStore;

import common.ErrorInfo;
import common.ErrorInfo.ErrorType;
import common.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the stored lifecycle messages and commits the store once the backend accepts them. Success
 * is signalled by onError with an empty ErrorInfo.
 */
public class LifecycleMessagesHandler extends AbstractResponseHandler
        implements ResponseListener {

    private final ErrorHandler listener;
    private String instanceId;
    private final LcMessageStore store;

    /**
     * Creates a new instance.
     *
     * @param client backend client to use for error reporting
     * @param listener listener to use for notifying the caller
     * @param store store of lifecycle messages
     */
    public LifecycleMessagesHandler(@NonNull BackendClient client,
                                    @Nullable ErrorHandler listener,
                                    @NonNull LcMessageStore store) {
        super(client);
        this.listener = listener;
        this.store = store;
    }

    @Override
    public void handleResponse(@NonNull CallResult call) {
        try {
            ErrorInfo result = new ErrorInfo();

            // This throws on a failed call or rejected status before applyChanges runs. The store
            // is therefore committed only for an accepted reply.
            parseResponse(call);

            try {
                // The commit runs before the listener is notified. A ReaderException from
                // applyChanges is caught below as well and rewrapped as CORE_ERROR.
                applyChanges();

                if (this.listener != null) {
                    this.listener.onError(result);
                }
            } catch (Exception e) {
                result = ApiUtils.toErrorResult(ErrorType.CORE_ERROR, e);
                throw new ReaderException(result);
            }
        } catch (ReaderException e) {
            if (e.getError().getType() == ErrorType.CORE_ERROR) {
                reportError(instanceId, call.getCorrelationId(), e);
            }

            if (this.listener != null) this.listener.onError(e.getError());
        }
    }

    /**
     * Commits the store after the backend accepted the request.
     */
    private void applyChanges() throws ReaderException {
        try {
            store.commit();
        } catch (ParseException e) {
            throw ApiUtils.wrapException(e);
        }
    }

    /**
     * Builds a request for the backend.
     *
     * @param instanceId application instance ID
     * @return JSON object with the fetch request data
     * @throws ReaderException in case of store or JSON build errors
     */
    public JSONObject buildRequest(@NonNull String instanceId) throws ReaderException {
        // Stored so that error reports from handleResponse carry the instance ID.
        this.instanceId = instanceId;

        // The store sees prepare, then getMessages, then commit after an accepted reply. prepare
        // must come before the messages are read.
        acknowledgeMessages();

        // Retrieve the messages to send
        JSONArray requests = fetchMessages();

        // Build request for backend
        JSONObject jsonData = new JSONObject();

        // JSON build failures become a general error. Store failures are wrapped separately.
        try {
            jsonData.put("mobileAppInstanceId", this.instanceId);
            jsonData.put("lcMessages", requests);
        } catch (JSONException e) {
            throw ApiUtils.generalError(e);
        }

        return jsonData;
    }

    /**
     * Fetches the LC messages from the store.
     *
     * @return message data
     */
    private JSONArray fetchMessages() throws ReaderException {
        try {
            return store.getMessages();
        } catch (ParseException e) {
            throw ApiUtils.wrapException(e);
        }
    }

    /**
     * Prepares the stored lifecycle messages before they are fetched.
     *
     * @throws ReaderException in case of store errors
     */
    private void acknowledgeMessages() throws ReaderException {
        try {
            store.prepare();
        } catch (ParseException e) {
            throw ApiUtils.wrapException(e);
        }
    }
}
