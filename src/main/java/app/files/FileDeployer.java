/*
 * Serves deployment of a main file and its subfiles described in the request. deploy parses the
 * request into the static fields through loadFileLists, waits for read-write activation of every
 * named file, and then validates each requested entry against what is already stored: existing
 * files must have the right main or subfile role, and a requested precondition must match the
 * stored one. All entries are then written in one storage transaction by commit, retried every
 * five seconds while another holder has file access, and the changes are persisted only after that
 * succeeds. Because the parsed state lives in static fields, deploy is synchronized on the class.
 */
package app.files;

import app.model.AppletId;
import app.model.FileException;
import app.codec.Codec;
import app.codec.CodecException;
import app.device.CommandRouter.KeyType;
import app.lc.ApiException;
import app.lc.ConnectionContext;
import app.lc.ErrorCode;
import app.lc.ReaderStore;
import app.lc.ResponseFactory;
import app.storage.FileAccessException;
import app.storage.FileEntry;
import app.storage.KeyStorage;
import app.storage.StorageException;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Implements LC_DEPLOY. */
public abstract class FileDeployer extends FileHelper {

    /**
     * Shared by all calls of deploy, which therefore run one at a time. loadFileLists fills them,
     * and commit reads subfiles directly.
     */
    private static AppletId mainFileName = null;
    /**
     * Set by loadFileLists only when the request lists the main file itself; null means the main
     * file must already be deployed and is not rewritten.
     */
    private static FileEntry mainFile = null;
    /**
     * The parsed subfile entries in request order, never including the main file.
     */
    private static LinkedList subfiles = null;
    /**
     * Every requested file name, the main file included, used as the pending list for activation.
     */
    private static LinkedList fileNames = null;

    /**
     * Builds the response item for one requested entry with its name and encoded precondition; any
     * failure, including the inner ApiException, ends up as GENERAL_ERROR with its message.
     */
    private static JSONObject describeFile(FileEntry entry) throws ApiException {
        JSONObject json = new JSONObject();
        try {
            json.put("fileName", AppletId.toName(entry.getAppletId()));
            try {
                json.put("precondition", Codec.encode(entry.getPrecondition()));
            }
            catch (CodecException e) {
                throw new ApiException(ErrorCode.GENERAL_ERROR, e.getLocalizedMessage());
            }
        }
        catch (Exception e) {
            throw new ApiException(ErrorCode.GENERAL_ERROR, e.getLocalizedMessage());
        }
        return json;
    }

