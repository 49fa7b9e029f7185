/*
 * Declares the operations a client app calls on the SDK: starting it with an app id, credentials
 * and a server URL, registering or unregistering, checking and toggling RF interfaces and files,
 * and attaching or detaching callbacks for sessions, transactions, files, secure elements and RF
 * interfaces. Some methods declare the checked SdkException and others do not, so callers must
 * check each signature.
 */
package api;

import java.util.List;

import app.neon.callbacks.FileCallback;
import app.neon.callbacks.RfInterfaceCallback;
import app.neon.callbacks.SecureElementCallback;
import app.neon.callbacks.SessionCallback;
import app.neon.callbacks.TransactionCallback;
import error.SdkException;
import app.neon.model.AdvertisingConfig;
import app.neon.model.Channel;
import app.neon.model.NeonFileInfo;
import app.neon.model.PushType;
import app.neon.model.TransportType;

public interface MobileSdk {
    boolean isRegistered() throws SdkException;

    void unregister();

    String getVersion();

    void synchronize();

    void setEnabled(boolean enabled) throws SdkException;

    void connectReader(AdvertisingConfig advertisingConfig, int timeoutMs);

    /**
     * Returns a raw List, so the element type is not checked at compile time and callers must cast
     * each element.
     */
    List getNeonFiles() throws SdkException;

    /**
     * Declares SdkException, unlike connectReader and register, so configuration failures
     * here must be handled.
     */
    void setRfInterfaceActive(TransportType transportType, boolean active) throws SdkException;

    void register(String smsCode);

    void initiateRegistration(String registrationId, Channel channel, String pushToken, PushType pushType);

    void addSecureElementCallback(SecureElementCallback callback);

    boolean isRfInterfaceSupported(TransportType transportType) throws SdkException;

    boolean isRfInterfaceActive(TransportType transportType)
            throws SdkException;

    void addRfInterfaceCallback(RfInterfaceCallback callback)
            throws SdkException;

    void addTransactionCallback(TransactionCallback callback);

    /**
     * The credentials and server URL are plain strings, and failures surface as SdkException.
     */
    void start(long mobileAppId, String username, String password, String serverUrl)
            throws SdkException;

    boolean isStarted() throws SdkException;

    void addFileCallback(FileCallback callback);

    /**
     * Removing transaction, file or secure element callbacks declares SdkException, but removing
     * session or RF interface callbacks does not.
     */
    void removeTransactionCallback(TransactionCallback transactionCallback)
            throws SdkException;

    boolean isRfInterfaceHardwareEnabled(TransportType transportType) throws SdkException;

    void removeFileCallback(FileCallback callback) throws SdkException;

    void removeRfInterfaceCallback(RfInterfaceCallback callback);

    void addSessionCallback(SessionCallback callback) throws SdkException;

    void setNeonFileActive(NeonFileInfo fileInfo, boolean active) throws SdkException;

    void removeSessionCallback(SessionCallback callback);

    void removeSecureElementCallback(SecureElementCallback callback) throws SdkException;
}
