/*
 * Holds an immutable code and message pair and converts it to and from the backend's JSON status
 * object; the JSON constructor and toJson use the same two keys.
 */
package error;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Code and message of an error, also read from and written to a backend status object
 * ({"code", "description"}).
 */
public class ErrorDetails {

    private final int code;
    private final String message;

    public ErrorDetails(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorDetails(JSONObject status) throws JSONException {
        // The code is required, and getInt throws JSONException when it is missing; a missing
        // description becomes an empty message.
        this(status.getInt("code"), status.optString("description", ""));
    }

    public static JSONObject toJson(ErrorDetails details) throws JSONException {
        JSONObject status = new JSONObject();
        status.put("code", details.getCode());
        status.put("description", details.getMessage());
        return status;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
