package app.http;

import error.ErrorDetails;
import common.ErrorInfo;

import app.model.ResultCode;

import reader.ReaderException;

import response.ResponseListener;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one JSON POST per sendAsync on a background thread. It reports exactly one CallResult to
 * the listener, whether the call succeeds or fails.
 */
public class JsonRequestSender {

    private final HttpConnector connector;
    private final ResponseListener callback;

    public JsonRequestSender(HttpConnector connector, ResponseListener cb) {
        super();
        this.connector = connector;
        this.callback = cb;
    }

    /**
     * Both -1 (no valid HTTP response) and any exception map to 999. parseResponse then treats 999
     * as a non-200 status.
     */
    private int readStatusCode(HttpsURLConnection conn) {
        int status;
        try {
            status = conn.getResponseCode();
            if (status == -1)
                status = 999;
        } catch (Exception ex) {
            status = 999;
        }
        return status;
    }

    private String readAll(Reader reader) {
        // "\A" matches only at the start of input, so next() returns the whole stream. An empty
        // stream yields "".
        Scanner s = new Scanner(reader).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Prepares a HTTPS post request for the given input and writes the
     * wrapped request body.
     */
    private HttpsURLConnection openPostConnection(String url, String action, JSONObject request) throws ReaderException {
        try {
            HttpsURLConnection conn = connector.openConnection(url);

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connector.addAuthHeader(conn);
            connector.addUserAgent(conn);

            // The body is wrapped as {"<action>Request": request}. For example, action "scan"
            // sends {"scanRequest": {...}}.
            JSONObject wrapped = ApiUtils.wrapInObject(action + "Request", request);
            OutputStream out = conn.getOutputStream();
            BufferedWriter bwr = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
            bwr.write(wrapped.toString());
            bwr.flush();
            bwr.close();
            out.close();

            return conn;
        } catch (IOException | JSONException ex) {
            String msg = String.format("Problem preparing request: '%s'", ex.getLocalizedMessage());
            ErrorInfo.ErrorType type;
            ErrorDetails cause;
            if (ex instanceof IOException) {
                // SSLHandshakeException is an IOException, so it must be checked first. It gets
                // the pinning code and the raw message. Other I/O errors get the network code.
                if (ex instanceof SSLHandshakeException) {
                    cause = new ErrorDetails(ResultCode.HTTP_SSL_PINNING.getCode(), ex.getLocalizedMessage());
                } else {
                    cause = new ErrorDetails(ResultCode.HTTP_NETWORK_PROBLEM.getCode(), msg);
                }
                type = ErrorInfo.ErrorType.BACKEND_ERROR;
            } else {
                cause = new ErrorDetails(ResultCode.GENERAL_ERROR.getCode(), msg);
                type = ErrorInfo.ErrorType.BACKEND_ERROR;
            }

            throw new ReaderException(new ErrorInfo(type, cause));
        }
    }

    /**
     * Makes the actual HTTP request, and delivers the result to the response
     * listener on the given handler.
     */
    private void performRequest(String action, JSONObject request, final Handler h) {
        CallResult result;
        try {
            String url = buildUrl(action);
            HttpsURLConnection conn = openPostConnection(url, action, request);
            conn.connect();

            // Read the status code, message and correlation id
            int statusCode = readStatusCode(conn);
            String reason = readStatusMessage(conn);
            String correlationId = readCorrelationId(conn);

            // Read response data
            String response;
            // The body is read only on 200. parseResponse throws for any other status before it
            // looks at the body.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                Reader r = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8);
                response = readAll(r);
            } else {
                response = "";
            }

            // Parse the response, and unwrap the root element with action suffix
            JSONObject content = this.parseResponse(statusCode, reason, response, action);
            result = new CallResult(content);
            // Comes from the X-Correlation-Id header, or "Not supplied by TS" when the header is
            // absent.
            result.setCorrelationId(correlationId);
        } catch (Exception ex) {
            result = new CallResult(ex);
        }

        final CallResult finalResult = result;
        h.post(() -> deliverResult(finalResult));
    }

    /**
     * Passes the final result to the callback to notify the caller of
     * completion.
     */
    private void deliverResult(CallResult result) {
        callback.handleResponse(result);
    }

    private String readCorrelationId(final HttpsURLConnection conn) {
        String correlationId;
        String headerField = conn.getHeaderField("X-Correlation-Id");
        correlationId = headerField != null ? headerField : "Not supplied by TS";
        return correlationId;
    }

    private String readStatusMessage(final HttpsURLConnection conn) {
        String reason;
        try {
            reason = conn.getResponseMessage();
            if (reason == null)
                reason = "unknown response";
        } catch (Exception ex) {
            reason = "unknown response";
        }
        return reason;
    }

    /**
     * Assembles the target URL for a transaction. The first character of the
     * action is converted to upper case and appended to the base URL.
     *
     * @param action the action for which the URL needs to be assembled
     * @return the target URL (without query parameters)
     */
    String buildUrl(String action) {
        String result = connector.getBaseUrl();
        if (!result.endsWith("/"))
            result += "/";
        String capName = ApiUtils.capitalize(action);

        return result + capName;
    }

    /**
     * Turns the response from the backend into a JSON object. If the status
     * code does not indicate success, or the response is empty or cannot be
     * unwrapped, an exception is thrown instead.
     *
     * @param statusCode   the status code returned by the backend
     * @param statusReason the reason phrase (human readable description)
     * @param response     the raw response from the backend
     * @param action       the name of the action that was called,
     *                     used to remove wrapping elements from the root node
     * @return the JSON object unwrapped from the response
     */
    JSONObject parseResponse(int statusCode, String statusReason,
                                           String response, String action) throws ReaderException {
        if (statusCode != HttpURLConnection.HTTP_OK) {
            String msg = String.format(Locale.ENGLISH, "HTTP status code '%d' (%s) received",
                    statusCode, statusReason);
            // The HTTP status itself becomes the error code, e.g. 404 or 999.
            ErrorDetails cause = new ErrorDetails(statusCode, msg);
            throw new ReaderException(new ErrorInfo(ErrorInfo.ErrorType.BACKEND_HTTP_ERROR, cause));
        } else if (response.isEmpty()) {
            ErrorDetails cause = new ErrorDetails(ResultCode.INVALID_RESPONSE.getCode(), "Empty response received");
            throw new ReaderException(new ErrorInfo(ErrorInfo.ErrorType.BACKEND_ERROR, cause));
        } else {
            try {
                JSONObject parsed = ApiUtils.parseJsonOrEmpty(response),
                        unwrapped = ApiUtils.getNestedObject(action + "Response", parsed);
                return unwrapped;
            } catch (JSONException jex) {
                ErrorDetails cause = new ErrorDetails(ResultCode.INVALID_RESPONSE.getCode(), "Problem parsing/unwrapping response");
                throw new ReaderException(new ErrorInfo(ErrorInfo.ErrorType.BACKEND_ERROR, cause));
            }
        }
    }

    /**
     * Issues the request on a background thread; the result is always
     * delivered to the callback on the main thread.
     *
     * @param action  the action to call
     * @param request the request object to send
     */
    protected void sendAsync(String action, JSONObject request) {
        // Allocate a thread for the connection; it ends once the request is done
        ExecutorService e = Executors.newSingleThreadExecutor();
        Handler h = new Handler(Looper.getMainLooper());
        e.execute(() -> performRequest(action, request, h));
        e.shutdown();
    }
}
