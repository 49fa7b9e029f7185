/*
 * Acts as the hub of the SDK. It owns the storage layer, the plugin adapter, the backend client
 * and the managers for files, interfaces, device infos, buffered LC messages and listener
 * callbacks, turning each component's checked exception into SdkCoreException. The setup order
 * matters: setContext, then initializeComponents (dispatcher, managers, backend), then initialize
 * (plugin, storage, restored registration state, backend settings). Registration runs across
 * several calls: startRegistration, then setPendingRegistration or abortRegistration, then
 * confirmRegistration and completeRegistration, with the attempt's values held in fields between
 * steps. Synchronisation starts in resume and ends in handleFailure, and device info uploads are
 * throttled by the sendingLc flag.
 */
package sdk.core;

import common.ErrorInfo;
import common.PluginBaseException;
import common.ResponseData;
import common.RegistrationResult;
import app.model.AppletId;
import model.DataBuffer;
import common.RfInterfaces;
import common.SecurityCategory;

import app.files.model.FileRequest;
import app.model.ProjectFile;
import app.files.model.FileInfo;
import app.files.model.PushKind;
import app.files.model.FileInfoHolder;
import app.files.model.OsType;
import app.model.Destination;
import app.model.Source;
import app.files.model.LcMessage;
import app.files.FileManager;
import app.files.FileManagerException;

import app.common.DeviceInfo;
import plugin.types.PluginAddressingMode;
import plugin.types.FileType;
import plugin.types.InterfaceKind;
import plugin.types.InterfaceStatus;

import app.callbacks.CallbackDispatcher;
import app.buffer.MessageBuffer;
import app.buffer.BufferFullException;
import app.backend.BackendService;
import app.backend.BackendError;
import app.interfaces.InterfaceManager;
import app.interfaces.InterfaceException;
import app.deviceinfo.DeviceInfoManager;
import app.deviceinfo.DeviceInfoException;
import app.model.NotificationChannel;
import app.model.FileSyncState;
import app.nfc.ResultCode;
import app.neon.callbacks.RfInterfaceCallback;
import app.neon.callbacks.SecureElementCallback;
import app.neon.callbacks.FileCallback;
import app.neon.callbacks.SessionCallback;
import app.neon.callbacks.TransactionCallback;

import backend.api.BackendApi;
import backend.api.BackendException;
import backend.impl.BackendApiImpl;
import sdk.provisioning.DatabaseInitializer;
import sdk.provisioning.TransportException;
import plugin.adapter.PluginServiceAdapter;

import android.content.Context;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * Manages the registration and communication of the SDK.
 * In detail the SdkManager handles all Plugin, Backend, File, DeviceInfo, Storage, Message and Event Operations.
 *
 * @see InterfaceManager
 * @see CallbackDispatcher
 * @see FileManager
 * @see MessageBuffer
 */

