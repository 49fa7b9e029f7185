/*
 * The one interface through which the SDK's parts reach the core. It mixes three kinds of members:
 * queries and commands that declare SdkCoreException; on… event methods that plugins and the
 * backend call; and add/remove pairs for the five callback kinds. Every plugin-facing call names
 * its interface with an InterfaceKind. MobileSdkTest drives the core through this interface to
 * mimic reader and transport events.
 */
package sdk.core;

import android.content.Context;

import app.common.DeviceInfo;
import app.files.model.FileInfo;
import app.files.model.FileInfoHolder;
import app.files.model.FileRequest;
import app.files.model.LcMessage;
import app.files.model.OsType;
import app.files.model.PushKind;
import app.model.AppletId;
import app.model.FileSyncState;
import app.model.NotificationChannel;
import app.model.ProjectFile;
import app.neon.callbacks.FileCallback;
import app.neon.callbacks.RfInterfaceCallback;
import app.neon.callbacks.SecureElementCallback;
import app.neon.callbacks.SessionCallback;
import app.neon.callbacks.TransactionCallback;

import common.ErrorInfo;
import common.RegistrationResult;
import common.ResponseData;
import common.RfInterfaces;
import common.SecurityCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import model.DataBuffer;

import org.json.JSONArray;

import plugin.types.FileType;
import plugin.types.InterfaceKind;
import plugin.types.InterfaceStatus;
import plugin.types.PluginAddressingMode;

/**
 * The SDK core as its parts (backend, plugin, files, interfaces, device infos, message buffer,
 * callback dispatcher and storage set-up) reach it. SdkManager implements it.
 */
public interface DatabaseHandle {
    /**
     * The event and callback-registration methods declare no checked exception, so failures while
     * handling them never reach the caller as an SdkCoreException.
     */
    void abortRegistration(ErrorInfo errorInfo);

    void completeRegistration(ErrorInfo errorInfo, String deviceId) throws SdkCoreException;

    FileRequest getFile(FileInfo info) throws SdkCoreException;

    String getOsVersion() throws SdkCoreException;

    void deactivateInterface(InterfaceKind kind) throws SdkCoreException;

    void activateInterface(InterfaceKind kind) throws SdkCoreException;

    void setFileActive(FileRequest file, boolean activated) throws SdkCoreException;

    void setFileState(FileRequest file) throws SdkCoreException;

    void addTransactionCallback(TransactionCallback callback);

    DeviceInfo getDeviceInfo() throws SdkCoreException;

    void initialize(long timestamp, String appKey, String appSecret, String appId) throws SdkCoreException;

    void onReaderFound(InterfaceKind kind, DataBuffer data);

    boolean isInterfaceEnabled(InterfaceKind kind) throws SdkCoreException;

    int getLcMessageCounter() throws SdkCoreException;

    void onRegistrationCleared(ErrorInfo error);

    SecurityCategory getSecurityCategory();

    void setInterfaceStatus(InterfaceKind kind, InterfaceStatus status);

    void addSecureElementCallback(SecureElementCallback callback);

    void addSessionCallback(SessionCallback callback);

    String getPushToken() throws SdkCoreException;

    /**
     * MobileSdkTest uses this value as the key the backend knows the phone's registration by;
     * after unregister, the backend no longer reports that key as registered.
     */
    String getInstanceId() throws SdkCoreException;

    void onCardTransmitted(FileRequest file, InterfaceKind kind, long fileId, long transactionId);

    JSONArray getPendingLcMessages() throws SdkCoreException;

    long getTimestamp();

    void onRegistrationChanged(ErrorInfo info);

    JSONArray getMarkedLcMessages() throws SdkCoreException;

    void removeFile(FileRequest file) throws SdkCoreException;

    List getFiles() throws SdkCoreException;

    void onCardUpdated(FileInfoHolder holder, FileRequest file, InterfaceKind kind, long fileId, long transactionId);

    void removeTransactionCallback(TransactionCallback callback);

    boolean isRegistered();

    ArrayList getEntries() throws SdkCoreException;

    void onCredentialInfo(ErrorInfo errorInfo);

    void resetFileStates(FileRequest file) throws SdkCoreException;

    String getStoredSdkVersion() throws SdkCoreException;

    void markLcPending() throws SdkCoreException;

    void setContext(Context context);

    void storeFile(FileRequest file) throws SdkCoreException;

    void onTagEvent(String tagId);

    void onCardWritten(FileInfoHolder info, FileRequest file, InterfaceKind kind, long fileId, long transactionId);

    boolean isAnyInterfaceActive();

    void saveLcMessage(LcMessage message) throws SdkCoreException;

    void confirmRegistration(String token);

    String getPendingInstanceId() throws SdkCoreException;

    void setPendingRegistration(ErrorInfo info, String instanceId);

    void onUnrecoverableError(ErrorInfo errorInfo);

    void startRegistration(String id, String pushToken, PushKind kind, NotificationChannel channel);

