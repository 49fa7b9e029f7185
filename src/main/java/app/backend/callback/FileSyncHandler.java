package app.backend.callback;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.backend2.BackendClient;
import app.callback.ExceptionHandler;
import app.http.ApiUtils;
import app.http.CallResult;
import app.http.HttpConnector;
import app.model.FileRequest;
import app.model.FileSyncState;
import response.ResponseListener;
import reader.ReaderException;
import store.FileRepository;
import store.FileStore;

import common.ErrorInfo;
import common.ErrorInfo.ErrorType;
import common.ParseException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * File synchronization handler.
 */
public class FileSyncHandler extends AbstractResponseHandler
        implements ResponseListener {

    private final ExceptionHandler listener;
    private String instanceId;
    private final FileStore metadataStore;
    private final FileRepository operationRunner;
    private final Handler handler;
    private final HttpConnector connector;

    /**
     * Creates a new instance.
     *
     * @param backendClient backend client to use for error reporting
     * @param listener listener to use for notifying the caller
     * @param metadataStore metadata store to use
     * @param operationRunner operation runner to use
     * @param connector connector used to send the sync requests
     */
    public FileSyncHandler(@NonNull BackendClient backendClient,
                           @Nullable ExceptionHandler listener,
                           @NonNull FileStore metadataStore,
                           @NonNull FileRepository operationRunner,
                           @NonNull HttpConnector connector) {
        super(backendClient);
        this.listener = listener;
        this.metadataStore = metadataStore;
        this.operationRunner = operationRunner;
        // Bound to the main looper, so follow-up sync requests run on the main thread whichever
        // thread delivered the response.
        this.handler = new Handler(Looper.getMainLooper());
        this.connector = connector;
    }

    /**
     * Parses a JSON structure of file information items.
     *
     * @param files JSON object with file information items
     * @return list of file sync states
     * @throws ReaderException in case of JSON parsing errors
     */
    private List parseFileInfos(@NonNull JSONArray files) throws ReaderException {
        // One malformed item fails the whole list. No partial list is returned.
        List fileInfos = new ArrayList();

        try {
            for (int i = 0; i < files.length(); i++) {
                FileSyncState item = FileSyncState.fromJson(files.getJSONObject(i));

                fileInfos.add(item);
            }
        } catch (Exception e) {
            throw ApiUtils.generalError(e);
        }

        return fileInfos;
    }

    /**
     * Performs the next synchronization request.
     *
     * @param operationData data of processed SE operations
     */
    private void runSync(@Nullable JSONArray operationData) {
        // Failures while building or posting the next request go straight to the listener and are
        // not reported to the backend. The throw and catch only produce the CORE_ERROR info.
        try {
            sendSyncRequest(this.instanceId, operationData);
        } catch (Exception e) {
            try {
                ErrorInfo result = ApiUtils.toErrorResult(ErrorType.CORE_ERROR, e);
                throw new ReaderException(result);
            } catch (ReaderException e2) {
                if (this.listener != null) {
                    this.listener.onError(e2.getError());
                }
            }
        }
    }

    /**
     * Sends a synchronization request to the backend.
     *
     * @param instanceId application instance ID
     * @param operationData data of processed SE operations
     * @throws JSONException in case of JSON errors
     */
    private void sendSyncRequest(@NonNull String instanceId, @Nullable JSONArray operationData)
            throws JSONException {
        // Follow-up requests never force a full update.
        JSONObject jsonData = buildSyncRequest(instanceId, false, operationData);

        // This handler is the listener again, so each reply can schedule another round until
        // "done" is 0.
        this.connector.postJson("synchronizeNeonFiles", jsonData, this);
    }

    /**
     * Builds a sync request for the backend.
     *
     * @param instanceId application instance ID
     * @param forceSync request a forced full update?
     * @param operationData data of processed SE operations
     * @return JSON object with the sync request data
     * @throws JSONException in case of JSON errors
     */
    public JSONObject buildSyncRequest(@NonNull final String instanceId, boolean forceSync,
                                       @Nullable JSONArray operationData)
            throws JSONException {
        JSONObject request = new JSONObject();

        this.instanceId = instanceId;

        long metaVersion = this.metadataStore.getMetadataVersion();

        request.put("mobileAppInstanceId", this.instanceId);
        request.put("metadataVersion", metaVersion);
        request.put("forceSync", forceSync);

        // Migration infos are added only when the stored metadata version is exactly 1. Items
        // whose toJson returns null are skipped. Any exception while collecting them drops
        // migrationInfos entirely, and the request still goes out.
        if (metaVersion == 1) {
            // Metadata version 1: send migration information of the stored files
            try {
                List fileInfos = this.metadataStore.getFileRequests();
                JSONArray migrationInfos = new JSONArray();

                for (int i = 0; i < fileInfos.size(); i++) {
                    FileRequest item = (FileRequest) fileInfos.get(i);

                    JSONObject file = item.toJson(item);

                    if (file != null) {
                        migrationInfos.put(file);
                    }
                }

                request.put("migrationInfos", migrationInfos);
            } catch (Exception ignored) {
            }
        }

        // A null operationData removes the key, so a request without processed operations carries
        // no seOperations.
        request.put("seOperations", operationData);

        return request;
    }

    /**
     * Stores the received file information items.
     *
     * @param files information items about provisioned files
     * @throws ReaderException in case of store errors
     */
    private void applyFiles(@NonNull List files) throws ReaderException {
        // Stops at the first item that fails to save. Items saved before it stay saved.
        for (Iterator iterator = files.iterator(); iterator.hasNext(); ) {
            FileSyncState fileInfo = (FileSyncState) iterator.next();

            try {
                this.metadataStore.saveFileInfo(fileInfo);
            } catch (Exception e) {
                ErrorInfo result = ApiUtils.toErrorResult(ErrorType.CORE_ERROR, e);
                throw new ReaderException(result);
            }
        }
    }

    /**
     * Processes the SE operations received from the backend.
     *
     * @param operations operations to process
     * @return resulting operation data
     * @throws ReaderException in case of processing errors
     */
    private JSONArray convertOperations(@NonNull JSONArray operations)
            throws ReaderException {
        try {
            return this.operationRunner.processOperations(operations);
        } catch (ParseException e) {
            throw ApiUtils.wrapException(e);
        }
    }

    @Override
    public void handleResponse(@NonNull CallResult call) {
        try {
            JSONObject response = parseResponse(call);

            try {
                JSONArray files, operations;
                // "done" is both the stop flag and the delay in milliseconds. 0 ends the sync. 500
                // sends the next request 500 ms later. A missing "done" or "metadataVersion"
                // throws and becomes CORE_ERROR.
                int nextSync = response.getInt("done");
                long metaVersion = response.getLong("metadataVersion");
                List fileInfos;

                // A missing "files" array counts as an empty list.
                if ((files = response.optJSONArray("files")) != null) {
                    fileInfos = this.parseFileInfos(files);
                } else {
                    fileInfos = new ArrayList();
                }

                boolean hasOperations = false;

                // A missing or empty seOperations array yields null operations for the next
                // request.
                if (((operations = response.optJSONArray("seOperations")) != null)
                        && (operations.length() > 0)) {
                    hasOperations = true;
                }

                // Files are saved first, then operations are processed, then the metadata version
                // is stored. The version is updated only if both earlier steps succeed. Files
                // saved before a failure remain.
                applyFiles(fileInfos);

                if (hasOperations) {
                    operations = convertOperations(operations);
                } else {
                    operations = null;
                }

                this.metadataStore.setMetadataVersion(metaVersion);

                if (nextSync == 0) {
                    // Success is an onError call with an empty ErrorInfo.
                    if (this.listener != null) this.listener.onError(new ErrorInfo());
                } else {
                    // Run the next request on the main looper after the given delay
                    final JSONArray operationData = operations; // needed for lambda
                    this.handler.postDelayed(() -> runSync(operationData),
                            nextSync);
                }
            } catch (Exception e) {
                ErrorInfo result = ApiUtils.toErrorResult(ErrorType.CORE_ERROR, e);
                throw new ReaderException(result);
            }
        } catch (ReaderException e) {
            if (e.getError().getType() == ErrorType.CORE_ERROR) {
                reportError(instanceId, call.getCorrelationId(), e);
            }

            if (this.listener != null) this.listener.onError(e.getError());
        }
    }
}