public class SdkManager implements 
                            DatabaseHandle {


    /**
     * Passed to backend.syncNeonFiles by resume. Set when resume consumes fileError, and cleared
     * only by a successful result in handleFailure.
     */
    private boolean sendFailed;
    /**
     * Captured from the plugin by startRegistration and handed to completeRegistration, which
     * nulls it after a successful registration.
     */
    private RfInterfaces supportedInterfaces;
    /**
     * Holds the push token between startRegistration and completeRegistration. It is written to
     * storage only when completeRegistration runs.
     */
    private String pushToken;
    /**
     * Holds the push kind between startRegistration and completeRegistration, like pushToken.
     */
    private PushKind pushKind;

    /**
     * Null until the first initialize call, so every method that reads or writes storage needs
     * initialize to have run.
     */
    private DatabaseInitializer storage;
    /**
     * Plugin adapter created in the first initialize call. It needs a context already given
     * through setContext.
     */
    private BackendService plugin;
    /**
     * Created and given this object as listener in initializeComponents.
     */
    private BackendApi backend;
    private InterfaceManager interfaceManager;
    private FileManager fileStore;
    /**
     * Buffer of LC messages, created in initializeComponents. restoreState reloads its counter.
     */
    private MessageBuffer lcMessages;
    /**
     * Created in initializeComponents. Every notify, add and remove call goes through it, so none
     * of them may run before that.
     */
    private CallbackDispatcher eventNotifier;
    private Context context;
    private DeviceInfoManager deviceInfos;

    /**
     * In-memory copy of the stored registration flag. It is set by restoreState and setRegistered
     * and cleared by cleanUp. storeMobileAppId reads it to decide whether to write.
     */
    private boolean registered;
    
    /**
     * Set only at the end of a fully successful initialize. Until then the one-time part of
     * initialize runs again on the next call.
     */
    private boolean initialized;

    /**
     * True while a sync started by resume is outstanding. It stops resume from starting a second
     * one, and handleFailure clears it.
     */
    private boolean checkRunning;

    /**
     * Current instance id. It is loaded by restoreState, set by storeInstanceId and cleared by
     * cleanUp.
     */
    private String instanceId;
    /**
     * Mirror of the stored counter, loaded by restoreState and updated by setCounter after a
     * successful write.
     */
    private long timestamp;
    /**
     * Set by checkMetaData when a plugin key has no matching file. Only resume clears it, turning
     * it into sendFailed.
     */
    private boolean fileError;
    /**
     * Used as the address when activating interfaces and when LC messages are queued. It comes
     * from storage when registered, or from the initialize timestamp otherwise.
     */
    private long mobileAppId;
    /**
     * Final and only assigned true in the constructor, so configureBackend always turns pinning
     * on.
     */
    private final boolean pinningEnabled;

    /**
     * A single permit, shared by acquireLock and releaseLock to allow one plugin operation at a
     * time.
     */
    private final Semaphore operationLock;
    /**
     * True while a device info update sent by syncDeviceInfos is outstanding. sendDeviceInfos then
     * only stores new data, and applyDeviceInfos clears the flag.
     */
    private boolean sendingLc;
    /**
     * Timestamp from the most recent initialize call. startRegistration and completeRegistration
     * use it as the mobile app id for the new registration.
     */
    private long registrationTime;

    /**
     * Set by setPendingRegistration. It is cleared by abortRegistration or by a successful
     * completeRegistration, and confirmRegistration refuses to proceed without it.
     */
    private boolean registrationPending;

    /**
     * Starts non-null, so before any attempt getPendingInstanceId returns the initial value
     * instead of throwing. Only abortRegistration and a successful completeRegistration set it to
     * null.
     */
    private String pendingInstanceId;

    /**
     * Rebuilds in-memory state from storage. When the stored flag says registered, the order is:
     * ids and settings, then files, then the LC counter and timestamp, then the device id pushed
     * to the plugin. Only after that are the plugin's keys and the active files checked, because
     * checkMetaData and checkFiles look files up in the file manager filled by loadFiles. The
     * unregistered branch only resets fields and leaves storage untouched.
     */
    private void restoreState() throws SdkCoreException {
        boolean wasRegistered = isStoredRegistered();
        if (wasRegistered) {
            registered = true;
            instanceId = getStoredInstanceId();
            loadSettings();
            loadFiles();
            try {
                lcMessages.reloadCount();
            } catch (BufferFullException ex) {
                throw new SdkCoreException(ex.getError(), "Error while setting lc Message counter");
            }
            timestamp = getStoredTimestamp();
            configurePluginFiles();
            checkMetaData();
            checkFiles();
        } else {
            registered = false;
            instanceId = "";
            timestamp = 0;
        }
    }

    /**
     * Leaves every component null. setContext, initializeComponents and initialize must run in
     * that order before other methods are used.
     */
    public SdkManager() {
        pinningEnabled = true;
        interfaceManager = null;
        storage = null;
        lcMessages = null;
        eventNotifier = null;
        fileStore = null;
        backend = null;
        plugin = null;
        pendingInstanceId = "";
        instanceId = "";
        registered = false;
        initialized = false;
        sendFailed = false;
        registrationPending = false;
        checkRunning = false;
        supportedInterfaces = null;
        pushKind = null;
        context = null;
        fileError = false;
        sendingLc = false;
        operationLock = new Semaphore(1);
    }

    /**
     * A storage failure yields an empty array. configureBackend then still enables pinning, but
     * with no stored certificates.
     */
    private Certificate[] getStoredCertificates() {
        Certificate[] certs;
        try {
            certs = storage.getCertificates();
        } catch (TransportException e) {
            // can be ignored here
            certs = new Certificate[0];
        }
        return certs;
    }

    /**
     * Rewrites all registration state for a new registration. cleanUp first wipes files,
     * interfaces, plugin storage and the database, and sets registered to false. That is why
     * storeMobileAppId, which only writes when unregistered, must come before setRegistered(true).
     * If reading the protection level throws, UNKNOWN is stored instead. restoreState then reloads
     * everything just written, and the plugin receives the stored device id once more afterwards.
     */
    private void performRegistration(long timestamp, String instanceId, String pushToken, PushKind pushType, RfInterfaces interfaces, String deviceId) throws SdkCoreException {
        cleanUp();
        resetDeviceInfos();
        storeMobileAppId(timestamp);
        storeInstanceId(instanceId);
        setPushToken(pushToken);
        storePushKind(pushType);
        storeDeviceId(deviceId);
        storeSupportedInterfaces(interfaces);
        setRegistered(true);
        setOsType(OsType.ANDROID);
        SecurityCategory level;
        try {
            level = storage.getProtectionLevel();
        } catch (Exception e) {
            level = SecurityCategory.UNKNOWN;
        }
        setSecurityCategory(level);
        restoreState();
        configurePluginFiles();
    }

    @Override
    public void abortRegistration(ErrorInfo errorInfo) {
        registrationPending = false;
        // Set to null so getPendingInstanceId reports no pending registration afterwards.
        pendingInstanceId = null;
        eventNotifier.notifyRegistrationResult(errorInfo);
    }

    @Override
    public void completeRegistration(ErrorInfo errorInfo, String deviceId) throws SdkCoreException {
        try {
            // Uses the values captured by startRegistration and initialize. The pending instance id
            // becomes the stored instance id. The pending state is cleared only when the whole
            // sequence succeeds. After a failure, registrationPending stays true.
            performRegistration(registrationTime, pendingInstanceId, pushToken, pushKind, supportedInterfaces, deviceId);
            pendingInstanceId = null;
            supportedInterfaces = null;
            registrationPending = false;
        } catch (SdkCoreException e) {
            errorInfo = e.getError();
            throw new SdkCoreException(e.getError(), "Error while finishing registration", e);
        } finally {
            eventNotifier.notifyRegistrationChanged(errorInfo);
        }
    }

    /**
     * The field changes only after the storage write succeeds, so a failed write leaves the
     * in-memory flag as it was.
     */
    public void setRegistered(boolean registered) throws SdkCoreException {
        try {
            storage.setRegistered(registered);
            this.registered = registered;
        } catch (TransportException e) {
            throw new SdkCoreException(e.getError(), "Error while setting stored data", e);
        }
    }

    public void setOsType(OsType osType) throws SdkCoreException {
        try {
            storage.setState(osType);
        } catch (TransportException e) {
            throw new SdkCoreException(e.getError(), "Error while setting OsType to storage", e);
        }
    }

    @Override
    public FileRequest getFile(FileInfo info) throws SdkCoreException {
        try {
            return fileStore.getFileByInfo(info);
        } catch (FileManagerException e) {
            throw new SdkCoreException(e.getError(), "Error while getting file " + info, e);
        }
    }

    @Override
    public String getOsVersion() throws SdkCoreException {
        try {
            return storage.getOsVersion();
        } catch (TransportException e) {
            throw new SdkCoreException(e.getError(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public void deactivateInterface(InterfaceKind kind) throws SdkCoreException {
        try {
            interfaceManager.deactivate(mobileAppId, PluginAddressingMode.MobileAppIdMode, kind);
        } catch (InterfaceException e) {
            throw new SdkCoreException(e.getError(), "Error while deactivating the interface", e);
        }
    }

    @Override
    public void activateInterface(InterfaceKind kind) throws SdkCoreException {
        try {
            interfaceManager.activate(mobileAppId, PluginAddressingMode.MobileAppIdMode, kind);
        } catch (InterfaceException e) {
            throw new SdkCoreException(e.getError(), "Error while activating the interface", e);
        }
    }

    /**
     * Runs the constant SDK version string through ErrorFactory.encodeBase64. configurePlugin
     * hands the result to the plugin.
     */
    public byte[] convertSdkVersionToByteArray() throws SdkCoreException {
        try {
            return ErrorFactory.encodeBase64(getSdkVersion());
        } catch (EncodingException ex) {
            throw new SdkCoreException(ex.getError(), "Error while converting sdk version to base64", ex);
        }
    }

    @Override
    public void setFileActive(FileRequest file, boolean activated) throws SdkCoreException {
        try {
            fileStore.setActive(file, activated);
        } catch (FileManagerException e) {
            throw new SdkCoreException(e.getError(), "Error while deactivate file " + file, e);
        }
    }

    @Override
    public void setFileState(FileRequest file) throws SdkCoreException {
        try {
            plugin.register(file);
        } catch (BackendError e) {
            throw new SdkCoreException(e.getError(), "Error while setting file state " + file, e);
        }
    }

    @Override
    public void addTransactionCallback(TransactionCallback callback) {
        eventNotifier.addStateListener(callback);
    }


    @Override
    public DeviceInfo getDeviceInfo() throws SdkCoreException {
        try {
            return deviceInfos.getDeviceInfo();
        } catch (DeviceInfoException e) {
            throw new SdkCoreException(e.getError(), "Error while retrieving device infos", e);
        }
    }

    /**
     * Called by resume right before each sync starts.
     */
    public void resetCallbacks() {
        eventNotifier.notifyListenersEmpty();
    }

    @Override
    public synchronized void initialize(long timestamp, String appKey, String appSecret, String appId) throws SdkCoreException {
        try {
            if (!initialized) {
                plugin = new PluginServiceAdapter(context);
                // The plugin gets this object as its storage handle before its own initialize
                // runs.
                plugin.setStorage(this);
                plugin.initialize();
                storage = new DatabaseInitializer(context, this);
                storage.initialize();
                SecurityCategory level = storage.getProtectionLevel();
                plugin.update(level);
                configurePlugin();
                // Runs after configurePlugin, so checkMetaData queries a plugin that already has
                // the SDK version.
                restoreState();
            }
            plugin.start();
            configureBackend(appKey, appSecret, appId);
            if (!initialized) {
                storeMobileAppId(timestamp);
                if(isRegistered()) {
                    // Only a restored registration triggers a device info upload at startup.
                    sendDeviceInfosNow();
                }
            }    
            registrationTime = timestamp;
            // Set last, so any failure above makes the next call repeat the one-time setup.
            initialized = true;
        } catch (BackendError|TransportException e) {
            throw new SdkCoreException(e.getError(), "Error while initialize the SDK", e);
        }
    }

    @Override
    public void onReaderFound(InterfaceKind kind, DataBuffer data) {
        // The interface kind is dropped; listeners get only the data.
        eventNotifier.notifyReaderFound(data);
    }
  
    /**
     * Stores the device id string that configurePluginFiles later decodes and sends to the plugin.
     */
    public void storeDeviceId(String deviceId) throws SdkCoreException {
        try {
            storage.setDeviceId(deviceId);
        } catch (TransportException e) {
            throw new SdkCoreException(e.getError(), "Error while store data", e);
        }
    }

    @Override
    public boolean isInterfaceEnabled(InterfaceKind kind) throws SdkCoreException {
        try {
            return interfaceManager.isEnabled(kind);
        } catch (InterfaceException e) {
            throw new SdkCoreException(e.getError(), "Error while check if the interface is enabled", e);
        }
    }

    @Override
    public int getLcMessageCounter() throws SdkCoreException {
        try {
            return storage.countLcMessages();
        } catch (TransportException ex) {
            throw new SdkCoreException(ex.getError(),"Error while retrieve lc message counter");
        }
    }

    /**
     * Fills the file manager from storage. checkMetaData and checkFiles depend on this having run.
     */
    public void loadFiles() throws SdkCoreException {
        try {
            fileStore.loadFromStorage();
        } catch (FileManagerException e) {
            throw new SdkCoreException(e.getError(), "Error while loading files from storage", e);
        }
    }

    @Override
    public void onRegistrationCleared(ErrorInfo error) {

    }

    @Override
    public SecurityCategory getSecurityCategory() {
        // Reads the protection level without wrapping, unlike getStoredSecurityCategory.
        return storage.getProtectionLevel();
    }

    /**
     * Writes the id to the field and to storage. performRegistration uses it to take over the
     * pending id.
     */
    public void storeInstanceId(String id) throws SdkCoreException {
        try {
            this.instanceId = id;
            storage.setInstanceId(id);
        } catch (TransportException e) {
            throw new SdkCoreException(e.getError(), "Error while store data", e);
        }
    }

    @Override
    public void setInterfaceStatus(InterfaceKind kind, InterfaceStatus status) {
        // The manager is updated before listeners hear of the change, so a listener that queries
        // the status sees the new value.
        interfaceManager.setStatus(kind, status);
        eventNotifier.notifyStateChanged(kind, status);

    }

    @Override
    public void addSecureElementCallback(SecureElementCallback callback) {
        // Secure element callbacks are kept in the dispatcher's session listener list.
        eventNotifier.addSessionListener(callback);
    }

    public void loadSettings() throws SdkCoreException {
        try {
            // Only the mobile app id is restored here. restoreState calls it before anything that
            // addresses the plugin by that id.
            mobileAppId = storage.getMobileAppId();
        } catch (TransportException e) {
            throw new SdkCoreException(e.getError(), "Error while loading settings from storage", e);
        }
    }

    @Override
    public void addSessionCallback(SessionCallback callback) {
        // Session callbacks are kept in the dispatcher's connection listener list.
        eventNotifier.addConnectionListener(callback);
    }

    @Override
    public String getPushToken() throws SdkCoreException {
        try {
            return storage.getPushToken();
        } catch (TransportException e) {
            throw new SdkCoreException(e.getError(), "Error while getting push token", e);
        }
    }

    public void setPushToken(String token) throws SdkCoreException {
        try {
            storage.setPushToken(token);
        } catch (TransportException e) {
            throw new SdkCoreException(e.getError(), "Error while setting push token", e);
        }
    }

    @Override
    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public void onCardTransmitted(FileRequest file, InterfaceKind kind, long fileId, long transactionId) {
        eventNotifier.notifyCardTransmitted(file, kind, fileId, transactionId);
    }

    /**
     * Size of the in-memory buffer. onDataAvailable reports it to listeners.
     */
    public int getLcPendingCount() {
        return lcMessages.size();
    }

    @Override
    public JSONArray getPendingLcMessages() throws SdkCoreException {
        try {
            return lcMessages.getMarkedMessages();
        } catch (BufferFullException ex) {
            throw new SdkCoreException(ex.getError(), "Error while fetch pending Lc Messages");
        }
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void onRegistrationChanged(ErrorInfo info) {
        eventNotifier.notifyRegistrationChanged(info);
    }

    @Override
    public JSONArray getMarkedLcMessages() throws SdkCoreException {
        try {
            return storage.getMarkedLcMessages();
        } catch (TransportException ex) {
            throw new SdkCoreException(ex.getError(), "Error while fetch pending LC Message");
        }
    }

    @Override
    public void removeFile(FileRequest file) throws SdkCoreException {
        try {
            storage.removeFile(file);
        } catch (TransportException e) {
            throw new SdkCoreException(e.getError(),"Error while removing file " + file, e);
        }
    }

    @Override
    public List getFiles() throws SdkCoreException {
        try {
            return fileStore.getAll();
        } catch (FileManagerException e) {
            throw new SdkCoreException(e.getError(), "Error while getting files", e);
        }
    }

    @Override
    public void onCardUpdated(FileInfoHolder holder, FileRequest file, InterfaceKind kind, long fileId, long transactionId) {
        eventNotifier.notifyCardUpdated(holder, file, kind, fileId, transactionId);
    }

    @Override
    public void removeTransactionCallback(TransactionCallback callback) {
        eventNotifier.removeStateListener(callback);
    }


    @Override
    public boolean isRegistered() {
        return registered;
    }

    @Override
    public ArrayList getEntries() throws SdkCoreException {
        try {
            return storage.getEntries();
        } catch (TransportException e) {
            throw new SdkCoreException(e.getError(), "Error while loading files from storage", e);
        }
    }

    @Override
    public void onCredentialInfo(ErrorInfo errorInfo) {
        eventNotifier.notifyCredentialInfo(errorInfo);
    }

    @Override
    public void resetFileStates(FileRequest file) throws SdkCoreException {
        try {
            fileStore.resetStates(file);
        } catch (FileManagerException e) {
            throw new SdkCoreException(e.getError(), "Error while resetting file states" + file, e);
        }
    }

    @Override
    public String getStoredSdkVersion() throws SdkCoreException {
        try {
            return storage.getSdkVersion();
        } catch (TransportException e) {
            throw new SdkCoreException(e.getError(), "Error while getting the SDK version from storage", e);
        }
    }

    /**
     * Marks the pending LcMessages.
     *
     * @throws SdkCoreException
     */
    @Override
    public void markLcPending() throws SdkCoreException {
        try {
            // Marks messages in the in-memory buffer. markLcMessages marks them in storage under a
            // byte budget instead.
            lcMessages.markMessages();
        } catch (BufferFullException ex) {
            throw new SdkCoreException(ex.getError(),"Error while mark LC messages pending" );
        }
    }

    @Override
    public synchronized void setContext(Context context) {
        this.context = context;
    }

    /**
     * Looks up each key the plugin lists in the file manager. The first key without a file sets
     * fileError and ends the loop. The method never clears fileError, so one miss stays recorded
     * until resume consumes it. Plugin errors keep their own error, and any other exception
     * becomes a GENERAL_ERROR.
     */
    public void checkMetaData() throws SdkCoreException {
        try {
            ArrayList<AppletId> ids = plugin.listKeys();
            for (AppletId id : ids) {
                try {
                    fileStore.getFileByName(id);
                } catch (FileManagerException e) {
                    fileError = true;
                    break;
                }
            }
        } catch (BackendError e) {
            throw new SdkCoreException(e.getError(), "Error while checking meta data ", e);
        } catch (Exception ex) {
            ErrorInfo error = ErrorFactory.create(ErrorCode.GENERAL_ERROR,"Error", ex);
            throw new SdkCoreException(error,"Error while checking meta data", ex);
        }
    }

    /**
     * Checks the active files against the plugin; files the plugin does not know are invalidated.
     *
     * @throws SdkCoreException
     */
    public void checkFiles() throws SdkCoreException {
        PluginBaseException exception;
        try {
            // Works from the file manager's stored files. Inactive files are skipped.
            for (FileRequest file : (List<FileRequest>) fileStore.getStoredFiles()) {
                if (!file.isActive()) {
                    continue;
                }
                // Builds the plugin key from the file's project and application ids.
                AppletId id = new AppletId(file.getFileId().getProjectId(), file.getFileId().getApplicationId());
                try {
                    // A ready applet keeps the file as it is. A lookup that returns a not-ready
                    // applet falls through to invalidation.
                    if (plugin.lookup(id).isReady()) {
                        continue;
                    }
                } catch (BackendError e) {
                    // Any code other than FILE_NOT_FOUND is rethrown as a new BackendError, which
                    // the outer catch below wraps with its error. Example: with FILE_NOT_FOUND the
                    // file is invalidated and the loop goes on; with any other code checking stops
                    // at that file.
                    if (e.getError().getDetail().getCode() != ResultCode.FILE_NOT_FOUND.getCode()) {
                        throw new BackendError(e.getError());
                    }
                }
                // Also reached when lookup threw FILE_NOT_FOUND.
                fileStore.invalidate(file);
            }
            // Returning here skips the final throw, which is reached only through the first catch.
            return;
        } catch (FileManagerException | BackendError e) {
            exception = e;
        } catch (Exception ex) {
            ErrorInfo error = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", ex);
            throw new SdkCoreException(error, "Error while checking files", ex);
        }
        // Rethrows the file manager or plugin failure with its original error.
        throw new SdkCoreException(exception.getError(), "Error while checking files ", exception);
    }

    @Override
    public void storeFile(FileRequest file) throws SdkCoreException {
        try {
            storage.storeFile(file);
        } catch (TransportException e) {
            throw new SdkCoreException(e.getError(), "Error while storing file " + file, e);
        }
    }

    @Override
    public void onTagEvent(String tagId) {
        eventNotifier.notifyTagEvent(tagId);
    }

    @Override
    public void onCardWritten(FileInfoHolder info, FileRequest file, InterfaceKind kind, long fileId, long transactionId) {
        eventNotifier.notifyCardWritten(info, file, kind, fileId, transactionId);

    }

    @Override
    public boolean isAnyInterfaceActive() {
        return interfaceManager.isAnyActive();
    }

    public void resetDeviceInfos() {
        // Called by performRegistration so infos from an earlier registration are not carried
        // over.
        deviceInfos.reset();
    }

    @Override
    public void saveLcMessage(LcMessage message) throws SdkCoreException {
        try {
            storage.storeLcMessage(message);
        } catch (TransportException e) {
            throw new SdkCoreException(e.getError(), "Error while store LC Message");
        }
    }

    @Override
    public void confirmRegistration(String token) {
        try {
            if (registrationPending) {
                backend.register(token);
            } else {
                onRegistrationChanged(ErrorFactory.create(ErrorCode.GENERAL_ERROR, "no pending registration"));
            }
        } catch (BackendException e) {
            onRegistrationChanged(e.getError());
        }
    }

    @Override
    public String getPendingInstanceId() throws SdkCoreException {
        String token = pendingInstanceId;
        if (token == null) {
            ErrorInfo error =ErrorFactory.create(ErrorCode.GENERAL_ERROR, "No pending registration found");
            throw new SdkCoreException(error,"No pending registration found");
        }
        return token;
    }

    @Override
    public void setPendingRegistration(ErrorInfo info, String instanceId) {
        registrationPending = true;
        // The instance id is held as pending. completeRegistration later stores it as the
        // instance id.
        pendingInstanceId = instanceId;
        eventNotifier.notifyRegistrationResult(info);
    }

    /**
     * Wipes local state in this order: file manager, interface manager, in-memory registration
     * fields, plugin storage, then the database, which is reopened at the current protection
     * level. If a step throws, the earlier steps stay done and the error is rethrown.
     */
    public void cleanUp() throws SdkCoreException {
        PluginBaseException exception;
        try {
            fileStore.clear();
            interfaceManager.reset();
            registered = false;
            instanceId = "";
            plugin.resetStorage();
            storage.clearAll();
            // The database is reopened straight away, so storage calls after cleanUp keep working.
            storage.openDatabase(storage.getProtectionLevel());
            return;
        } catch (TransportException | BackendError e)  {
            exception = e;
        }
        throw new SdkCoreException(exception.getError(), "Error while clean up", exception);
    }

    @Override
    public void onUnrecoverableError(ErrorInfo errorInfo) {
        // Only a successful unregister or a remote backend error wipes local state. A cleanup
        // failure is ignored so the unregistered notification is always sent.
        if (errorInfo.isSuccessful() || errorInfo.getType() == ErrorInfo.ErrorType.BACKEND_REMOTE_ERROR) {
            try {
                cleanUp();
            } catch (SdkCoreException e) {
                // ignored
            }
        }
        eventNotifier.notifyUnregistered(errorInfo);
    }

    @Override
    public void startRegistration(String id, String pushToken, PushKind kind, NotificationChannel channel) {
        try {

            // Interfaces, push token and push kind are kept in fields for completeRegistration.
            // Failures end the attempt through abortRegistration rather than propagating.
            supportedInterfaces = loadInterfaces();
            this.pushToken = pushToken;
            pushKind = kind;
            backend.initiateRegistration(registrationTime, pushToken, kind, id, supportedInterfaces, channel);            
        } catch (SdkCoreException | BackendException e) {
            abortRegistration(e.getError());
        }
    }

    /**
     * Gives the plugin the encoded SDK version. initialize calls this before restoreState.
     */
    public void configurePlugin() throws SdkCoreException {
        try {
            plugin.setSdkVersion(convertSdkVersionToByteArray());
        } catch (BackendError e) {
            throw new SdkCoreException(e.getError(), "Error while configure plugin", e);
        }
    }

    /**
     * Called from performRegistration with the interfaces captured at startRegistration.
     */
    public void storeSupportedInterfaces(RfInterfaces supportedInterfaces) throws SdkCoreException {
        try {
            storage.setSupportedInterfaces(supportedInterfaces);
        } catch (TransportException e) {
            throw new SdkCoreException(e.getError(), "Error while store supported rf Interfaces", e);
        }
    }

    @Override
    public int markLcMessages(int maxBytes) throws SdkCoreException {
        try {
            return storage.markLcMessages(maxBytes);
        } catch (TransportException ex) {
            throw new SdkCoreException(ex.getError(),"Error while mark LC Message as pending");
        }
    }

    @Override
    public void connectReader(DataBuffer response, int uid) throws SdkCoreException {
        try {
            plugin.connect(response, uid);
        } catch (BackendError ex) {
            throw new SdkCoreException(ex.getError(),"Error while try to connect to reader", ex);
        }
    }

    @Override
    public String getManufacturer() throws SdkCoreException {
        try {
            return storage.getManufacturer();
        } catch (TransportException ex) {
            throw new SdkCoreException(ex.getError(), "Error while retrieving device infos", ex);
        }
    }

    @Override
    public RfInterfaces getSupportedInterfaces() throws SdkCoreException {
        try {
            return storage.getSupportedInterfaces();
        } catch (TransportException ex) {
            throw new SdkCoreException(ex.getError(), "Error while the supported interfaces from storage", ex);
        }
    }

    @Override
    public boolean deactivatePluginInterface(long id, PluginAddressingMode mode, InterfaceKind kind) throws SdkCoreException {
        try {
            return plugin.deactivateInterface(id, mode, kind);
        } catch (BackendError e) {
            throw new SdkCoreException(e.getError(), "Error while deactivate the interface", e);
        }
    }

    @Override
    public String getSdkVersion() {
        return "3.2.0.0";
    }

    @Override
    public void initializeComponents() throws SdkCoreException {
        try {
            eventNotifier = new CallbackDispatcher(this);
            fileStore = new FileManager(this);
            interfaceManager = new InterfaceManager(this);
            deviceInfos = new DeviceInfoManager(this);
            lcMessages = new MessageBuffer(this);
            backend = new BackendApiImpl();
            backend.setListener(this);
            backend.initialize(getSdkVersion());
        } catch (BackendException e) {
            throw new SdkCoreException(e.getError(), "Error while initialize the SDK", e);
        }
    }

    /**
     * Sends the stored device id, decoded to bytes, to the plugin. A device id must already be
     * stored.
     */
    public void configurePluginFiles() throws SdkCoreException {
        try {
            plugin.setDeviceId(getDeviceIdBytes());
        } catch (BackendError e) {
            throw new SdkCoreException(e.getError(), "Error while configure plugin", e);
        }
    }

    @Override
    public FileRequest getFileByName(AppletId id) throws SdkCoreException {
        try {
            return fileStore.getFileByName(id);
        } catch (FileManagerException e) {
            throw new SdkCoreException(e.getError(), "Error getting file with filename " + id, e);
        }
    }

    @Override
    public RfInterfaces loadInterfaces() throws SdkCoreException {
        try {
            return plugin.getStatus();
        } catch (BackendError e) {
            throw new SdkCoreException(e.getError(), "Error while the supported interfaces from plugin", e);
        }
    }

    public byte[] getDeviceIdBytes() throws SdkCoreException {
        // Reads the stored device id and runs it through ErrorFactory.decodeBase64. An encoding
        // failure keeps its own error.
        try {
            return ErrorFactory.decodeBase64(getStoredDeviceData());
        } catch (EncodingException e) {
            throw new SdkCoreException(e.getError(), "Error while getting device id");
        }

    }

    @Override
    public synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Raw stored device id string, before decoding.
     */
    public String getStoredDeviceData() throws SdkCoreException {
        try {
            return storage.getDeviceId();
        } catch (TransportException e) {
            throw new SdkCoreException(e.getError(), "Error while retrieve stored data", e);
        }

    }

    public String getStoredInstanceId() throws SdkCoreException {
        try {
            return storage.getInstanceId();
        } catch (TransportException ex) {
            throw new SdkCoreException(ex.getError(), "Error while retrieve stored data", ex);
        }
    }

    /**
     * The stored counter is what restoreState loads into timestamp.
     */
    public long getStoredTimestamp() throws SdkCoreException {
        try {
            return storage.getCounter();
        } catch (TransportException ex) {
            throw new SdkCoreException(ex.getError(), "Error while retrieve stored data", ex);
        }
    }

    @Override
    public void handleFileUpdate(FileSyncState state) throws SdkCoreException {
        try {
            fileStore.handleUpdate(state);
        } catch (FileManagerException e) {
            throw new SdkCoreException(e.getError(), "Error while handling file update from server");
        }
    }

    /**
     * Stored flag, read by restoreState. isRegistered returns the in-memory copy.
     */
    public boolean isStoredRegistered() throws SdkCoreException {
        try {
            return storage.isRegistered();
        } catch (TransportException ex) {
            throw new SdkCoreException(ex.getError(), "Error while retrieve stored data", ex);
        }
    }

    @Override
    public void storeReaderLcMessage(byte[] response, InterfaceKind kind, FileInfo info) throws SdkCoreException {
        // Queues the reader response with a fixed HOST source and LCPROJ destination, tagged with
        // the current mobileAppId and instance id.
        try {
            lcMessages.enqueue(Source.HOST, Destination.LCPROJ, info, mobileAppId, getInstanceId(), kind, response);
        } catch (BufferFullException ex) {
            throw new SdkCoreException(ex.getError(),"Error while store LC message from reader");
        }
    }

    @Override
    public void removePendingLcMessages() throws SdkCoreException {
        try {
            lcMessages.removeMarkedMessages();
        } catch (BufferFullException ex) {
            throw new SdkCoreException(ex.getError(),"Error while remove pending Lc Messages");
        }
    }

    @Override
    public OsType getOsType() throws SdkCoreException {
        try {
            return storage.getState();
        } catch (TransportException ex) {
            throw new SdkCoreException(ex.getError(), "Error while getting OsType from storage", ex);
        }
    }

    public void setSecurityCategory(SecurityCategory category) throws SdkCoreException {
        // Written by performRegistration and by applyDeviceInfos after a successful update.
        try {
            storage.setProtectionLevel(category);
        } catch (TransportException e) {
            throw new SdkCoreException(e.getError(), "Error getting security category", e);
        }
    }

    @Override
    public String resolveKey(String key) throws SdkCoreException {
        try {
            return plugin.processLcRequest(key);
        } catch (Exception e) {
            ErrorInfo error = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while communicate with the plugin", e);
            throw new SdkCoreException(error, "Error while communicate with the plugin");
        }
    }

    /**
     * Writes only while unregistered. A registered device keeps the id loaded from storage, so a
     * later initialize(timestamp) cannot change it. Example: after registering with 100,
     * initialize(200) leaves mobileAppId at 100.
     */
    public void storeMobileAppId(long id) throws SdkCoreException {
        try {
            if (!isRegistered()) {
                storage.setMobileAppId(id);
                mobileAppId = id;
            }
        } catch (TransportException e) {
            throw new SdkCoreException(e.getError(), "Error storing mobile app id", e);
        }
    }

    @Override
    public FileRequest getFileByDefinition(ProjectFile file) throws SdkCoreException {
        try {
            return fileStore.getFileByDefinition(file);
        } catch (FileManagerException e) {
            throw new SdkCoreException(e.getError(), "Error getting file with file definition id " + file, e);
        }
    }

    @Override
    public void onCardRead(FileRequest file, InterfaceKind kind , long id, long transactionId) {
        eventNotifier.notifyCardRead(file, kind, id, transactionId);
    }

    @Override
    public List getMigrationInfo() throws SdkCoreException {
        try {
            return fileStore.getMigrationInfo();
        } catch (FileManagerException ex) {
            throw new SdkCoreException(ex.getError(),"Error while getting the migration info");
        }
    }

    @Override
    public String getModel() throws SdkCoreException {
        try {
            return storage.getModel();
        } catch (TransportException e) {
            throw new SdkCoreException(e.getError(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public SecurityCategory getStoredSecurityCategory() throws SdkCoreException {
        try {
            return storage.getStoredProtectionLevel();
        } catch (TransportException e) {
            throw new SdkCoreException(e.getError(), "Error getting security category", e);
        }
    }

    @Override
    public void onWalletProvisioned(ErrorInfo errorInfo) {
        eventNotifier.notifyWalletProvisioned(errorInfo);
    }

    @Override
    public void removeSessionCallback(SessionCallback callback) {
        eventNotifier.removeConnectionListener(callback);
    }

    @Override
    public void handleFailure(ErrorInfo errorInfo) {
        // A successful result clears sendFailed. checkRunning is always cleared so resume can
        // start a new check before listeners are notified.
        if (errorInfo.isSuccessful()) {
            sendFailed = false;
        }
        checkRunning = false;
        eventNotifier.notifySynchronized(errorInfo);
    }

    @Override
    public void handleError(ErrorInfo errorInfo) {
        // A successful file sync goes on with the LC message sync, and only a failure to start
        // that is reported here. A failed file sync is reported directly.
        if (errorInfo.isSuccessful()) {
            try {
                backend.syncLcMessages();
            } catch (BackendException e) {
                handleFailure(e.getError());
            }
        } else {
            handleFailure(errorInfo);
        }
    }

    /**
     * Takes the current snapshot from the device info manager and runs it through sendDeviceInfos.
     */
    public void sendDeviceInfosNow() throws SdkCoreException {
        sendDeviceInfos(getDeviceInfoSnapshot());
    }


    @Override
    public void setPushEnabled(boolean enabled) {
        interfaceManager.setEnabled(enabled);
    }

    @Override
    public void onFileChanged(FileRequest file) {
        interfaceManager.updateFile(file);
    }

    @Override
    public void setCounter(long timestamp) throws SdkCoreException {
        try {
            storage.setCounter(timestamp);
            this.timestamp = timestamp;
        } catch (TransportException e) {
            throw new SdkCoreException(e.getError(), "Error while store data", e);
        }
    }

    @Override
    public int deleteMarkedLcMessages() throws SdkCoreException {
        try {
            return storage.deleteMarkedLcMessages();
        } catch (TransportException ex) {
            throw new SdkCoreException(ex.getError(), "Error while remove pending lc messages");
        }
    }

    @Override
    public List getFileEntries() throws SdkCoreException {
        try {
            return fileStore.getFileEntries();
        } catch (FileManagerException exception) {
            throw new SdkCoreException(exception.getError(), "Error while getting files", exception);
        }
    }


    /**
     * Reapplied on every initialize call. appId becomes the server URL argument. Pinning uses the
     * certificates in storage, so storage must already exist.
     */
    public void configureBackend(String appKey, String appSecret, String appId) throws SdkCoreException {
        try {
            backend.setServerUrl(appId);
            backend.setCertificatePinning(pinningEnabled, getStoredCertificates());
            backend.setAppKey(appKey);
            backend.setAppSecret(appSecret);
        } catch (BackendException e) {
            throw new SdkCoreException(e.getError(), "Error while configure backend", e);
        }
    }

    /**
     * Written at registration and after a successful device info update.
     */
    public void storePushKind(PushKind pushType) throws SdkCoreException {
        try {
            storage.setPushKind(pushType);
        } catch (TransportException e) {
            throw new SdkCoreException(e.getError(), "Error while setting push token", e);
        }

    }

    @Override
    public PushKind getPushKind() throws SdkCoreException {
        try {
            return storage.getPushKind();
        } catch (TransportException e) {
            throw new SdkCoreException(e.getError(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public void acquireLock() throws SdkCoreException {
        try{
            if(!operationLock.tryAcquire(5000,TimeUnit.MILLISECONDS)){
                ErrorInfo error = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error");
                throw new SdkCoreException(error, "Error while acquire lock for plugin operation ");
            }
        }catch (Exception e){
            ErrorInfo error=ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
            throw new SdkCoreException(error, "Error while acquire lock for plugin operation ", e);
        }
    }

    @Override
    public void releaseLock() {
        operationLock.release();
    }

    @Override
    public void shutdown() {
        try {
            plugin.shutdown();
        } catch (Exception ex) {
            // can be ignored
        }
    }

    @Override
    public void addRfInterfaceCallback(RfInterfaceCallback callback) {
        eventNotifier.addRegistrationListener(callback);
    }

    @Override
    public void removeRfInterfaceCallback(RfInterfaceCallback callback) {
        eventNotifier.removeRegistrationListener(callback);
    }

    @Override
    public void removeSecureElementCallback(SecureElementCallback callback) {
        eventNotifier.removeSessionListener(callback);
    }

    @Override
    public void removeFileCallback(FileCallback callback) {
        eventNotifier.removeReaderListener(callback);
    }

    @Override
    public void addFileCallback(FileCallback callback) {
        eventNotifier.addReaderListener(callback);
    }

    @Override
    public void reportFailure(ErrorInfo errorInfo) {
        handleFailure(errorInfo);
    }

    @Override
    public void unregister() {
        PluginBaseException exception;
        try {
            if (isRegistered()) {
                backend.unregister();
            } else {
                onUnrecoverableError(ErrorFactory.create(ErrorCode.SDK_NOT_REGISTERED, "not registered"));
            }
            return;
        } catch (BackendException e) {
            exception = e;
        }
        onUnrecoverableError(exception.getError());
    }

    @Override
    public void activateFile(FileRequest file) throws SdkCoreException {
        try {
            fileStore.activate(file);
        } catch (FileManagerException e) {
            throw new SdkCoreException(e.getError(), "Error while activate file " + file, e);
        }
    }

    @Override
    public boolean isInterfaceActivated(InterfaceKind kind) throws SdkCoreException {
        try {
            return interfaceManager.isActivated(kind);
        } catch (InterfaceException e) {
            throw new SdkCoreException(e.getError(), "Error while check if the interface is activated", e);
        }
    }

    @Override
    public boolean activatePluginInterface(long id, PluginAddressingMode mode, InterfaceKind kind) throws SdkCoreException {
        try {
            return plugin.activateInterface(id, mode, kind);
        } catch (BackendError e) {
            throw new SdkCoreException(e.getError(), "Error while activate the interface", e);
        }
    }

    @Override
    public void onReaderConnectedByProjectId(UUID source, long target, int uid, InterfaceKind kind) {
        eventNotifier.notifyReaderConnectedByProjectId(source, target, uid, kind);
    }

    @Override
    public void onReaderConnectFailed(ErrorInfo errorInfo, UUID source, InterfaceKind kind) {
        eventNotifier.notifyReaderConnectFailed(errorInfo, source, kind);
    }

    @Override
    public void onReaderConnectedByMobileAppId(UUID source, long target, int uid, InterfaceKind kind) {
        eventNotifier.notifyReaderConnectedByMobileAppId(source, target, uid, kind);

    }

    @Override
    public void onPeerLost(UUID source, InterfaceKind kind) {
        eventNotifier.notifyPeerLost(source, kind);
    }

    @Override
    public void onBytesSent(byte[] data, FileType type, InterfaceKind kind) {
        eventNotifier.notifyBytesSent(data, type, kind);
    }

    @Override
    public void onDataSent(FileType type, InterfaceKind kind) {
        eventNotifier.notifyDataSent(type, kind);
    }

    @Override
    public void onNeonFileAdded(ErrorInfo info) {
        eventNotifier.notifyNeonFileAdded(info);
    }

    @Override
    public void onNeonFileRemoved(ErrorInfo info) {
        eventNotifier.notifyNeonFileRemoved(info);
    }

    @Override
    public void onCardRemoved(FileRequest file) {
        eventNotifier.notifyCardRemoved(file);
    }

    @Override
    public void onDataExchanged(ResponseData data, RegistrationResult result) {
        eventNotifier.notifyDataExchanged(data, result);
    }

    @Override
    public void onInterfaceDeactivated(long id, PluginAddressingMode mode, InterfaceKind kind) {
        eventNotifier.notifyInterfaceDeactivated(id, mode, kind);
    }

    @Override
    public void onInterfaceActivated(long id, PluginAddressingMode mode, InterfaceKind kind) {
        eventNotifier.notifyInterfaceActivated(id, mode, kind);
    }

    @Override
    public void onDataReceived(byte[] response, InterfaceKind interfaceKind) {
        eventNotifier.notifyBytesReceived(response, interfaceKind);
    }

    @Override
    public void onDataAvailable(InterfaceKind kind) {
        int pending = getLcPendingCount();
        eventNotifier.notifyDataReceived(pending, kind);
    }

    @Override
    public void resume() {
        try {
            try {
                deviceInfos.flushDeviceInfos();
            } catch (DeviceInfoException ex) {
                // ignored
            }
            if (checkRunning) {
                return;
            }
            // fileError is consumed here. It is set by checkMetaData and passed on once as
            // sendFailed. A later successful result in handleFailure resets sendFailed.
            if (fileError) {
                sendFailed = true;
                fileError = false;
            }
            // Set before the backend call, so a second resume arriving during the call returns
            // early.
            checkRunning = true;
            resetCallbacks();
            backend.syncNeonFiles(sendFailed);
        } catch (BackendException e) {
            handleFailure(e.getError());
        }
    }

    /**
     * Stores the current {@link DeviceInfo} and starts sending the information to the backend if no sending operation is currently pending.
     *
     * @throws SdkCoreException
     *
     * @see DeviceInfoManager
     */
    public void sendDeviceInfos(DeviceInfo deviceInfo) throws SdkCoreException {
        if (deviceInfo.isValid()) {

        }
        // Always stored first. If an update is outstanding, the method returns without sending,
        // and the new data waits in the device info manager.
        deviceInfos.store(deviceInfo);
        if (sendingLc) {
            return;
        }
        try {
            // A flush error is rethrown here, unlike in resume, where it is ignored.
            deviceInfos.flushDeviceInfos();
        } catch (DeviceInfoException ex) {
            throw new SdkCoreException(ex.getError(), "Error while send device infos to backend");
        }
    }

    /**
     * Synchronize the specified information to the backend.
     *
     * @param deviceInfo the information to send
     *
     * @throws SdkCoreException
     */
    @Override
    public void syncDeviceInfos(DeviceInfo deviceInfo) throws SdkCoreException {
        // Set before the backend call, so sendDeviceInfos calls arriving meanwhile only store
        // their data.
        sendingLc = true;
        try {
            backend.updateDeviceInfo(deviceInfo);
        } catch (BackendException ex) {
            throw new SdkCoreException(ex.getError(), "Error while send device infos to backend");
        }
    }

    /**
     * Handles the result of sending the pending {@link DeviceInfo}. On a failure the send is marked as over;
     * on success they are merged with the current ones, the set values are stored and the device infos are sent again.
     *
     * @param info The {@link ErrorInfo} containing the error or an error free {@link ErrorInfo}
     */
    @Override
    public void applyDeviceInfos(ErrorInfo info) {
        // Result of the last device info update. Without a pending info nothing happens apart from
        // clearing sendingLc in the finally block.
        try {
            DeviceInfo pending = deviceInfos.getPendingDeviceInfo();
            if (pending == null) {
                return;
            }
            if (!info.isSuccessful()) {
                // On failure the pending info is marked as sent; the stored fields are not
                // changed.
                deviceInfos.markSent(pending);
            } else {
                DeviceInfo current = getDeviceInfo();
                // On success, the current and pending infos are merged. Each non-null field
                // is written back to storage, so a null field in the merge leaves the stored value
                // as it was.
                DeviceInfo build = DeviceInfo.merge(current, pending);
                // Fields are written only when the merged info is valid.
                if (build.isValid()) {
                    if (build.getSdkVersion() != null) {
                        storage.setSdkVersion(build.getSdkVersion());
                    }
                    if (build.getOsVersion() != null) {
                        storage.setOsVersion(build.getOsVersion());
                    }
                    if (build.getManufacturer() != null) {
                        storage.setManufacturer(build.getManufacturer());
                    }
                    if (build.getModel() != null) {
                        storage.setModel(build.getModel());
                    }
                    if (build.getPushKind() != null) {
                        storage.setPushKind(build.getPushKind());
                    }
                    if (build.getPushToken() != null) {
                        storage.setPushToken(build.getPushToken());
                    }
                    if (build.getSupportedInterfaces() != null) {
                        storage.setSupportedInterfaces(build.getSupportedInterfaces());
                    }
                    if (build.getOsType() != null) {
                        storage.setState(build.getOsType());
                    }
                    if (build.getSecurityCategory() != null) {
                        storage.setProtectionLevel(build.getSecurityCategory());
                    }
                }
                // Cleared before the flush that follows the storage writes.
                sendingLc = false;
                deviceInfos.flushDeviceInfos();
            }
        } catch (DeviceInfoException | TransportException | SdkCoreException ex) {
            // ignored
        } finally {
            // Clears the flag on every path, including the early return and swallowed errors.
            sendingLc = false;
        }
    }

    @Override
    public DeviceInfo getDeviceInfoSnapshot() throws SdkCoreException {
        try {
            return deviceInfos.getCurrentDeviceInfo();
        } catch (DeviceInfoException e) {
            throw new SdkCoreException(e.getError(), "Error while retrieving device infos", e);
        }
    }

}
