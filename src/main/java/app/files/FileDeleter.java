/*
 * Serves the deletion of a list of files belonging to one main file. deleteFiles parses the list,
 * registers all ids as pending with the read-write key type, waits for activation, and requires
 * the named main file to exist and to be a main file. The deletions themselves run in
 * removeFilesInTransaction, which suspends the reader store, deletes each entry through
 * removeSubfile inside a storage transaction, and commits or rolls back as a whole. A
 * FileAccessException from that transaction makes deleteFiles sleep five seconds and retry the
 * whole transaction; only after a successful commit are the changes persisted and success
 * returned.
 */
package app.files;

import app.model.AppletId;
import app.model.FileException;
import app.device.CommandRouter.KeyType;
import app.lc.ApiException;
import app.lc.ConnectionContext;
import app.lc.ErrorCode;
import app.lc.FileRequest;
import app.lc.ReaderStore;
import app.lc.ResponseFactory;
import app.storage.FileAccessException;
import app.storage.FileEntry;
import app.storage.KeyStorage;
import app.storage.StorageException;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * implementation for LC_DELETE.
 */
public abstract class FileDeleter extends FileHelper {

    /**
     * delete remove command.
     * @param root the JSON object containing the command
     * @return a JSON object containing the result of the command
     */
    public static JSONObject deleteFiles(JSONObject root,
            KeyStorage keyStorage,
            ReaderStore readerStore,
            ConnectionContext context) {
        try {
            try {
                AppletId mainFileName = AppletId.fromJson(root.getJSONObject("mainFileName"));
                ArrayList files = parseFileList(root);
                if (files.size() < 1) {
                    throw new ApiException(ErrorCode.INVALID_PARAMETER, "empty fileList");
                }
                LinkedList fileList = new LinkedList();
                for (Object item : files) {
                    fileList.add(((FileRequest) item).getFileId());
                }
                context.setPendingItems(fileList);
                context.setKeyType(KeyType.eLC_KeyType_RW);
                if (!readerStore.waitForActivation(context, 0.0)) {
                    throw new ApiException(ErrorCode.GENERAL_ERROR, "File not accessible");
                }
                // The main file is checked after activation, so a request naming a subfile or a
                // missing file as main fails before anything is deleted.
                FileEntry mainFile = openFile(mainFileName, keyStorage);
                if (!mainFile.isMainFile()) {
                    throw new ApiException(ErrorCode.INVALID_MAIN_OR_SUBFILE_USAGE,
                            mainFile.getAppletId().getName());
                }

                // The loop has no limit: it repeats for as long as the transaction ends with
                // FileAccessException, and an interrupted sleep just starts the next attempt; any
                // other exception leaves the loop and becomes an error response.
                for (;;) {
                    try {
                        removeFilesInTransaction(mainFileName,
                                files,
                                keyStorage,
                                readerStore);
                        break;
                    }
                    catch (FileAccessException e) {
                    }
                    // wait and retry
                    try {
                        Thread.sleep(5000);
                    }
                    catch (InterruptedException e) {
                    }
                }

                // persist changes and generate response only in case of success
                keyStorage.persistChanges();
                return ResponseFactory.successResponse("LC_DELETE_2");
            }
            catch (JSONException e) {
                throw new ApiException(ErrorCode.INVALID_PARAMETER, e.getLocalizedMessage());
            }
        }
        catch (Exception e) {
            return ResponseFactory.errorResponse("LC_DELETE_2", e);
        }
    }

    /**
     * Deletes one entry after checking that it belongs to mainFileName and, when a precondition is
     * passed, that it matches the stored one; a null precondition skips that check.
     */
    private static void removeSubfile(AppletId subfileName, AppletId mainFileName,
            KeyStorage keyStorage, byte[] precondition) throws ApiException {
        try {
            FileEntry entry = openFile(subfileName, keyStorage);

            if (!entry.getMainFileId().equals(mainFileName)) {
                throw new ApiException(ErrorCode.INVALID_MAIN_OR_SUBFILE_USAGE,
                        entry.getAppletId().getName());
            }
            if (precondition != null
                    && !keyStorage.verifyPrecondition(entry.getPrecondition(), precondition)) {
                throw new ApiException(ErrorCode.FILE_WRONG_PRECONDITION,
                        entry.getPrecondition());
            }
            keyStorage.deleteEntry(subfileName);
        }
        catch (StorageException e) {
            try {
                throw new ApiException(ErrorCode.FILE_NOT_FOUND, subfileName.getName());
            }
            catch (FileException e1) {
                throw new ApiException(ErrorCode.GENERAL_ERROR, e1.getLocalizedMessage());
            }
        }
        catch (ApiException e) {
            // ApiExceptions keep their code, so a wrong main file or wrong precondition reaches
            // the caller unchanged.
            throw e;
        }
        catch (Exception e) {
            throw new ApiException(ErrorCode.GENERAL_ERROR, e.getLocalizedMessage());
        }
    }

    private static void removeFilesInTransaction(AppletId mainFileName, ArrayList files,
            KeyStorage keyStorage, ReaderStore readerStore) throws ApiException, StorageException {
        try {
            // The reader store stays suspended for the whole transaction and is resumed on both
            // the success and the failure path.
            readerStore.setSuspended(true);
            keyStorage.beginTransaction();
            boolean mainDeleted = false;
            for (Object item : files) {
                FileRequest req = (FileRequest) item;
                AppletId name = req.getFileId();
                // Checked before every deletion, so another holder taking file access aborts the
                // transaction midway and the rollback below undoes the deletions already made.
                readerStore.checkFileAccess();
                removeSubfile(name, mainFileName, keyStorage,
                        req.hasPrecondition() ? req.getPrecondition() : null);
                // A deleted main file is also dropped from the reader store, once the deletion is
                // committed, so that a rollback keeps its entry.
                if (name.equals(mainFileName)) {
                    mainDeleted = true;
                }
            }
            // Flushing comes before the commit; the main file's reader store entry is removed only
            // after the commit succeeds.
            keyStorage.flushChanges();
            keyStorage.commitTransaction();
            if (mainDeleted) {
                readerStore.removeEntry(mainFileName);
            }
            readerStore.setSuspended(false);
        }
        catch (Exception e) {
            try {
                // A failing rollback is ignored so the original exception is still the one
                // reported.
                keyStorage.rollbackTransaction();
            }
            catch (StorageException e1) {
            }
            readerStore.setSuspended(false);
            // FileAccessException is rethrown unchanged so deleteFiles can retry; ApiExceptions
            // keep their code, and anything else becomes GENERAL_ERROR.
            if (e instanceof FileAccessException) {
                throw e;
            }
            if (e instanceof ApiException) {
                throw e;
            }
            throw new ApiException(ErrorCode.GENERAL_ERROR, e.getLocalizedMessage());
        }
    }
}
