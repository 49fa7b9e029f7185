/*
 * Declares the backend operations the SDK relies on: setting the server URL, key, secret and
 * certificate pinning, registering and unregistering the device, updating device info, and syncing
 * messages and files. Every method except setListener reports failure through BackendException.
 */
package backend.api;

import common.RfInterfaces;

import app.files.model.PushKind;

import app.model.NotificationChannel;

import sdk.core.DatabaseHandle;

import app.common.DeviceInfo;

import java.security.cert.Certificate;

public interface BackendApi {

    void syncLcMessages() throws BackendException;

    void unregister() throws BackendException;

    void setServerUrl(String serverUrl) throws BackendException;

    void syncNeonFiles(boolean forceSync) throws BackendException;

    void setAppSecret(String appSecret) throws BackendException;

    void register(String token) throws BackendException;

    void initialize(String sdkVersion) throws BackendException;

    void setAppKey(String appKey) throws BackendException;

    /**
     * In BackendApiImpl this handle supplies instance ids and device info, and it is passed to
     * every callback.
     */
    void setListener(DatabaseHandle handle);

    void updateDeviceInfo(DeviceInfo settings) throws BackendException;

    void initiateRegistration(long mobileAppId, String pushId, PushKind pushKind, String publicRegistrationId, RfInterfaces interfaces, NotificationChannel confirmationMethod) throws BackendException;

    void setCertificatePinning(boolean enabled, Certificate[] certificates) throws BackendException;


}
