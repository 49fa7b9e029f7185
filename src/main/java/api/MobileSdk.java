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

/**
 * Entry point returned by MobileSdkFactory.create. Methods that declare SdkException report
 * failure through it with a ResultStatus; the others declare no checked failure.
 */
public interface MobileSdk {
    boolean isConnected() throws SdkException;

    void disconnect();

    String getVersion();

    void reset();

    void setEnabled(boolean enabled) throws SdkException;

    void setOption(AdvertisingConfig advertisingConfig, int value);

    /**
     * Returns a raw List, so this signature fixes no element type and callers must cast each
     * element.
     */
    List listCards() throws SdkException;

    /**
     * Declares SdkException, unlike setOption and selectApplication, so configuration failures
     * here must be handled.
     */
    void configure(TransportType transportType, boolean enabled) throws SdkException;

    void selectApplication(String applicationId);

    void startSession(String applicationId, Channel channel, String urn, PushType pushType);

    void addCardCallback(SecureElementCallback callback);

    boolean isAllowed(TransportType transportType) throws SdkException;

    boolean canHandle(TransportType transportType)
            throws SdkException;

    void register(RfInterfaceCallback callback)
            throws SdkException;

    void setCallback(TransactionCallback callback);

    void logEvent(long millis, String action, String message, String data)
            throws SdkException;

    boolean isOpen() throws SdkException;

    void addTransactionCallback(FileCallback callback);

    void removeCallback(TransactionCallback transactionCallback)
            throws SdkException;

    boolean isSupported(TransportType transportType) throws SdkException;

    void perform(FileCallback callback) throws SdkException;

    void setListener(RfInterfaceCallback callback);

    void sendCommand(SessionCallback callback) throws SdkException;

    void sendCommandAsync(NeonFileInfo fileInfo, boolean enabled) throws SdkException;

    void queueCommand(SessionCallback callback);

    void process(SecureElementCallback callback) throws SdkException;
}
