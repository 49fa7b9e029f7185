/*
 * Holds the steps shared by the read, write, delete and deploy commands: opening a stored entry
 * with errors mapped to ApiException codes, parsing the request's fileList into distinct
 * FileRequest objects, and checking that a data range is valid for a file. openFile's
 * FILE_NOT_FOUND code is what the deploy command tests for to treat a file as not yet deployed.
 */
package app.files;

import app.model.AppletId;
import app.lc.ApiException;
import app.lc.ErrorCode;
import app.lc.FileRequest;
import app.storage.EntryNotFoundException;
import app.storage.FileEntry;
import app.storage.KeyStorage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** processing file related JSON messages. */
public abstract class FileHelper {

    /** get file and check for errors. */
    static FileEntry openFile(AppletId fileName,
            KeyStorage keyStorage) throws ApiException
    {
        try {
            try {
                // A missing entry becomes FILE_NOT_FOUND with the file name; any other failure is
                // wrapped as GENERAL_ERROR, while ApiExceptions pass unchanged.
                return keyStorage.openEntry(fileName, false);
            }
            catch (EntryNotFoundException e) {
                throw new ApiException(ErrorCode.FILE_NOT_FOUND, fileName.getName());
            }
        }
        catch (ApiException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ApiException(ErrorCode.GENERAL_ERROR, e.getLocalizedMessage());
        }
    }

    /**
     * get request list of files.
     */
    static ArrayList parseFileList(JSONObject root) throws ApiException {

        // Items are FileRequest objects in request order, typed only as Object by the raw list, so
        // callers cast them back.
        ArrayList fileList = new ArrayList();
        try {
            JSONArray reqList = root.getJSONArray("fileList");
            int len = reqList.length();
            if (len == 0) {
                throw new ApiException(ErrorCode.INVALID_PARAMETER,
                        "file list must not be empty");
            }
            for (int i = 0; i < len; i++) {
                FileRequest req = FileRequest.fromJson(reqList.getJSONObject(i));
                // Duplicates are detected with FileRequest's equals by a linear search over the
                // items already added.
                if (fileList.contains(req)) {
                    throw new ApiException(ErrorCode.INVALID_PARAMETER,
                            "file is only allowed once in file list");
                }
                fileList.add(req);
            }
        }
        catch (JSONException e) {
            // Malformed JSON in the list or in an item becomes INVALID_PARAMETER.
            throw new ApiException(ErrorCode.INVALID_PARAMETER, e.getLocalizedMessage());
        }
        return fileList;
    }

    /** verify address range for a given file. */
    static void checkDataRange(long dataLen, long dataOffset, long fileLen)
            throws ApiException {
        // The checks run in this order, so the first failing rule names the error: negative
        // offset, length below one 16 byte page, offset or length not a multiple of 16, and
        // finally the end past the file.
        if (dataOffset < 0) {
            throw new ApiException(ErrorCode.INVALID_PARAMETER, "dataOffset out of range");
        }
        if (dataLen < 16) {
            throw new ApiException(ErrorCode.INVALID_PARAMETER, "dataLength out of range");
        }
        if (dataOffset % 16 != 0) {
            throw new ApiException(ErrorCode.INVALID_PARAMETER, "dataOffset is not page aligned");
        }
        if (dataLen % 16 != 0) {
            throw new ApiException(ErrorCode.INVALID_PARAMETER, "dataLength is not page aligned");
        }
        // For example offset 16 and length 32 on a 40 byte file fail, since 16 + 32 = 48 is more
        // than 40; the same range on a 48 byte file passes.
        if (dataOffset + dataLen > fileLen) {
            throw new ApiException(ErrorCode.INVALID_PARAMETER,
                    "dataOffset + dataLength out of file range");
        }
    }
}