    /**
     * deploy file command.
     * @param root the JSON object containing the command.
     * @return a JSON object containing the result.
     */
    public static synchronized JSONObject deploy(JSONObject root,
            KeyStorage keyStorage,
            ReaderStore readerStore,
            ConnectionContext context) {
        // Stays true when the request carries the main file, which tells commit to write it; it is
        // cleared only when the already deployed main file is reused.
        boolean newMaster = true;
        try {

            // Reset on each call because loadFileLists only sets mainFile when the main file is
            // listed, and rejects a second main file by testing it for null.
            mainFileName = null;
            mainFile = null;
            FileEntry entry = null;
            JSONArray resList = new JSONArray();
            // fill global lists: mainfile, subfiles + filenames
            loadFileLists(root, keyStorage);
            if (subfiles == null) {
                throw new ApiException(ErrorCode.GENERAL_ERROR, "subfile list not valid");
            }
            if (fileNames == null) {
                throw new ApiException(ErrorCode.GENERAL_ERROR, "filename list not valid");
            }
            // set list of files to wait for, with opening the file with given file name
            context.setPendingItems(fileNames);
            context.setKeyType(KeyType.eLC_KeyType_RW);
            if (!readerStore.waitForActivation(context, 0.0)) {
                throw new ApiException(ErrorCode.GENERAL_ERROR, "File not accessible");
            }
            // check if we have to replace the root
            if (mainFile == null) {
                if (mainFileName == null) {
                    throw new ApiException(ErrorCode.GENERAL_ERROR, "mainfilename not valid");
                }
                entry = openFile(mainFileName, keyStorage);
                if (!entry.isMainFile()) {
                    throw new ApiException(ErrorCode.INVALID_MAIN_OR_SUBFILE_USAGE,
                            entry.getAppletId().getName());
                }
                newMaster = false;
            }
            else {
                // With a main file in the request a missing stored file is allowed and entry stays
                // null; checkPrecondition then fails only if the new main file carries a
                // precondition.
                try {
                    entry = openFile(mainFileName, keyStorage);
                    if (!entry.isMainFile()) {
                        throw new ApiException(ErrorCode.INVALID_MAIN_OR_SUBFILE_USAGE,
                                entry.getAppletId().getName());
                    }
                }
                catch (ApiException e) {
                    if (e.getErrorCode() != ErrorCode.FILE_NOT_FOUND) {
                        throw e;
                    }
                }
                catch (Exception e) {
                    throw new ApiException(ErrorCode.GENERAL_ERROR, e.getLocalizedMessage());
                }
                checkPrecondition(mainFile, entry, keyStorage);
            }
            // loop through subfile list
            for (Object item : subfiles) {
                // Cleared per subfile so a missing file is passed to checkPrecondition as null
                // rather than as the previous subfile's entry.
                entry = null;
                try {
                    FileEntry newfile = (FileEntry) item;
                    entry = openFile(newfile.getAppletId(), keyStorage);
                    // An existing file may be replaced only if it is already a subfile of the same
                    // main file; a missing one is treated as new.
                    if (entry.isMainFile()) {
                        throw new ApiException(ErrorCode.INVALID_MAIN_OR_SUBFILE_USAGE,
                                entry.getAppletId().getName());
                    }
                    if (!mainFileName.equals(entry.getMainFileId())) {
                        throw new ApiException(ErrorCode.INVALID_MAIN_OR_SUBFILE_USAGE,
                                entry.getAppletId().getName());
                    }
                }
                catch (ApiException e) {
                    if (e.getErrorCode() != ErrorCode.FILE_NOT_FOUND) {
                        throw e;
                    }
                }
                catch (Exception e) {
                    throw new ApiException(ErrorCode.GENERAL_ERROR, e.getLocalizedMessage());
                }
                checkPrecondition((FileEntry) item, entry, keyStorage);
            }
            // write entries in a transaction
            for (;;) {
                try {
                    commit(newMaster, mainFileName, mainFile, subfiles, keyStorage, readerStore);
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
            JSONObject json = ResponseFactory.successResponse("LC_DEPLOY_2");
            // The response describes the entries parsed from the request, not the entries read
            // back from storage.
            if (mainFile != null) {
                resList.put(describeFile(mainFile));
            }
            for (Object item : subfiles) {
                resList.put(describeFile((FileEntry) item));
            }
            json.put("fileList", resList);
            return json;
        }
        catch (Exception e) {
            return ResponseFactory.errorResponse("LC_DEPLOY_2", e);
        }
    }

    /**
     * Checks a requested entry against the stored one; deployed is null when the file does not
     * exist yet.
     */
    private static void checkPrecondition(FileEntry fileEntry,
            FileEntry deployed,
            KeyStorage keyStorage)
            throws ApiException {
        // The requested length must be a multiple of 16: 48 passes, 40 fails since 40 % 16 is 8.
        if (fileEntry.getLength() % 16 != 0) {
            throw new ApiException(ErrorCode.INVALID_PARAMETER,
                    "dataLength is not page aligned");
        }

        // Without a precondition a new or existing file is accepted as is; with one, the file must
        // exist and its stored precondition must verify against the requested one.
        if (fileEntry.hasPrecondition()) {

            byte[] pc = fileEntry.getPrecondition();
            if (deployed == null) {
                throw new ApiException(ErrorCode.FILE_NOT_FOUND,
                        "file not deployed, precondition can not be checked");
            }
            if (!keyStorage.verifyPrecondition(deployed.getPrecondition(), pc)) {
                throw new ApiException(ErrorCode.FILE_WRONG_PRECONDITION,
                        deployed.getPrecondition());
            }
        }
    }

    /** parse request.
     * 
     * <p>sets the main file name, the main file object if it is part of the file list,
     * the list of subfiles and the list of all requested file names.
     * </p>
     */
    private static void loadFileLists(JSONObject root, KeyStorage keyStorage)
            throws ApiException {

        try {
            // The main file name is parsed first because keyStorage.parseEntry needs it to build
            // each entry.
            mainFileName = AppletId.fromJson(root.getJSONObject("mainFileName"));
            JSONArray reqList = root.getJSONArray("fileList");
            int len = reqList.length();
            if (len == 0) {
                throw new ApiException(ErrorCode.INVALID_PARAMETER,
                        "subfile list must not be empty");
            }
            LinkedList subfileList = new LinkedList();
            LinkedList nameList = new LinkedList();
            for (int i = 0; i < len; i++) {
                JSONObject reqItem = reqList.getJSONObject(i);
                try {
                    FileEntry newfile = keyStorage.parseEntry(reqItem, mainFileName);
                    // Duplicates are found by the entries' equals; a repeated main file is caught
                    // by the mainFile test below instead, since it never enters subfileList.
                    if (subfileList.contains(newfile)) {
                        throw new ApiException(ErrorCode.INVALID_PARAMETER,
                                "subfile is only allowed once in file list");
                    }
                    AppletId name = newfile.getAppletId();
                    // The main file is kept apart from subfiles, but its name still goes into
                    // nameList so the context waits for it too.
                    if (newfile.getAppletId().equals(mainFileName)) {
                        if (mainFile != null) {
                            throw new ApiException(ErrorCode.GENERAL_ERROR,
                                    "mainfile object not valid");
                        }
                        mainFile = newfile;
                    }
                    else {
                        subfileList.add(newfile);
                    }
                    nameList.add(name);
                }
                catch (StorageException e) {
                    throw new ApiException(ErrorCode.INVALID_PARAMETER,
                            e.getLocalizedMessage());
                }
            }
            // The static lists are assigned only after every item parsed, so a failed parse leaves
            // no half built list in them.
            subfiles = subfileList;
            fileNames = nameList;
        }
        catch (FileException e) {
            // FileException from the main file name and JSONException from the request both mean
            // invalid parameters.
            throw new ApiException(ErrorCode.INVALID_PARAMETER,
                    e.getLocalizedMessage());
        }
        catch (JSONException e) {
            throw new ApiException(ErrorCode.INVALID_PARAMETER,
                    e.getLocalizedMessage());
        }
    }

    /**
     * write main and subfile entries in a transaction and reset their ready state.
     *
     * @param mainOk true if the main file is to be written.
     * @param mainName main file name.
     * @param mainFile main file.
     * @param fileList subfiles.
     * @throws ApiException error reported to caller.
     * @throws FileAccessException error, another applet has file access.
     */
    private static void commit(boolean mainOk, AppletId mainName, FileEntry mainFile,
            LinkedList fileList, KeyStorage keyStorage, ReaderStore readerStore)
                    throws ApiException, FileAccessException {

        try {
            // File access is checked before suspending the reader store and again before each
            // write and before the commit, so another holder aborts the transaction as early as
            // possible.
            readerStore.checkFileAccess();
            readerStore.setSuspended(true);
            keyStorage.beginTransaction();
            if (mainOk) {
                readerStore.checkFileAccess();
                keyStorage.writeEntry(mainFile);
            }
            for (Object item : fileList) {
                readerStore.checkFileAccess();
                keyStorage.writeEntry((FileEntry) item);
            }
            // The main file's ready state is reset even when it is not rewritten, since its
            // subfiles changed; the subfiles are taken from the static list, which is the same
            // list deploy passes as fileList.
            readerStore.resetReadyState(mainName);
            for (Object item : subfiles) {
                readerStore.resetReadyState(((FileEntry) item).getAppletId());
                readerStore.checkFileAccess();
            }
            readerStore.checkFileAccess();
            keyStorage.commitTransaction();
            readerStore.setSuspended(false);
        }
        catch (Exception e) {
            // Rollback errors are ignored, and the reader store is resumed on this path too.
            try {
                keyStorage.rollbackTransaction();
            }
            catch (StorageException e1) {
            }
            readerStore.setSuspended(false);
            // Access conflicts are rethrown as FileAccessException so deploy retries; every other
            // failure is reported as FILE_SAVE_ERROR.
            if (e instanceof FileAccessException) {
                throw new FileAccessException(e);
            }
            throw new ApiException(ErrorCode.FILE_SAVE_ERROR, e.getLocalizedMessage());
        }
    }
}
