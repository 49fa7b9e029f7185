package app.backend.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.backend2.BackendClient;
import app.callback.ProgressListener;
import app.http.ApiUtils;
import app.http.CallResult;
import app.model.NotificationChannel;
import app.model.Platform;
import app.model.PushProvider;
import response.ResponseListener;
import reader.ReaderException;

import common.ErrorInfo;
import common.ErrorInfo.ErrorType;
import common.RfInterfaces;
import common.SecurityCategory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the instance ID assigned by the backend and passes it to onRegistrationInitiated with an empty
 * ErrorInfo. Failures go to onInitiateRegistrationFailed with true.
 */
public class InstanceIdHandler
        extends AbstractResponseHandler
        implements ResponseListener {

    private final ProgressListener listener;
    /**
     * Set only from a successful response. Until then, error reports carry a null instance ID.
     */
    private String instanceId;

    /**
     * Creates a new instance.
     *
     * @param client backend client to use for error reporting
     * @param listener listener to use for notifying the caller
     */
    public InstanceIdHandler(@NonNull BackendClient client,
                             @Nullable ProgressListener listener) {
        super(client);
        this.listener = listener;
    }

    @Override
    public void handleResponse(@NonNull CallResult call) {
        try {
            JSONObject response = parseResponse(call);

            // An exception from onRegistrationInitiated also lands in this catch as CORE_ERROR. At that point
            // instanceId is already stored, so the report carries it.
            try {
                instanceId = response.getString("mobileAppInstanceId");

                if (listener != null) {
                    listener.onRegistrationInitiated(new ErrorInfo(), instanceId);
                }
            } catch (Exception e) {
                ErrorInfo errorInfo = ApiUtils.toErrorResult(ErrorType.CORE_ERROR, e);
                throw new ReaderException(errorInfo);
            }
        } catch (ReaderException e) {
            // Only CORE_ERROR is reported to the backend. Other types, such as those built by
            // parseResponse, go only to the listener.
            if (e.getError().getType() == ErrorType.CORE_ERROR) {
                reportError(instanceId, call.getCorrelationId(), e);
            }

            if (listener != null) listener.onInitiateRegistrationFailed(e.getError(), true);
        }
    }

    /**
     * Builds a JSON-based request to register the app on backend.
     *
     * @param appId application ID
     * @param pushId push ID
     * @param pushType how to receive push notifications
     * @param publicRegistrationId registration ID for the receiving device
     * @param supportedRfInterfaces supported RF interfaces
     * @param confirmationMethod how to confirm registration
     * @param sdkVersion version number of the SDK on the target
     * @param platform platform or operating system of the target
     * @param osVersion version number of the operating system
     * @param vendorName name of the smartphone vendor
     * @param modelName model name
     * @param securityCategory security category for the target
     * @return JSON object with the registration request data
     * @throws JSONException in case of JSON errors
     */
    public JSONObject buildRegistrationRequest(long appId, @Nullable String pushId,
                                               PushProvider pushType,
                                               @NonNull String publicRegistrationId,
                                               RfInterfaces supportedRfInterfaces,
                                               NotificationChannel confirmationMethod,
                                               @NonNull String sdkVersion,
                                               @NonNull Platform platform, @NonNull String osVersion,
                                               String vendorName, String modelName,
                                               SecurityCategory securityCategory)
            throws JSONException {
        // pushId is omitted when null, and pushType when NONE. pushType, platform and
        // securityCategory are dereferenced without a null check, so they must not be null.
        // org.json removes a key whose value is null, so a null vendorName or modelName sends no
        // key.
        final JSONObject request = new JSONObject();

        request.put("mobileAppId", appId);
        if (pushId != null) request.put("pushId", pushId);
        if (pushType != PushProvider.NONE) {
            request.put("pushType", pushType.getLabel());
        }
        request.put("publicRegistrationId", publicRegistrationId);
        request.put("supportedRfInterfaces", RfInterfaces.toJson(supportedRfInterfaces));
        request.put("confirmationMethod", confirmationMethod);
        request.put("sdkVersion", sdkVersion);
        request.put("osType", platform.getLabel());
        request.put("osVersion", osVersion);
        request.put("phoneVendor", vendorName);
        request.put("phoneModel", modelName);
        request.put("securityCategory", securityCategory.getValue());

        return request;
    }
}
