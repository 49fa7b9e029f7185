/*
 * Serves a read request over one or more files that must all belong to one main file, and answers
 * with one JSON object per file holding its metadata, key hashes, precondition and the requested
 * slice of data. read parses the request list with the shared helper, registers every file id as
 * pending on the connection context with the read-only key type, and waits until the reader store
 * activates it. Only then does it open each file, check its range, and build its result with
 * buildReadResult. Any failure at any step discards the partial list and returns a single error
 * response instead.
 */
package app.files;

import app.model.AppletId;
import common.RfInterfaces;
import app.codec.Codec;
import app.device.CommandRouter.KeyType;
import app.lc.ApiException;
import app.lc.ConnectionContext;
import app.lc.ErrorCode;
import app.lc.FileRequest;
import app.lc.ReaderStore;
import app.lc.ResponseFactory;
import app.storage.FileEntry;
import app.storage.KeyStorage;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LC_READ to read data stored in files.
 */
public abstract class FileDataReader extends FileHelper {

    /** create reponse items for a single file. */
    private static JSONObject buildReadResult(FileEntry entry, AppletId mainFileName, long dataOffs,
            long dataLen) throws ApiException {
        // The main file check comes first, so no key hashes or data of a file from a different
        // main file are ever read into the result.
        JSONObject resEntry = new JSONObject();
        try {
            if (!entry.getMainFileId().equals(mainFileName)) {
                throw new ApiException(ErrorCode.INVALID_MAIN_OR_SUBFILE_USAGE,
                        entry.getAppletId().getName());
            }
            RfInterfaces rfItf = entry.getRfInterfaces();
            resEntry.put("fileName", AppletId.toName(entry.getAppletId()));
            resEntry.put("fileType", entry.getFileType());
            resEntry.put("fileSize", entry.getFileSize());
            resEntry.put("rfInterfaces", RfInterfaces.toJson(rfItf));
            resEntry.put("keyDeriveInfo", Codec.encode(entry.getKeyDeriveInfo()));
            resEntry.put("keyK2EHash", Codec.encode(entry.getKeyK2EHash()));
            resEntry.put("keyK2ROHash", Codec.encode(entry.getKeyK2ROHash()));
            resEntry.put("keyK2RWHash", Codec.encode(entry.getKeyK2RWHash()));
            resEntry.put("keyK2WOHash", Codec.encode(entry.getKeyK2WOHash()));
            // Only the slice starting at dataOffs of length dataLen is read; read has already
            // checked it against the file length with checkDataRange.
            resEntry.put("data", Codec.encode(entry.readData(dataOffs, dataLen)));
            resEntry.put("precondition", Codec.encode(entry.getPrecondition()));
        }
        catch (ApiException e) {
            // ApiExceptions pass through with their own error code; only other failures, such as a
            // failing readData or encode call, are folded into GENERAL_ERROR.
            throw e;
        }
        catch (Exception e) {
            throw new ApiException(ErrorCode.GENERAL_ERROR, e.getLocalizedMessage());
        }

        return resEntry;
    }

    /**
     * read file data command.
     *
     * @param root the JSON object containing the command
     * @return a JSON object containing the result of the command
     */
    public static JSONObject read(JSONObject root,
            KeyStorage keyStorage,
            ReaderStore readerStore,
            ConnectionContext context) {
        // Filled in request order and returned only if every file succeeds; an exception on a
        // later file leaves it unused.
        JSONArray resList = new JSONArray();

        try {
            try {
                AppletId mainFileName = AppletId.fromJson(root.getJSONObject("mainFileName"));
                // parseFileList already rejects an empty list and duplicate requests, so every id
                // in the pending list is distinct.
                ArrayList files = parseFileList(root);
                if (files.size() < 1) {
                    throw new ApiException(ErrorCode.INVALID_PARAMETER, "empty fileList");
                }
                LinkedList fileList = new LinkedList();
                for (Object item : files) {
                    fileList.add(((FileRequest) item).getFileId());
                }
                // The context is told about every file before any is opened, and the read-only key
                // type matches that nothing is written.
                context.setPendingItems(fileList);
                context.setKeyType(KeyType.eLC_KeyType_RO);
                if (!readerStore.waitForActivation(context, 0.0)) {
                    throw new ApiException(ErrorCode.GENERAL_ERROR, "File not accessible");
                }
                // Each file is opened only after activation, so a missing file or a bad range is
                // reported only once the wait has succeeded.
                for (Object item : files) {
                    FileRequest req = (FileRequest) item;
                    AppletId fileName = req.getFileId();
                    long dataLen = req.getDataLength();
                    long dataOffs = req.getDataOffset();
                    FileEntry entry = openFile(fileName, keyStorage);
                    // For example offset 32 and length 48 on an 80 byte file pass, since 32 + 48 =
                    // 80 does not exceed the length.
                    checkDataRange(dataLen, dataOffs, entry.getLength());
                    resList.put(buildReadResult(
                            entry, mainFileName, dataOffs, dataLen));
                }
                // collect response values
                JSONObject json = ResponseFactory.successResponse("LC_READ_2");
                json.put("fileList", resList);

                return json;
            }
            catch (JSONException e) {
                // JSON parse errors anywhere in the request become INVALID_PARAMETER; the outer
                // catch then turns this and every other exception into an LC_READ_2 error
                // response.
                throw new ApiException(ErrorCode.INVALID_PARAMETER, e.getLocalizedMessage());
            }
        }
        catch (Exception e) {
            return ResponseFactory.errorResponse("LC_READ_2", e);
        }
    }

}
