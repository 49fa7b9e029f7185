package app.backend.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.backend2.BackendClient;
import app.callback.CompletionHandler;
import app.http.ApiUtils;
import app.http.CallResult;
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
 * Success is an onError call with an empty ErrorInfo. Failures carry the error info.
 */
public class UpdateRegistrationHandler extends AbstractResponseHandler
        implements ResponseListener {

    private final CompletionHandler listener;
    private String instanceId;

    /**
     * Creates a new instance.
     *
     * @param client backend client to use for error reporting
     * @param listener listener to use for notifying the caller
     */
    public UpdateRegistrationHandler(@NonNull BackendClient client,
                                     @Nullable CompletionHandler listener) {
        super(client);
        this.listener = listener;
    }

    @Override
    public void handleResponse(@NonNull CallResult call) {
        try {
            ErrorInfo result = new ErrorInfo();

            // The body is unused. Only the status check matters.
            parseResponse(call);

            // If onError throws, it is called again with a CORE_ERROR, which is also reported.
            try {
                if (this.listener != null) {
                    this.listener.onError(result);
                }
            } catch (Exception e) {
                result = ApiUtils.toErrorResult(ErrorType.CORE_ERROR, e);
                throw new ReaderException(result);
            }
        } catch (ReaderException e) {
            if (e.getError().getType() == ErrorType.CORE_ERROR) {
                reportError(instanceId, call.getCorrelationId(), e);
            }

            if (this.listener != null) this.listener.onError(e.getError());
        }

    }

    /**
     * Builds a JSON-based update request to the backend.
     *
     * @param instanceId application instance ID
     * @param supportedRfInterfaces RF interfaces supported by the source device
     * @param pushId push ID
     * @param pushType which push type to use
     * @param sdkVersion version number of the SDK on the target
     * @param osVersion version number of the operating system
     * @param vendorName name of the smartphone vendor
     * @param modelName model name
     * @param platform platform or operating system of the target
     * @param securityCategory security category for the target
     * @return JSON object with the registration request data
     * @throws ReaderException in case of JSON errors
     */
    public JSONObject buildUpdateRequest(@NonNull String instanceId,
                                         RfInterfaces supportedRfInterfaces, String pushId,
                                         PushProvider pushType, @NonNull String sdkVersion,
                                         @NonNull String osVersion, String vendorName,
                                         String modelName, Platform platform,
                                         SecurityCategory securityCategory)
            throws ReaderException {
        // Stored so that error reports from handleResponse carry the instance ID.
        this.instanceId = instanceId;

        JSONObject request = new JSONObject();

        // Unlike the registration request, every optional field here is null-checked.
        // supportedRfInterfaces is skipped when null, pushType and platform when null or NONE, and
        // securityCategory when null or UNKNOWN.
        try {
            request.put("mobileAppInstanceId", this.instanceId);
            if (supportedRfInterfaces != null) {
                request.put("supportedRfInterfaces",
                        RfInterfaces.toJson(supportedRfInterfaces));
            }
            // Always put. A null pushId, vendorName or modelName removes the key in org.json
            // rather than sending JSON null.
            request.put("pushId", pushId);
            if (pushType != null && pushType != PushProvider.NONE) {
                request.put("pushType", pushType.getLabel());
            }
            request.put("sdkVersion", sdkVersion);
            request.put("osVersion", osVersion);
            request.put("phoneVendor", vendorName);
            request.put("phoneModel", modelName);
            if (platform != null && platform != Platform.NONE) {
                request.put("osType", platform.getLabel());
            }
            if (securityCategory != null && securityCategory != SecurityCategory.UNKNOWN) {
                request.put("securityCategory", securityCategory.getValue());
            }
        } catch (JSONException e) {
            // JSON build failures surface as a general ReaderException.
            throw ApiUtils.generalError(e);
        }

        return request;
    }
}
