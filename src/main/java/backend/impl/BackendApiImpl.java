/*
 * Implements BackendApi by forwarding each call to a BackendClient, taking instance ids and device
 * details from the DatabaseHandle given through setListener. initialize builds the client with
 * callbacks bound to the handle held at that moment, so setListener has to come before it. The
 * URL, key, secret and pinning setters each store their value and retry the client configuration,
 * which takes effect once all three strings are set. Core failures are rethrown as
 * BackendException carrying the original error and its cause.
 */
package backend.impl;

import callbacks.ConfirmationCallback;
import callbacks.EventCallback;
import callbacks.LastOperationCallback;
import callbacks.LcCallback;
import callbacks.NeonCallback;
import callbacks.NeonStore;
import callbacks.StatusCallback;
import callbacks.UpdateCallback;
import callbacks.FileStore;
import callbacks.BackendHandler;
import callbacks.Callback;

import app.backend2.BackendClient;
import app.model.NotificationChannel;
import app.model.Platform;
import app.model.PushProvider;

import backend.api.BackendApi;
import backend.api.BackendException;

import common.ErrorInfo;
import common.RfInterfaces;

import app.files.model.OsType;
import app.files.model.PushKind;

import app.common.DeviceInfo;

import app.backend.BackendInitException;

import sdk.core.DatabaseHandle;
import sdk.core.ErrorCode;
import sdk.core.ErrorFactory;
import sdk.core.SdkCoreException;

import java.security.cert.Certificate;

public class BackendApiImpl implements BackendApi {

    private BackendClient backendClient;

    /**
     * Source of instance ids and device info snapshots; initialize also hands it to each callback.
     */
    private DatabaseHandle listener;

    private String serverUrl = null;
    private String appKey = null;
    private String appSecret = null;

    private String sdkVersion;
    /**
     * Set by applyConfig: true after the client accepted the settings, false while any of the
     * three strings is null.
     */
    private boolean configured = false;

    /**
     * Pinning starts enabled with no certificates until setCertificatePinning replaces both.
     */
    private boolean pinningEnabled = true;
    private Certificate[] pinned = new Certificate[0];


    /**
     * Null, and any OS type other than Android or iOS, map to Platform.NONE.
     */
    private Platform toPlatform(OsType p){
        Platform result;

        if(p == null) return  Platform.NONE;

        switch (p) {
            case ANDROID:
                result = Platform.ANDROID;
                break;
            case IOS:
                result = Platform.IOS;
                break;
            default:
                result = Platform.NONE;
        }

        return result;
    }

    /**
     * Only the FCM kind has a provider; null and every other kind become PushProvider.NONE.
     */
    private PushProvider toPushProvider(PushKind k){
        PushProvider result;

        if(k == null) return PushProvider.NONE;

        switch (k) {
            case FCM:
                result = PushProvider.FCM;
                break;
            default:
                result = PushProvider.NONE;
        }

        return result;
    }

    // The backend client is only configured once server URL, key and secret are all known
    private void applyConfig() throws BackendException {

        // Relies on initialize having created backendClient and stored the SDK version. Because
        // each setter repeats the whole call, URL, key and secret can arrive in any order.
        if(serverUrl != null && appKey != null && appSecret != null){

            // Each successful call sets up the client again with all stored values, so every later
            // setter reapplies the whole configuration.
            try {
                backendClient.initialize(serverUrl, appKey, appSecret, pinningEnabled, pinned, sdkVersion);
            } catch (BackendInitException e){
                // The init error is rewrapped without its cause, and configured keeps its earlier
                // value because the assignment below is skipped.
                throw new BackendException(e.getError());
            }

            configured = true;
        } else {
            // A null value leaves the client as last configured; only the flag records that the
            // settings are incomplete.
            configured = false;
        }
    }

    public void syncLcMessages() throws BackendException {

        try {
            // Messages are synced for the registered instance id, read from the handle at call
            // time.
            String instanceId = listener.getInstanceId();
            backendClient.syncLcMessages(instanceId);

        } catch (SdkCoreException e) {
            // Core errors keep their ErrorInfo and are chained as the cause, so StatusMapper sees
            // the core error type.
            throw new BackendException(e.getError(), e);
        }
    }

    public void unregister() throws BackendException {
        try {
            String instanceId = listener.getInstanceId();
            backendClient.unregisterInstance(instanceId);
        } catch (SdkCoreException e) {
            throw new BackendException(e.getError(), e);
        }
    }

    @Override
    public void setServerUrl(String serverUrl) throws BackendException {
        this.serverUrl = serverUrl;
        applyConfig();
    }

