/*
 * handle accepts only GET, takes the operation from the path after PATH, decodes the query and
 * hands it to answer. A null answer becomes a 404 and a JSONException a 500. phoneByDevice ties
 * the operations together: cansync and logout know a device only after devicesetupandcreate stored
 * its phone number. answer and getLogLines are synchronized, so the server threads and the test
 * read and change the map and the log list one at a time.
 */
package stubs;

/*
 * Stands in for the hotel's app server that app.model2.DoorAccessSdk calls with GET requests
 * under /MKS/app/v2/: devicesetupandcreate, cansync, logout and log. It keeps the devices and
 * their phone numbers, hands each device the configuration with the SDK backend's credentials
 * and address (in "legic"), answers cansync from whether the SDK backend's data assigns keys to
 * the device's phone number, forgets a device on logout and records the log lines. It reads the
 * same data file as SdkBackendStandIn (user, password, mobileAppId, registrations by phone).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppServerStandIn implements HttpHandler {

    public static final String PATH = "/MKS/app/v2/";

    /** The app reads a verbose text starting with this code as a wrong phone number. */
    static final String WRONG_PHONE_NUMBER = "46006";

    private final JSONObject data;
    private final String sdkServerUrl;
    private final Map<String, String> phoneByDevice = new HashMap<>();
    private final List<JSONObject> logLines = new ArrayList<>();

    /**
     * @param data the SDK backend's data (credentials, mobileAppId, files by phone number)
     * @param sdkServerUrl the SDK backend's address handed to the app, e.g. https://localhost:8443/
     */
    public AppServerStandIn(JSONObject data, String sdkServerUrl) {
        this.data = data;
        this.sdkServerUrl = sdkServerUrl;
    }

    /**
     * The log lines received so far, each with the query's id, p, a, operation and verbose.
     */
    public synchronized List<JSONObject> getLogLines() {
        return new ArrayList<>(logLines);
    }

    /**
     * The host names the JVM's hosts file (the jdk.net.hosts.file setting) points at the loopback
     * address, other than localhost: the app server's names as this machine serves them. The
     * stand-in's certificate carries them.
     */
    public static List<String> hostNames() throws IOException {
        List<String> names = new ArrayList<>();
        String hostsFile = System.getProperty("jdk.net.hosts.file");
        if (hostsFile == null) return names;
        for (String line : Files.readAllLines(Paths.get(hostsFile))) {
            String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
            if (fields.length < 2 || !InetAddress.getByName(fields[0]).isLoopbackAddress()) continue;
            for (int i = 1; i < fields.length; i++) {
                if (!fields[i].equals("localhost")) names.add(fields[i]);
            }
        }
        return names;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int httpStatus = 200;
        String body = "";
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                httpStatus = 405;
            } else {
                String operation = exchange.getRequestURI().getPath().substring(PATH.length());
                JSONObject response = answer(operation, parseQuery(exchange.getRequestURI().getRawQuery()));
                if (response == null) httpStatus = 404;
                else body = response.toString();
            }
        } catch (JSONException e) {
            httpStatus = 500;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(httpStatus, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    /** A value the app sent, or "" when it sent none (a null formats as the text null). */
    private static String value(Map<String, String> query, String name) {
        String value = query.get(name);
        return value == null || "null".equals(value) ? "" : value;
    }

    private static JSONObject failure(String operation, String verbose) throws JSONException {
        return new JSONObject().put("success", 0).put("operation", operation).put("verbose", verbose);
    }

    synchronized JSONObject answer(String operation, Map<String, String> query) throws JSONException {
        String deviceId = value(query, "id");
        if (!"log".equals(operation) && (deviceId.isEmpty() || value(query, "a").isEmpty())) {
            return failure(operation, "Missing device id or licence code").put("id", deviceId);
        }
        switch (operation) {
            case "devicesetupandcreate":
                return deviceSetup(deviceId, value(query, "p"));
            case "cansync":
                if (!phoneByDevice.containsKey(deviceId)) return failure(operation, "Unknown device");
                JSONObject assigned = data.getJSONObject("registrations").optJSONObject(phoneByDevice.get(deviceId));
                JSONArray files = assigned == null ? null : assigned.optJSONArray("files");
                boolean hasKeys = files != null && files.length() > 0;
                return new JSONObject().put("success", 1).put("operation", operation)
                        .put("cansync", hasKeys ? 1 : 0).put("verbose", hasKeys ? "" : "No keys assigned");
            case "logout":
                if (phoneByDevice.remove(deviceId) == null) return failure(operation, "Unknown device").put("id", deviceId);
                return new JSONObject().put("success", 1).put("id", deviceId).put("verbose", "");
            case "log":
                if (deviceId.isEmpty() || value(query, "operation").isEmpty()) {
                    return failure(operation, "Missing device id or operation");
                }
                JSONObject line = new JSONObject();
                for (String name : new String[]{"id", "p", "a", "operation", "verbose"}) {
                    line.put(name, value(query, name));
                }
                logLines.add(line);
                return new JSONObject().put("success", 1).put("operation", operation).put("verbose", "");
            default:
                return null;
        }
    }

    /**
     * Creates or updates the device with its phone number (the one stored when the app sends
     * none) and returns its configuration. A changed number needs a new SMS registration.
     */
    private JSONObject deviceSetup(String deviceId, String phone) throws JSONException {
        String known = phoneByDevice.get(deviceId);
        if (phone.isEmpty()) phone = known == null ? "" : known;
        if (phone.isEmpty()) {
            return failure("devicesetupandcreate", WRONG_PHONE_NUMBER + " Missing phone number");
        }
        if (!phone.matches("\\+?[0-9]{6,15}")) {
            return failure("devicesetupandcreate", WRONG_PHONE_NUMBER + " Invalid phone number " + phone);
        }
        phoneByDevice.put(deviceId, phone);

        JSONObject legic = new JSONObject()
                .put("mobileAppId", data.getLong("mobileAppId"))
                .put("username", data.getString("user"))
                .put("password", data.getString("password"))
                .put("serverUrl", sdkServerUrl)
                .put("unlockTimeout", data.optInt("unlockTimeout"));
        return new JSONObject()
                .put("success", 1)
                .put("id", deviceId)
                .put("info", "")
                .put("verbose", "")
                .put("serverVersion", "1")
                .put("needRegistration", known != null && !known.equals(phone))
                .put("publicRegistrationId", phone.startsWith("+") ? phone : "+" + phone)
                .put("forgetRegistration", false)
                .put("legic", legic);
    }
}
