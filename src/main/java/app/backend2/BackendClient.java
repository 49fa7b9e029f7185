/*
 * Client for a remote back end that wraps each call in one pattern: check that initialize has
 * succeeded, validate the arguments, let a per-endpoint handler build the JSON payload, then post
 * it through the HttpConnector to a named endpoint, with that same handler passed to postJson as
 * the third argument. initialize must run first, because it creates the connector and every
 * handler, and until it succeeds each operation fails with a "not initialized" error. The public
 * operations do not throw: any exception is converted to an ErrorInfo of type BACKEND_ERROR and
 * given to the listener tied to that operation. The registration listener is shared by three
 * handlers, and the confirmation listener by two.
 */
package app.backend2;

import android.os.Handler;
import android.os.HandlerThread;

import java.security.cert.Certificate;

import org.json.JSONObject;

import app.backend.callback.DeepLinkHandler;
import app.backend.callback.DeregisterHandler;
import app.backend.callback.FileSyncHandler;
import app.backend.callback.GenericAckHandler;
import app.backend.callback.InstanceIdHandler;
import app.backend.callback.LifecycleMessagesHandler;
import app.backend.callback.NotifyHandler;
import app.backend.callback.RegistrationHandler;
import app.backend.callback.StatusReportHandler;
import app.backend.callback.TokenHandler;
import app.backend.callback.UpdateRegistrationHandler;

import app.http.ApiUtils;
import app.http.HttpConnector;

import app.model.NotificationChannel;
import app.model.Platform;
import app.model.PushProvider;
import app.model.ResultCode;

import app.callback.ActionCallback;
import app.callback.CompletionHandler;
import app.callback.ErrorCallback;
import app.callback.ErrorHandler;
import app.callback.ExceptionHandler;
import app.callback.FailureCallback;
import app.callback.MessageHandler;
import app.callback.ProgressListener;

import store.FileRepository;
import store.FileStore;
import store.LcMessageStore;

import common.ErrorInfo;
import common.ParseException;
import common.RfInterfaces;
import common.SecurityCategory;

import app.backend.BackendInitException;
import reader.ReaderException;

public final class BackendClient {

    /**
     * Bound to a thread that the constructor starts and that is only handed to the HttpConnector,
     * so each client owns that thread from construction on, whether or not initialize ever
     * succeeds.
     */
    private final Handler handler;
    private final ProgressListener callback;
    private final ExceptionHandler neonCallback;
    private final ErrorHandler lcCallback;
    private final FailureCallback confirmationCallback;
    private final CompletionHandler updateCallback;
    private final ErrorCallback lastOperationCallback;
    private final MessageHandler statusCallback;
    private final ActionCallback eventCallback;
    private final FileStore fileStore;
    private final FileRepository neonStore;
    private final LcMessageStore lcMessageStore;

    /**
     * Stays null until initialize succeeds and serves as the initialized flag for
     * checkInitialized; a failed sdkVersion or URL check assigns nothing, so the previous
     * connector and handlers are kept.
     */
    private HttpConnector httpClient;

    /**
     * One request handler per endpoint, all replaced on each successful initialize; each builds
     * the payload for its call and is passed to postJson with it.
     */
    private InstanceIdHandler registrationRequest;
    private TokenHandler registerRequest;
    private DeregisterHandler unregisterRequest;
    private FileSyncHandler neonSyncRequest;
    private LifecycleMessagesHandler lcMessagesRequest;
    private UpdateRegistrationHandler deviceInfoRequest;
    private NotifyHandler pushConfirmationRequest;
    private GenericAckHandler confirmationStatusRequest;
    private StatusReportHandler lastOperationRequest;
    private DeepLinkHandler statusRequest;
    private RegistrationHandler eventRequest;

    /**
     * No argument is checked here; listeners and stores are only kept until initialize hands them
     * to the handlers it creates.
     */
    public BackendClient(ProgressListener callback, ExceptionHandler neonCallback, ErrorHandler lcCallback, FailureCallback confirmationCallback, CompletionHandler updateCallback, ErrorCallback lastOperationCallback, MessageHandler statusCallback, ActionCallback eventCallback, FileStore fileStore, FileRepository neonStore, LcMessageStore lcMessageStore) {
        HandlerThread handlerThread = new HandlerThread("NovaMobileSdkBackendHandlerThread");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
        this.callback = callback;
        this.neonCallback = neonCallback;
        this.lcCallback = lcCallback;
        this.confirmationCallback = confirmationCallback;
        this.updateCallback = updateCallback;
        this.lastOperationCallback = lastOperationCallback;
        this.statusCallback = statusCallback;
        this.eventCallback = eventCallback;
        this.fileStore = fileStore;
        this.neonStore = neonStore;
        this.lcMessageStore = lcMessageStore;
        this.httpClient = null;
    }