    @Override
    public void syncNeonFiles(boolean forceSync) throws BackendException {
        try {
            String instanceId = listener.getInstanceId();
            backendClient.syncNeonFiles(instanceId, forceSync);
        } catch (SdkCoreException e) {
            throw new BackendException(e.getError(), e);
        }
    }

    @Override
    public void setAppSecret(String appSecret) throws BackendException {
        this.appSecret = appSecret;
        applyConfig();
    }

    @Override
    public void register(String token) throws BackendException {

        try {
            // Registration completes the pending instance, not the registered one used by the sync
            // and unregister calls.
            String pendingInstanceId = listener.getPendingInstanceId();
            backendClient.registerInstance(pendingInstanceId, token);
        } catch (SdkCoreException e) {
            throw new BackendException(e.getError(), e);
        }
    }

    @Override
    public void initialize(String sdkVersion) throws BackendException {

        try {
            // Every callback is bound to the listener held now; a later setListener does not reach
            // them until initialize runs again.
            UpdateCallback up = new UpdateCallback(listener);
            EventCallback ec = new EventCallback(listener);
            StatusCallback sc = new StatusCallback(listener);
            NeonCallback nc = new NeonCallback(listener);
            FileStore fs = new FileStore(listener);
            LcCallback lcc = new LcCallback(listener);
            NeonStore ns = new NeonStore(listener);
            BackendHandler bh = new BackendHandler(listener);
            Callback cb = new Callback(listener);
            LastOperationCallback lcb = new LastOperationCallback(listener);
            ConfirmationCallback cfc = new ConfirmationCallback(listener);

            // A new client replaces any earlier one without configuration. URL, key, secret or
            // pinning must be set again afterwards, since this method does not apply them.
            backendClient = new BackendClient(cb, nc, lcc, cfc, up, lcb, sc, ec, fs, ns, bh);

            // Stored only after the client is built, so a failure leaves the earlier client and
            // version in place.
            this.sdkVersion = sdkVersion;

        } catch (Exception ex){

            // Any failure during construction is reported as a core GENERAL_ERROR with this
            // message; ex goes only to ErrorFactory, and the BackendException itself gets no
            // cause.
            ErrorInfo err = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while init backend", ex);

            throw new BackendException(err);
        }
    }

    @Override
    public void setAppKey(String appKey) throws BackendException {
        this.appKey = appKey;
        applyConfig();
    }

    @Override
    public void setListener(DatabaseHandle handle) {
        listener = handle;
    }

    @Override
    public void updateDeviceInfo(DeviceInfo settings) throws BackendException {

        try {
            String instanceId = listener.getInstanceId();

            // Invalid settings are skipped silently: no update starts and no exception is thrown.
            if(settings.isValid()){
                PushProvider pp = toPushProvider(settings.getPushKind());
                Platform p = toPlatform(settings.getOsType());

                // Only the push kind and OS type are converted; the other settings are forwarded
                // as given.
                backendClient.startDeviceInfoUpdate(instanceId, settings.getSupportedInterfaces(), settings.getPushToken(), pp, settings.getSdkVersion(),
                        settings.getOsVersion(), settings.getManufacturer(), settings.getModel(), p, settings.getSecurityCategory());
            }


        } catch (SdkCoreException e) {
            throw new BackendException(e.getError(), e);
        }
    }

    @Override
    public void initiateRegistration(long mobileAppId, String pushId, PushKind pushKind, String publicRegistrationId, RfInterfaces interfaces, NotificationChannel confirmationMethod) throws BackendException {

        try {
            // Device details come from the handle's snapshot, while the push data, interfaces and
            // confirmation method come from the arguments.
            DeviceInfo settings = listener.getDeviceInfoSnapshot();

            PushProvider pp = toPushProvider(pushKind);
            Platform p = toPlatform(settings.getOsType());

            backendClient.startRegistration(mobileAppId, pushId, pp, publicRegistrationId, interfaces, confirmationMethod,
                    settings.getSdkVersion(), p, settings.getOsVersion(), settings.getManufacturer(), settings.getModel(), settings.getSecurityCategory());
        } catch (SdkCoreException e) {
            throw new BackendException(e.getError(), e);
        }
    }
    @Override
    public void setCertificatePinning(boolean pinningEnabled, Certificate[] certificates) throws BackendException {
        this.pinningEnabled = pinningEnabled;
        // The array is copied, so later edits by the caller do not change what the next
        // applyConfig passes; the certificates themselves are shared.
        pinned = certificates.clone();

        applyConfig();
    }
}
