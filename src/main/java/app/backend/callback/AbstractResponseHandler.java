package app.backend.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.backend2.BackendClient;
import app.http.ApiUtils;
import app.http.CallResult;
import app.model.ResultCode;
import reader.ReaderException;

import common.ErrorInfo;
import common.ErrorInfo.ErrorType;
import common.PluginBaseException;
import error.ErrorDetails;

import org.json.JSONObject;

/**
 * Base for backend response handlers. parseResponse turns a failed call and a rejected backend
 * status into a ReaderException, so a subclass can handle both in one catch block.
 */
public abstract class AbstractResponseHandler {

    /** Backend client instance. */
    final BackendClient client;

    /**
     * Creates a new instance.
     *
     * @param client backend client to use for error reporting
     */
    public AbstractResponseHandler(@NonNull BackendClient client) {
        this.client = client;
    }

    /**
     * Reports an error to the backend.
     *
     * @param instanceId instance ID
     * @param correlationId operation correlation ID
     * @param e error that occurred
     */
    protected void reportError(@Nullable String instanceId,
                               @Nullable String correlationId,
                               @NonNull ReaderException e) {
        ErrorInfo result = e.getError();

        // Any failure while reporting is dropped, so reporting can never replace the error the
        // caller is about to pass to its listener.
        try {
            client.recordOperationResult(instanceId, correlationId,
                    ErrorDetails.toJson(result.getDetail()));
        } catch (Exception ignored) {

        }
    }

    /**
     * Parses a response from the backend.
     * <p>
     * The response is parsed as JSON
     *
     * @param call result of the response call
     * @return JSON data
     * @throws ReaderException in case of errors like parsing errors or invalid backend request
     */
    protected JSONObject parseResponse(@NonNull CallResult call)
            throws ReaderException {
        // Without a value, error info carried by a PluginBaseException is kept as is. Any other
        // exception becomes BACKEND_ERROR. No exception at all gives BACKEND_ERROR with
        // GENERAL_ERROR and an empty description.
        if (!call.hasValue()) {
            ErrorInfo result;

            if (call.getError() != null) {
                Exception ex = call.getError();

                if (ex instanceof PluginBaseException) {
                    result = ((PluginBaseException) ex).getError();
                } else {
                    result = ApiUtils.toErrorResult(ErrorType.BACKEND_ERROR, call.getError());
                }
            } else {
                result = new ErrorInfo(ErrorType.BACKEND_ERROR,
                        new ErrorDetails(ResultCode.GENERAL_ERROR.getCode(), ""));
            }

            throw new ReaderException(result);
        }

        JSONObject response = (JSONObject) call.getValue();

        // Callers only get a body whose status passes isSuccessStatus.
        ErrorDetails status = ApiUtils.parseStatus(response);

        if (!ApiUtils.isSuccessStatus(status)) {
            // The backend reported a failure status
            ErrorInfo result = new ErrorInfo(ErrorType.BACKEND_REMOTE_ERROR, status);

            throw new ReaderException(result);
        }

        return response;
    }
}
