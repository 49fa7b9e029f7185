/*
 * Helpers for the HTTP layer that turn failures into ErrorInfo and ReaderException values, read
 * and build the wrapped JSON bodies the backend exchanges, and classify status codes. Each method
 * is static and keeps no state. The ReaderException builders return their exception instead of
 * throwing it, so callers put throw before them.
 */
package app.http;

import error.ErrorDetails;
import common.ErrorInfo;
import common.PluginBaseException;

import app.model.ResultCode;

import reader.ReaderException;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiUtils {
    /**
     * A ReaderException keeps the detail it already carries. Any other throwable is classified by
     * its fully qualified class name, and its localized message becomes the text. The given type
     * is attached either way.
     */
    public static ErrorInfo toErrorResult(ErrorInfo.ErrorType type, Throwable ex) {
        ErrorDetails details;
        if (ex instanceof ReaderException) {
            details = ((ReaderException)ex).getError().getDetail();
        } else {
            String cName = ex.getClass().getName();

            // The checks are case-insensitive and run from most to least specific.
            // javax.net.ssl.SSLHandshakeException ends here. java.net.SocketTimeoutException fails
            // this test and matches the timeout one. java.net.UnknownHostException falls through
            // to the plain network test.
            if (cName.matches("(?i).*net.*ssl.*"))
                details = new ErrorDetails(ResultCode.HTTP_SSL_PROBLEM.getCode(), ex.getLocalizedMessage());
            else if (cName.matches("(?i).*net.*timeout.*"))
                details = new ErrorDetails(ResultCode.HTTP_TIMEOUT.getCode(), ex.getLocalizedMessage());
            else if (cName.matches("(?i).*net.*"))
                details = new ErrorDetails(ResultCode.HTTP_NETWORK_PROBLEM.getCode(), ex.getLocalizedMessage());
            else
                details = new ErrorDetails(ResultCode.GENERAL_ERROR.getCode(), ex.getLocalizedMessage());

        }
        return new ErrorInfo(type, details);
    }

    /**
     * Parses the status information from a JSON response. A missing status
     * yields an invalid-response result.
     */
    public static ErrorDetails parseStatus(final JSONObject response) {
        ErrorDetails result;
        try {
            // getJSONObject throws JSONException when status is absent and also when it is not an
            // object, and the catch turns either case into the invalid-response result.
            JSONObject statusNode = response.getJSONObject("status");
            result = new ErrorDetails(statusNode);
        } catch (JSONException jsonx) {
            result = new ErrorDetails(ResultCode.INVALID_RESPONSE.getCode(),
                    "Invalid response (missing status)");
        }
        return result;
    }

    public static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return s;
        } else {
            // English casing gives the same result under any device locale, and only the first
            // character changes, so "postJson" becomes "PostJson".
            return s.substring(0, 1).toUpperCase(Locale.ENGLISH) + s.substring(1);
        }
    }

    public static JSONObject getNestedObject(String node, JSONObject document) throws JSONException {
        if (node == null || node.length() == 0) {
            throw new JSONException("Name must not be empty or null");
        } else {
            return document.getJSONObject(node);
        }
    }
    public static ReaderException backendError(ResultCode resultCode, String msg) {
        return new ReaderException(new ErrorInfo(ErrorInfo.ErrorType.BACKEND_ERROR,
                new ErrorDetails(resultCode.getCode(), msg)));
    }

    public static ReaderException wrapException(PluginBaseException e) {
        return new ReaderException(e.getError(), e);
    }

    public static ReaderException generalError(Throwable cause) {
        return new ReaderException(new ErrorInfo(ErrorInfo.ErrorType.BACKEND_ERROR,
                new ErrorDetails(ResultCode.GENERAL_ERROR.getCode(),
                        cause.getLocalizedMessage())), cause);
    }

    public static boolean isSuccessStatus(final ErrorDetails status) {
        // Status code 29999 gives true; 30000 or more gives false.
        return 30000 - status.getCode() > 0;
    }
    public static JSONObject parseJsonOrEmpty(String json) {
        try {
            // Malformed text yields an empty object instead of an error, so a later
            // getNestedObject call fails on the missing key rather than here.
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static JSONObject wrapInObject(String name, JSONObject inner) throws JSONException {
        if (name == null || name.length() == 0) {
            throw new JSONException("Name must not be empty or null");
        } else {
            JSONObject nested = new JSONObject();
            // For name "fooRequest" and inner {"a":1} the result is {"fooRequest":{"a":1}}.
            nested.put(name, inner);
            return nested;
        }
    }
}
