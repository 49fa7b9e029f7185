/*
 * Builds the JSON replies that the dispatcher and operations return: an "operation" name and a
 * "status" object with "code", "description" and an optional "info". Error responses take their
 * code, description and details from an ApiException, or use GENERAL_ERROR with the exception's
 * message for any other exception. The description and details are cut to 4000 characters each.
 */
package app.lc;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResponseFactory
{
    private static JSONObject buildStatus(ErrorCode code, String description, String details) throws ApiException
    {
        JSONObject status = new JSONObject();
        try
        {
            status.put("code", code.getCode());
            status.put("description", description);
            // An empty or null detail leaves "info" out entirely; success responses therefore
            // carry only code 0 and an empty description.
            if (details != null && details.length() > 0)
            {
                status.put("info", details);
            }
        }
        catch (JSONException err)
        {
            throw new ApiException(ErrorCode.GENERAL_ERROR, err.getLocalizedMessage());
        }

        return status;
    }

    public static JSONObject successResponse(String operation) throws ApiException
    {
        JSONObject response = new JSONObject();
        try
        {
            JSONObject status = buildStatus(ErrorCode.SUCCESS, "", "");
            response.put("operation", operation).put("status", status);
        }
        catch (JSONException exception)
        {
            throw new ApiException(ErrorCode.GENERAL_ERROR, exception.getLocalizedMessage());
        }
        return response;
    }

    public static JSONObject errorResponse(String operation, Exception exception)
    {
        JSONObject response = new JSONObject();
        ErrorCode code;
        String errorDescription;
        String details;
        if (exception instanceof ApiException)
        {
            ApiException apiException = (ApiException) exception;
            code = apiException.getErrorCode();
            errorDescription = apiException.getErrorDescription();
            details = apiException.getDetails();
        }
        else
        {
            code = ErrorCode.GENERAL_ERROR;
            errorDescription = ApiException.describeError(code);
            // The message of a plain exception may be null, and the null check below then leaves
            // "info" out.
            details = exception.getLocalizedMessage();
        }

        try
        {
            // Longer text keeps its first 4000 characters. For example, a 4500-character detail
            // becomes characters 0 to 3999, while shorter text is copied unchanged.
            if (errorDescription.length() > 4000)
            {
                errorDescription = String.copyValueOf(errorDescription.toCharArray(), 0, 4000);
            }
            else
            {
                errorDescription = String.copyValueOf(errorDescription.toCharArray(), 0, errorDescription.length());
            }
            if (details != null)
            {
                if (details.length() > 4000)
                {
                    details = String.copyValueOf(details.toCharArray(), 0, 4000);
                }
                else
                {
                    details = String.copyValueOf(details.toCharArray(), 0, details.length());
                }
            }
            JSONObject status = buildStatus(code, errorDescription, details);

            response.put("operation", operation).put("status", status);
        }
        catch (Exception ignored)
        {
        }
        return response;
    }
}
