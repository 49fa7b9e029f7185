package stubs;

/*
 * Stands in for the SDK backend (the server the SDK's BackendClient posts to under <url>/v6/sdk):
 * registration by phone number and SMS code, unregistering, device info, file synchronization in
 * rounds, lifecycle messages and last-operation reports. Its data file names the Basic credentials
 * and, per phone number, the files the backend deploys to that registration.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SdkBackendStandIn implements HttpHandler {

    public static final String PATH = "/v6/sdk/";

    /** Status codes from 30000 on are errors to the client. */
    static final int OK = 0;
    static final int UNKNOWN_INSTANCE = 30001;
    static final int WRONG_TOKEN = 30002;
    static final int NOT_REGISTERED = 30003;
    static final int INVALID_REQUEST = 30004;

    private static final Set<String> ACTIONS = Set.of("register", "unregister", "updateDeviceInfo",
            "synchronizeNeonFiles", "synchronizeLcMessages", "lastOperationResult");

    private final JSONObject data;
    private final String credentials;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Registration> registrations = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private long correlationCounter = 0;

    /** One registration, under the mobileAppInstanceId issued for it. */
    private static class Registration {
        String phone;
        String code;
        boolean registered;
        final JSONObject deviceInfo = new JSONObject();
        final JSONArray lcMessages = new JSONArray();
        final JSONArray lastOperations = new JSONArray();
        final Set<String> metaSent = new HashSet<>();
        Deque<JSONObject> pending;
    }

    public SdkBackendStandIn(JSONObject data) throws JSONException {
        this.data = data;
        String userAndPassword = data.getString("user") + ":" + data.getString("password");
        this.credentials = "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8));
    }

    public static SdkBackendStandIn load(Path dataFile) throws IOException, JSONException {
        return new SdkBackendStandIn(new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)));
    }

    /**
     * The last SMS code issued for a phone number, as the person registering would receive it.
     */
    public synchronized String getSmsCode(String publicRegistrationId) {
        return smsCodes.get(publicRegistrationId);
    }

    public synchronized JSONArray getLcMessages(String mobileAppInstanceId) {
        return registrations.get(mobileAppInstanceId).lcMessages;
    }

    public synchronized JSONObject getDeviceInfo(String mobileAppInstanceId) {
        return registrations.get(mobileAppInstanceId).deviceInfo;
    }

    public synchronized JSONArray getLastOperations(String mobileAppInstanceId) {
        return registrations.get(mobileAppInstanceId).lastOperations;
    }

    public synchronized boolean isRegistered(String mobileAppInstanceId) {
        Registration registration = registrations.get(mobileAppInstanceId);
        return registration != null && registration.registered;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int httpStatus = 200;
        String body = "";
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                httpStatus = 405;
            } else if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                httpStatus = 401;
            } else {
                // The action is the path's last part with a small first letter, e.g. Register.
                String path = exchange.getRequestURI().getPath();
                String name = path.substring(PATH.length());
                String action = name.isEmpty() ? name : name.substring(0, 1).toLowerCase(Locale.ENGLISH) + name.substring(1);
                JSONObject request = new JSONObject(readAll(exchange.getRequestBody()))
                        .getJSONObject(action + "Request");
                JSONObject response = answer(action, request);
                if (response == null) {
                    httpStatus = 404;
                } else {
                    body = new JSONObject().put(action + "Response", response).toString();
                }
            }
        } catch (JSONException e) {
            httpStatus = 400;
        }
        synchronized (this) {
            exchange.getResponseHeaders().add("X-Correlation-Id", "stand-in-" + (++correlationCounter));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(httpStatus, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static JSONObject status(int code, String description) throws JSONException {
        JSONObject status = new JSONObject().put("code", code).put("description", description);
        return new JSONObject().put("status", status);
    }

    /**
     * The response for one action, or null for an action this backend does not know.
     */
    synchronized JSONObject answer(String action, JSONObject request) throws JSONException {
        if ("initiateRegistration".equals(action)) {
            return initiateRegistration(request);
        }
        if (!ACTIONS.contains(action)) {
            return null;
        }
        String instanceId = request.optString("mobileAppInstanceId", "");
        Registration registration = registrations.get(instanceId);
        if (registration == null) {
            return status(UNKNOWN_INSTANCE, "Unknown mobileAppInstanceId");
        }
        switch (action) {
            case "register":
                if (!registration.code.equals(request.optString("token"))) {
                    return status(WRONG_TOKEN, "Wrong confirmation code");
                }
                registration.registered = true;
                // The device id is the instance id, the base64 form the SDK keeps.
                return status(OK, "OK").put("deviceId", instanceId);
            case "lastOperationResult":
                registration.lastOperations.put(new JSONObject()
                        .put("correlationId", request.opt("correlationId"))
                        .put("status", request.getJSONObject("status")));
                return status(OK, "OK");
            default:
                break;
        }
        if (!registration.registered) {
            return status(NOT_REGISTERED, "Registration not confirmed");
        }
        switch (action) {
            case "unregister":
                registrations.remove(instanceId);
                return status(OK, "OK");
            case "updateDeviceInfo":
                for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!"mobileAppInstanceId".equals(key)) {
                        registration.deviceInfo.put(key, request.get(key));
                    }
                }
                return status(OK, "OK");
            case "synchronizeLcMessages":
                JSONArray messages = request.optJSONArray("lcMessages");
                for (int i = 0; messages != null && i < messages.length(); i++) {
                    registration.lcMessages.put(messages.get(i));
                }
                return status(OK, "OK");
            default:
                return synchronizeNeonFiles(registration, request);
        }
    }

    private JSONObject initiateRegistration(JSONObject request) throws JSONException {
        String phone = request.optString("publicRegistrationId", "");
        if (phone.isEmpty() || !request.has("mobileAppId") || !request.has("sdkVersion")) {
            return status(INVALID_REQUEST, "publicRegistrationId, mobileAppId and sdkVersion are required");
        }
        byte[] id = new byte[8];
        random.nextBytes(id);
        String instanceId = Base64.getEncoder().encodeToString(id);

        Registration registration = new Registration();
        registration.phone = phone;
        registration.code = String.format(Locale.ENGLISH, "%06d", random.nextInt(1_000_000));
        for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
            String key = keys.next();
            registration.deviceInfo.put(key, request.get(key));
        }
        registrations.put(instanceId, registration);
        smsCodes.put(phone, registration.code);
        System.out.println("SMS code for " + phone + ": " + registration.code);

        return status(OK, "OK").put("mobileAppInstanceId", instanceId);
    }

    /**
     * Deploys the files the data file assigns to the registration's phone number, a few per
     * round: "done" is the delay before the next round, 0 after the last one. A sync starts over
     * with every file when forced or when the client's metadata version differs; otherwise there
     * is nothing to send.
     */
    private JSONObject synchronizeNeonFiles(Registration registration, JSONObject request) throws JSONException {
        JSONObject assigned = data.getJSONObject("registrations").optJSONObject(registration.phone);
        long metadataVersion = assigned == null ? 1 : assigned.getLong("metadataVersion");
        boolean force = request.optBoolean("forceSync");

        if (registration.pending == null || force) {
            registration.pending = new ArrayDeque<>();
            if (assigned != null && (force || request.getLong("metadataVersion") != metadataVersion)) {
                JSONArray files = assigned.getJSONArray("files");
                for (int i = 0; i < files.length(); i++) {
                    registration.pending.add(files.getJSONObject(i));
                }
            }
        }

        JSONArray files = new JSONArray();
        JSONArray operations = new JSONArray();
        int perRound = data.optInt("filesPerRound", 1);
        while (files.length() < perRound && !registration.pending.isEmpty()) {
            JSONObject file = new JSONObject(registration.pending.poll().toString());
            JSONArray fileOperations = (JSONArray) file.remove("seOperations");
            for (int i = 0; fileOperations != null && i < fileOperations.length(); i++) {
                operations.put(fileOperations.get(i));
            }
            // Metadata counts as updated the first time this registration is sent it.
            String key = file.optString("fileId", file.optLong("projectId") + "/" + file.optString("fileDefinitionName"));
            file.put("metaUpdate", file.has("meta") && registration.metaSent.add(key + file.get("meta")));
            files.put(file);
        }

        int done = registration.pending.isEmpty() ? 0 : data.optInt("roundDelayMs", 100);
        if (done == 0) {
            registration.pending = null;
        }
        JSONObject response = status(OK, "OK")
                .put("done", done)
                .put("metadataVersion", metadataVersion)
                .put("files", files);
        if (operations.length() > 0) {
            response.put("seOperations", operations);
        }
        return response;
    }
}
