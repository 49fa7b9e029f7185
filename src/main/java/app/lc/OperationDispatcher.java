/*
 * Takes the LC connection context from the ReaderStore and flags it as awaiting an answer for the
 * length of the call. Before an operation runs, the request must pass three checks in turn:
 * apiVersion must equal 3, caller must be the LC name, and operation must be present. Each failure
 * is thrown as an ApiException. Every failure, including one thrown by the operation itself, is
 * turned into an error response, so dispatch returns JSON instead of throwing.
 */
package app.lc;

import app.files.FileDataReader;
import app.files.FileDataWriter;
import app.files.FileDeleter;
import app.files.FileDeployer;
import app.nfc.InterfaceSource;
import app.storage.KeyStorage;

import org.json.JSONObject;

/**
 * Routes JSON requests to the deploy/write/read/delete operations,
 * lets the selected operation parse and fulfill it,
 * composes the JSON response in the end
 */
public class OperationDispatcher
{
    private KeyStorage keyStorage;

    private ReaderStore contextManager;

    public OperationDispatcher(KeyStorage keyStorage, ReaderStore contextManager)
    {
        this.keyStorage = keyStorage;
        this.contextManager = contextManager;
    }

    public JSONObject dispatch(JSONObject userRequest)
    {
        JSONObject result;
        // Stays "Unknown Operation" in the error response when the failure happens before the
        // request is read, as with a missing context.
        String operation = "Unknown Operation";

        ConnectionContext currentContext = contextManager.getInterfaceState(InterfaceSource.LC);
        try
        {
            if (currentContext == null)
            {
                // No LC context available
                throw new ApiException(ErrorCode.GENERAL_ERROR, "No context found");
            }
            // While this flag is true, updateTimeoutState on the LC context reports the context as
            // busy. Each exit path below clears it.
            currentContext.setPendingAnswer(true);
            operation = userRequest.optString("operation", "EMPTY");
            String caller = userRequest.optString("caller");
            // Long.MAX_VALUE stands for a missing or unparseable apiVersion, so such a request is
            // rejected like one with a wrong number.
            long version = userRequest.optLong("apiVersion", Long.MAX_VALUE);
            if (version == Long.MAX_VALUE)
            {
                // Version failures send the context manager's SDK version, Codec-encoded, as
                // details.
                throw new ApiException(ErrorCode.WRONG_API_VERSION, contextManager.getSdkVersion());
            }
            // This API version must match
            if (version != 3L)
            {
                throw new ApiException(ErrorCode.WRONG_API_VERSION, contextManager.getSdkVersion());
            }
            // Only requests from the LC caller are accepted
            if (caller == null || !caller.equals(CallerType.LC.name()))
            {
                // The checks run in order, so a request with apiVersion 2 and caller "SDK" is
                // reported as WRONG_API_VERSION, not as an invalid caller.
                throw new ApiException(ErrorCode.INVALID_PARAMETER, "Invalid Caller");
            }
            if (operation == null || operation.equals("EMPTY"))
            {
                // The name is renamed before the throw so the error response shows "LC_UNKNOWN"
                // instead of "EMPTY".
                operation = "LC_UNKNOWN";
                throw new ApiException(ErrorCode.INVALID_PARAMETER, "Invalid Operation");
            }

            final JSONObject response;
            switch (operation)
            {
                case "LC_DEPLOY_2":
                    response = FileDeployer.deploy(userRequest, keyStorage, contextManager, currentContext);
                    break;
                case "LC_WRITE":
                    response = FileDataWriter.write(userRequest, keyStorage, contextManager, currentContext);
                    break;
                case "LC_READ_2":
                    response = FileDataReader.read(userRequest, keyStorage, contextManager, currentContext);
                    break;
                case "LC_DELETE_2":
                    response = FileDeleter.deleteFiles(userRequest, keyStorage, contextManager, currentContext);
                    break;
                default:
                    // An unrecognised name produces an error response without throwing, so the
                    // normal path below still clears the pending flag.
                    response = ResponseFactory.errorResponse(operation, new ApiException(ErrorCode.UNKNOWN_OPERATION, operation));
            }

            currentContext.setPendingAnswer(false);
            result = response;
        }
        catch (Exception exception)
        {
            if (currentContext != null)
            {
                // Context may be null
                currentContext.setPendingAnswer(false);
            }
            result = ResponseFactory.errorResponse(operation, exception);
        }

        return result;
    }
}