    // Only https URLs are accepted; the result always ends with a slash.
    String normalizeServerUrl(String url) throws ReaderException {
        // The first check catches null before trim is called; the second catches whitespace-only
        // input such as "   ", which requireNonEmpty alone lets through.
        requireNonEmpty(url, "novaServerUrl");
        String trimmed = url.trim();
        requireNonEmpty(trimmed, "novaServerUrl");
        if (!trimmed.startsWith("https://")) {
            throw ApiUtils.backendError(ResultCode.INVALID_BACKEND_PARAMETERS, "only https URLs are allowed");
        }
        return trimmed.endsWith("/") ? trimmed : trimmed + "/";
    }

    void checkInitialized() throws ReaderException {
        // Reported as GENERAL_ERROR, unlike the parameter checks, which use
        // INVALID_BACKEND_PARAMETERS.
        if (httpClient == null) {
            throw ApiUtils.backendError(ResultCode.GENERAL_ERROR, "not initialized");
        }
        if (httpClient.getBaseUrl() == null || "/sdk".equals(httpClient.getBaseUrl())) {
            throw ApiUtils.backendError(ResultCode.INVALID_BACKEND_PARAMETERS, "back-end URL must not be empty or null");
        }
    }

    /**
     * Parameters are validated before the payload is built, and callback.start() runs before the
     * request is posted, so a failure in start sends nothing.
     */
    public void startRegistration(long mobileAppId, String pushId, PushProvider pushProvider, String publicRegistrationId, RfInterfaces supportedRfInterfaces, NotificationChannel confirmationMethod, String sdkVersion, Platform osType, String osVersion, String vendorName, String modelName, SecurityCategory securityCategory) {
        try {
            checkInitialized();
            validateRegistrationParams(pushProvider, publicRegistrationId, supportedRfInterfaces, confirmationMethod, sdkVersion, osType, securityCategory);
            JSONObject payload = registrationRequest.buildRegistrationRequest(mobileAppId, pushId, pushProvider, publicRegistrationId, supportedRfInterfaces, confirmationMethod, sdkVersion, osType, osVersion, vendorName, modelName, securityCategory);
            try {
                callback.start();
            } catch (ParseException e) {
                // ParseException is rewrapped so that the catch below turns it into an ErrorInfo
                // like any other failure.
                throw new ReaderException(e.getError());
            }
            httpClient.postJson("initiateRegistration", payload, registrationRequest);
            // Set only after postJson returns without throwing; on any earlier failure busy is not
            // set by this method.
            callback.setBusy(true);
        } catch (Exception ex) {
            // Failures here are never thrown. Validation errors and a missing initialize are also
            // reported through onInitiateRegistrationFailed(errorInfo, false), and the null check covers a listener
            // that was passed as null.
            ErrorInfo errorInfo = ApiUtils.toErrorResult(ErrorInfo.ErrorType.BACKEND_ERROR, ex);
            if (callback != null) {
                callback.onInitiateRegistrationFailed(errorInfo, false);
            }
        }
    }

    /**
     * Each check throws on the first failing parameter, so only one problem is reported per call,
     * in the order of the checks below.
     */
    void validateRegistrationParams(PushProvider pushProvider, String publicRegistrationId, RfInterfaces supportedRfInterfaces, NotificationChannel confirmationMethod, String sdkVersion, Platform osType, SecurityCategory securityCategory) throws ReaderException {
        // pushId, osVersion, vendorName, modelName and mobileAppId are
        // not validated and reach the payload builder as given.
        requireNotNull(pushProvider, "pushType");
        requireNonEmpty(publicRegistrationId, "publicRegistrationId");
        requireNotNull(supportedRfInterfaces, "supportedRfInterfaces");
        requireNotNull(confirmationMethod, "confirmationMethod");
        requireNonEmpty(sdkVersion, "sdkVersion");
        requireNotNull(osType, "osType");
        requireNotNull(securityCategory, "securityCategory");
    }

