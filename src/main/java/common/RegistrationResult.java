/*
 * Wraps the status details of a credential-info reply.
 */
package common;

import error.ErrorDetails;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The status of a credential-info reply.
 */
public class RegistrationResult {

    private final ErrorDetails status;

    public RegistrationResult(ErrorDetails status) {
        this.status = status;
    }

    public static RegistrationResult fromJson(JSONObject response) throws JSONException {
        // The reply must hold a "status" object; getJSONObject throws JSONException when that key
        // is missing or is not an object.
        return new RegistrationResult(new ErrorDetails(response.getJSONObject("status")));
    }

    public ErrorDetails getStatus() {
        return status;
    }
}
