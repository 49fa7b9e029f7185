/*
 * Sends each operation to the core as a JSON string and parses the string the core returns as a
 * JSON object, so result i always belongs to operation i. A core failure, or a malformed operation
 * or reply, ends the whole run with ParseException. No partial results are returned.
 */
package callbacks;

import common.ParseException;

import sdk.core.DatabaseHandle;
import sdk.core.ErrorCode;
import sdk.core.ErrorFactory;
import sdk.core.SdkCoreException;

import store.FileRepository;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the secure element operations of a file synchronization through the SDK core, one after
 * the other, and collects their results in the same order.
 */
public class NeonStore implements FileRepository {

    private final DatabaseHandle handle;

    public NeonStore(DatabaseHandle handle) {
        this.handle = handle;
    }

    @Override
    public JSONArray processOperations(JSONArray operations) throws ParseException {
        JSONArray results = new JSONArray();
        try {
            for (int i = 0; i < operations.length(); i++) {
                results.put(new JSONObject(handle.resolveKey(operations.getJSONObject(i).toString())));
            }
        } catch (SdkCoreException e) {
            throw new ParseException(e.getError(), e);
        } catch (JSONException e) {
            // Malformed JSON has no core ErrorInfo, so a general error is built for it here.
            throw new ParseException(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Invalid secure element operation", e), e);
        }
        return results;
    }
}