    /**
     * The message uses the name passed in, e.g. "Invalid parameter: pushType must not be null" for
     * a null pushProvider.
     */
    void requireNotNull(Object obj, String parameter) throws ReaderException {
        if (obj == null) {
            throw ApiUtils.backendError(ResultCode.INVALID_BACKEND_PARAMETERS, "Invalid parameter: " + parameter + " must not be null");
        }
    }

    /**
     * Only the instance id is validated; the other values, null included, go to the payload
     * builder as given, and any failure reaches updateCallback.onError.
     */
    public void startDeviceInfoUpdate(String mobileAppInstanceId, RfInterfaces supportedRfInterfaces, String pushId, PushProvider pushProvider, String sdkVersion, String osVersion, String vendorName, String modelName, Platform osType, SecurityCategory securityCategory) {
        try {
            checkInitialized();
            validateDeviceInfoId(mobileAppInstanceId);
            JSONObject payload = deviceInfoRequest.buildUpdateRequest(mobileAppInstanceId, supportedRfInterfaces, pushId, pushProvider, sdkVersion, osVersion, vendorName, modelName, osType, securityCategory);
            httpClient.postJson("updateDeviceInfo", payload, deviceInfoRequest);
        } catch (Exception ex) {
            ErrorInfo errorInfo = ApiUtils.toErrorResult(ErrorInfo.ErrorType.BACKEND_ERROR, ex);
            updateCallback.onError(errorInfo);
        }
    }

    /**
     * Parameter failures surface as a BackendInitException carrying the same error, so unlike the
     * operations, which report through listeners, this method throws to the caller.
     */
    public void initialize(String serverUrl, String user, String password, boolean pinningEnabled, Certificate[] certificates, String sdkVersion) throws BackendInitException {
        // A null argument becomes "" so that a missing URL fails the non-empty check in
        // normalizeServerUrl with INVALID_BACKEND_PARAMETERS instead of a NullPointerException. An
        // empty user or password is passed on without any check.
        String baseUrl = serverUrl == null ? "" : serverUrl;
        String userName = user == null ? "" : user;
        String userPassword = password == null ? "" : password;
        try {
            requireNonEmpty(sdkVersion, "sdkVersion");
            String apiBaseUrl = normalizeServerUrl(baseUrl) + "v6/sdk";
            // Assigned before the handlers because FileSyncHandler is given this field; built
            // earlier, it would receive the previous connector or null.
            this.httpClient = new HttpConnector(this.handler, apiBaseUrl, userName, userPassword, pinningEnabled, certificates, sdkVersion);
            this.registrationRequest = new InstanceIdHandler(this, callback);
            this.registerRequest = new TokenHandler(this, callback);
            this.unregisterRequest = new DeregisterHandler(this, callback);
            this.neonSyncRequest = new FileSyncHandler(this, neonCallback, fileStore, neonStore, httpClient);
            this.lcMessagesRequest = new LifecycleMessagesHandler(this, lcCallback, lcMessageStore);
            this.deviceInfoRequest = new UpdateRegistrationHandler(this, updateCallback);
            this.pushConfirmationRequest = new NotifyHandler(this, confirmationCallback);
            // NotifyHandler and GenericAckHandler report to the same confirmationCallback.
            this.confirmationStatusRequest = new GenericAckHandler(this, confirmationCallback);
            this.lastOperationRequest = new StatusReportHandler(this, lastOperationCallback);
            this.eventRequest = new RegistrationHandler(this, eventCallback);
            this.statusRequest = new DeepLinkHandler(this, statusCallback);
        } catch (ReaderException e) {
            // Only ReaderException is converted; any other exception from the connector or a
            // handler constructor propagates unchanged.
            throw new BackendInitException(e.getError());
        }
    }

    /**
     * status must be non-null, but an empty JSON object passes.
     */
    void validateOperationResult(String mobileAppInstanceId, String correlationId, JSONObject status) throws ReaderException {
        requireNonEmpty(mobileAppInstanceId, "mobileAppInstanceId");
        requireNonEmpty(correlationId, "correlationId");
        requireNotNull(status, "status");
    }

    void validateNeonSyncId(String mobileAppInstanceId) throws ReaderException {
        requireNonEmpty(mobileAppInstanceId, "mobileAppInstanceId");
    }

    void validateLcMessagesId(String mobileAppInstanceId) throws ReaderException {
        requireNonEmpty(mobileAppInstanceId, "mobileAppInstanceId");
    }

    void validateRegisterParams(String mobileAppInstanceId, String token) throws ReaderException {
        requireNonEmpty(mobileAppInstanceId, "mobileAppInstanceId");
        // Unlike the instance id, the token is only checked for null, so an empty token is
        // accepted.
        requireNotNull(token, "token");
    }

