/*
 * Serves a write of one block of data into an already deployed file. write decodes the data and
 * the optional precondition, opens the file, checks that the block fits the file's 16 byte aligned
 * layout, and, when a precondition is given, verifies it against the one stored with the file.
 * Only after those checks does it mark the file as pending with the read-write key type and wait
 * for the reader store, so a malformed request fails without waiting. The data is then written
 * through the key storage, and the response carries the file's precondition as read after the
 * write.
 */
package app.files;

import app.model.AppletId;
import app.codec.Codec;
import app.codec.CodecException;
import app.device.CommandRouter.KeyType;
import app.lc.ApiException;
import app.lc.ConnectionContext;
import app.lc.ErrorCode;
import app.lc.ReaderStore;
import app.lc.ResponseFactory;
import app.storage.FileEntry;
import app.storage.KeyStorage;

import org.json.JSONException;
import org.json.JSONObject;

/** Implements LC_WRITE. */
public abstract class FileDataWriter extends FileHelper {

    /**
     * write file data command.
     *
     * @param root the JSON object containing the command
     * @return a JSON object containing the result of the command
     */
    public static JSONObject write(JSONObject root,
            KeyStorage keyStorage,
            ReaderStore readerStore,
            ConnectionContext context) {
        try {
            try {
                AppletId fileName = AppletId.fromJson(root.getJSONObject("fileName"));
                byte[] data = Codec.decode(root.getString("data"));
                byte[] precondition = Codec.decode(root.optString("precondition"));
                // The length is taken from the decoded bytes, so the data itself must be at least
                // 16 bytes and a multiple of 16 to pass checkDataRange.
                long dataLen = data.length;
                long dataOffs = root.getLong("dataOffset");
                FileEntry entry = openFile(fileName, keyStorage);
                FileHelper.checkDataRange(dataLen, dataOffs, entry.getLength());
                // The precondition is optional: it is verified only when decoding yields a
                // non-null array with at least one byte, otherwise the write proceeds without a
                // precondition check.
                if (precondition != null
                        && precondition.length > 0
                        && !keyStorage.verifyPrecondition(entry.getPrecondition(), precondition)) {
                    throw new ApiException(ErrorCode.FILE_WRONG_PRECONDITION,
                            entry.getPrecondition());
                }
                context.setPendingItem(fileName);
                context.setKeyType(KeyType.eLC_KeyType_RW);
                if (!readerStore.waitForActivation(context, 0.0)) {
                    throw new ApiException(ErrorCode.GENERAL_ERROR, "File not accessable");
                }
                // Storage failures during the write are reported as FILE_SAVE_ERROR rather than
                // GENERAL_ERROR, so the caller can tell a failed save from a rejected request.
                try {
                    keyStorage.writeData(entry, dataOffs, data);
                }
                catch (Exception e) {
                    throw new ApiException(ErrorCode.FILE_SAVE_ERROR, e.getLocalizedMessage());
                }

                // compose and return response
                JSONObject json = ResponseFactory.successResponse("LC_WRITE");
                json.put("precondition", Codec.encode(entry.getPrecondition()));
                return json;
            }
            // convert parse errors to api exceptions
            catch (JSONException e) {
                // Both malformed JSON and undecodable data or precondition strings count as
                // invalid parameters; the outer catch turns them into an LC_WRITE error response.
                throw new ApiException(ErrorCode.INVALID_PARAMETER, e.getLocalizedMessage());
            }
            catch (CodecException e) {
                throw new ApiException(ErrorCode.INVALID_PARAMETER, e.getLocalizedMessage());
            }
        }
        catch (Exception e) {
            return ResponseFactory.errorResponse("LC_WRITE", e);
        }
    }
}
