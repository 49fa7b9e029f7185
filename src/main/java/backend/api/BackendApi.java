package backend.api;

import common.RfInterfaces;

import app.files.model.PushKind;

import app.model.NotificationChannel;

import sdk.core.DatabaseHandle;

import app.common.DeviceInfo;

import java.security.cert.Certificate;

/**
 * Every failing call surfaces as a BackendException. Its ErrorInfo goes straight through
 * StatusMapper.fromThrowable, since it is a PluginBaseException.
 */
public interface BackendApi {

    void register() throws BackendException;

    void unregister() throws BackendException;

    void setAppId(String appId) throws BackendException;

    void setPushEnabled(boolean pushEnabled) throws BackendException;

    void setAppSecret(String appSecret) throws BackendException;

    void setPushToken(String token) throws BackendException;

    void initialize(String instanceID) throws BackendException;

    void setAppKey(String appKey) throws BackendException;

    /**
     * The only method here that declares no checked exception.
     */
    void setListener(DatabaseHandle handle);

    void syncSettings(DeviceInfo settings) throws BackendException;

    void submitRequest(long backendRequestId, String clientRequestId, PushKind pushKind, String pushToken, RfInterfaces interfaces, NotificationChannel channelId) throws BackendException;

    void setCertificatePinning(boolean enables, Certificate[] certificates) throws BackendException;


}