    void validateUnregisterId(String mobileAppInstanceId) throws ReaderException {
        requireNonEmpty(mobileAppInstanceId, "mobileAppInstanceId");
    }

                            void validateDeviceInfoId(String mobileAppInstanceId) throws ReaderException {
                                    requireNonEmpty(mobileAppInstanceId, "mobileAppInstanceId");
                                }
                            
                                void requireNonEmpty(String value, String parameter) throws ReaderException {
                                    // An exact comparison with "", so whitespace-only strings
                                    // pass.
                                    if (value == null || "".equals(value)) {
                                        throw ApiUtils.backendError(ResultCode.INVALID_BACKEND_PARAMETERS, "Invalid parameter: " + parameter + " must not be empty or null");
                                    }
                                }

    /**
     * forceSync goes to the payload builder, and the builder's third argument is always null from
     * here; failures go to neonCallback.onError.
     */
    public void syncNeonFiles(String mobileAppInstanceId, boolean forceSync) {
        try {
            checkInitialized();
            validateNeonSyncId(mobileAppInstanceId);
            JSONObject payload = this.neonSyncRequest.buildSyncRequest(mobileAppInstanceId, forceSync, null);
            this.httpClient.postJson("synchronizeNeonFiles", payload, this.neonSyncRequest);
        } catch (Exception e) {
            ErrorInfo errorInfo = ApiUtils.toErrorResult(ErrorInfo.ErrorType.BACKEND_ERROR, e);
            this.neonCallback.onError(errorInfo);
        }
    }

    /**
     * Same flow as syncNeonFiles but with lcMessagesRequest, which initialize also gave
     * lcMessageStore, and with failures sent to lcCallback.
     */
    public void syncLcMessages(String mobileAppInstanceId) {
        try {
            checkInitialized();
            validateLcMessagesId(mobileAppInstanceId);
            JSONObject payload = this.lcMessagesRequest.buildRequest(mobileAppInstanceId);
            this.httpClient.postJson("synchronizeLcMessages", payload, this.lcMessagesRequest);
        } catch (Exception e) {
            ErrorInfo errorInfo = ApiUtils.toErrorResult(ErrorInfo.ErrorType.BACKEND_ERROR, e);
            this.lcCallback.onError(errorInfo);
        }
    }

    /**
     * Failures go to onError of the listener shared with registration and unregistration.
     */
    public void registerInstance(String mobileAppInstanceId, String token) {
        try {
            checkInitialized();
            validateRegisterParams(mobileAppInstanceId, token);
            JSONObject payload = this.registerRequest.buildTokenRequest(mobileAppInstanceId, token);
            this.httpClient.postJson("register", payload, this.registerRequest);
        } catch (Exception e) {
            ErrorInfo errorInfo = ApiUtils.toErrorResult(ErrorInfo.ErrorType.BACKEND_ERROR, e);
            this.callback.onError(errorInfo);
        }
    }

    /**
     * Uses the same listener as registration, but failures are reported through onUnregistered
     * with the error rather than through onError.
     */
    public void unregisterInstance(String mobileAppInstanceId) {
        try {
            checkInitialized();
            validateUnregisterId(mobileAppInstanceId);
            JSONObject payload = this.unregisterRequest.buildRequest(mobileAppInstanceId);
            this.httpClient.postJson("unregister", payload, this.unregisterRequest);
        } catch (Exception e) {
            ErrorInfo errorInfo = ApiUtils.toErrorResult(ErrorInfo.ErrorType.BACKEND_ERROR, e);
            this.callback.onUnregistered(errorInfo);
        }
    }

    /**
     * status is checked only for null and passed as given to buildStatusRequest together with the
     * correlationId; failures go to lastOperationCallback.onError.
     */
    public void recordOperationResult(String mobileAppInstanceId, String correlationId, JSONObject status) {
        try {
            checkInitialized();
            validateOperationResult(mobileAppInstanceId, correlationId, status);
            JSONObject payload = this.lastOperationRequest.buildStatusRequest(mobileAppInstanceId, correlationId, status);
            this.httpClient.postJson("lastOperationResult", payload, this.lastOperationRequest);
        } catch (Exception e) {
            ErrorInfo errorInfo = ApiUtils.toErrorResult(ErrorInfo.ErrorType.BACKEND_ERROR, e);
            this.lastOperationCallback.onError(errorInfo);
        }
    }
}