    int markLcMessages(int maxBytes) throws SdkCoreException;

    /**
     * Takes a reader's response and an int uid, whereas the onReaderConnected… events report a
     * UUID source, a long target and the uid.
     */
    void connectReader(DataBuffer response, int uid) throws SdkCoreException;

    String getManufacturer() throws SdkCoreException;

    RfInterfaces getSupportedInterfaces() throws SdkCoreException;

    /**
     * Returns a boolean, just as activatePluginInterface does; the outcome also arrives later
     * through onInterfaceDeactivated with the same id, mode and kind.
     */
    boolean deactivatePluginInterface(long id, PluginAddressingMode mode, InterfaceKind kind) throws SdkCoreException;

    String getSdkVersion();

    void initializeComponents() throws SdkCoreException;

    FileRequest getFileByName(AppletId id) throws SdkCoreException;

    RfInterfaces loadInterfaces() throws SdkCoreException;

    boolean isInitialized();

    void handleFileUpdate(FileSyncState state) throws SdkCoreException;

    /**
     * In MobileSdkTest, one message stored here (three bytes, BLE_CENTRAL, file 7001/5) shows up
     * as exactly one LC message at the backend after the next synchronize.
     */
    void storeReaderLcMessage(byte[] response, InterfaceKind kind, FileInfo info) throws SdkCoreException;

    void removePendingLcMessages() throws SdkCoreException;

    OsType getOsType() throws SdkCoreException;

    String resolveKey(String key) throws SdkCoreException;

    FileRequest getFileByDefinition(ProjectFile file) throws SdkCoreException;

    void onCardRead(FileRequest file, InterfaceKind kind, long id, long transactionId);

    List getMigrationInfo() throws SdkCoreException;

    String getModel() throws SdkCoreException;

    SecurityCategory getStoredSecurityCategory() throws SdkCoreException;

    void onWalletProvisioned(ErrorInfo errorInfo);

    void removeSessionCallback(SessionCallback callback);

    void handleFailure(ErrorInfo errorInfo);

    void handleError(ErrorInfo errorInfo);

    void setPushEnabled(boolean enabled);

    void onFileChanged(FileRequest file);

    void setCounter(long timestamp) throws SdkCoreException;

    int deleteMarkedLcMessages() throws SdkCoreException;

    List getFileEntries() throws SdkCoreException;

    PushKind getPushKind() throws SdkCoreException;

    void acquireLock() throws SdkCoreException;

    void releaseLock();

    void shutdown();

    void addRfInterfaceCallback(RfInterfaceCallback callback);

    void removeRfInterfaceCallback(RfInterfaceCallback callback);

    void removeSecureElementCallback(SecureElementCallback callback);

    void removeFileCallback(FileCallback callback);

    void addFileCallback(FileCallback callback);

    void reportFailure(ErrorInfo errorInfo);

    void unregister();

    void activateFile(FileRequest file) throws SdkCoreException;

    boolean isInterfaceActivated(InterfaceKind kind) throws SdkCoreException;

    boolean activatePluginInterface(long id, PluginAddressingMode mode, InterfaceKind kind) throws SdkCoreException;

    /**
     * The same event comes in two variants that differ only in the addressing the reader used; the
     * failure case, onReaderConnectFailed, carries an ErrorInfo in place of target and uid.
     */
    void onReaderConnectedByProjectId(UUID source, long target, int uid, InterfaceKind kind);

    void onReaderConnectFailed(ErrorInfo errorInfo, UUID source, InterfaceKind kind);

    void onReaderConnectedByMobileAppId(UUID source, long target, int uid, InterfaceKind kind);

    /**
     * In MobileSdkTest, calling this with BLE_CENTRAL reaches registered listeners as
     * onReaderDisconnected.
     */
    void onPeerLost(UUID source, InterfaceKind kind);

    void onBytesSent(byte[] data, FileType type, InterfaceKind kind);

    void onDataSent(FileType type, InterfaceKind kind);

    void onNeonFileAdded(ErrorInfo info);

    void onNeonFileRemoved(ErrorInfo info);

    void onCardRemoved(FileRequest file);

    void onDataExchanged(ResponseData data, RegistrationResult result);

    void onInterfaceDeactivated(long id, PluginAddressingMode mode, InterfaceKind kind);

    void onInterfaceActivated(long id, PluginAddressingMode mode, InterfaceKind kind);

    void onDataReceived(byte[] response, InterfaceKind interfaceKind);

    /**
     * In MobileSdkTest, calling this with BLE_CENTRAL reaches registered listeners as
     * onDataAvailable.
     */
    void onDataAvailable(InterfaceKind kind);

    void resume();

    void syncDeviceInfos(DeviceInfo deviceInfo) throws SdkCoreException;

    void applyDeviceInfos(ErrorInfo info);

    DeviceInfo getDeviceInfoSnapshot() throws SdkCoreException;

    void resetDeviceInfos();
}
