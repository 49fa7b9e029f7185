/*
 * Drives a door-access client through startup, phone and SMS registration, key synchronisation and
 * door opening, combining HTTP calls to a configuration server with a mobile SDK manager whose
 * callbacks report results. Control mostly flows from a public entry point to a server request
 * (device setup, cansync or logout), then to a manager call, and on to a callback that posts back
 * to the main looper and moves the state machine through setState. After a registration succeeds,
 * the chain is onRegisterDone, activateInterfaces, the interface-activation callback,
 * syncIfNeeded, requestCanSync, manager.synchronize and onSynchronizeDone, which reaches the ready
 * state. The int state, syncState and the pending flags are shared by all these paths. openDoor,
 * cancelOpenDoor and the timer tick form the door-opening cycle.
 */
package app.model2;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import app.errors.NotImplementedException;

import app.registration.AppPreferences;

import app.response.IdResponse;
import app.response.ResultResponse;
import app.response.SyncResponse;

import api.MobileSdk;
import api.MobileSdkFactory;

import app.neon.callbacks.FileCallback;
import app.neon.callbacks.RfInterfaceCallback;
import app.neon.callbacks.SecureElementCallback;
import app.neon.callbacks.SessionCallback;
import app.neon.callbacks.TransactionCallback;

import app.neon.model.Channel;
import app.neon.model.FileStatus;
import app.neon.model.FileStatusReason;
import app.neon.model.KeyStorageMode;
import app.neon.model.LcIdType;
import app.neon.model.NeonFileInfo;
import app.neon.model.NfcState;
import app.neon.model.SecureFile;
import app.neon.model.PushType;
import app.neon.model.AdvertisingConfig;
import app.neon.model.ResultInfo;
import app.neon.model.ResultStatus;
import app.neon.model.NeonFileStatus;
import app.neon.model.TransportType;

import error.SdkException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the controller interface and also acts as the timer target, so onTick arrives when an
 * opened door is not used in time.
 */
public class DoorAccessSdk implements LockController, RepeatingTimer.TimerTarget {

    /**
     * Matches an optional one-to-three-digit number without a leading zero, optionally followed by
     * a dot and at most one digit, for example "12.3" or "7".
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("^([1-9][0-9]{0,2})?(\\.[0-9]?)?$");
    private final Context context;
    private final HttpRequester httpClient;
    private final AppPreferences preferences;
    /**
     * The first character selects the server host in buildUrl and decides whether door actions are
     * allowed in isProductionLicense.
     */
    private String licenseCode;
    /**
     * Holds a ControllerState ordinal rather than the enum, so every comparison goes through
     * ordinal() and ControllerState.values()[state] converts it back for messages.
     */
    private int state;
    /**
     * Null until a sync begins, and null again after resetRegistration. Only
     * cSyncronization_complete lets setReadyIfSynced and openDoor proceed.
     */
    private SyncState syncState;
    private RepeatingTimer timer;
    /**
     * Reloaded from preferences after each device setup reply and on every reset, and may be null
     * when nothing valid is stored.
     */
    private AppPreferences.ServerConfiguration configuration;
    /**
     * Created by initManager and set to null by resetRegistration. The callbacks below use it
     * directly because they are only attached once initManager has created it.
     */
    protected MobileSdk manager;
    private ControllerListener listener;
    /**
     * Set once the phone-number state is entered. After that, a successful registration also logs
     * a Registration Success event.
     */
    private boolean phoneNumberRequired;
    private boolean bluetoothEnabled;
    /**
     * Makes start() act only on its first call. Later calls only notify the listener.
     */
    private boolean started;
    /**
     * Guards registerReceiver and unregisterReceiver so each runs once per switch. Android throws
     * when a receiver that is not registered is unregistered.
     */
    private boolean receiverRegistered;
    /**
     * In-memory registration flag, separate from the flag stored in preferences. requestCanSync,
     * syncIfNeeded and setReadyIfSynced read this one.
     */
    private boolean registered;
    /**
     * Set when logout() arrives during a door open. The interface-deactivation callback then calls
     * logout() again.
     */
    private boolean unregisterPending;
    /**
     * Set by openDoor while it waits for an interface activation or a completed sync, and cleared
     * when the deferred open runs.
     */
    private boolean openDoorPending;
    /**
     * Used only inside isConfigurationValid, where it is set and cleared within the same call.
     */
    private boolean needsReregistration;
    private String pendingCode;
    /**
     * Path of the file last activated by openDoor. It is handed to the listener on reader connect
     * and cleared by cancelOpenDoor.
     */
    private String activeFileId;
    /**
     * True once a cansync request has been issued, and syncIfNeeded skips while it is set. A
     * successful registration and resetRegistration clear it.
     */
    private boolean syncPending;
    /**
     * Active only while manager listeners are detached. Each adapter broadcast rereads
     * isEnabled(), and the listener is told only when the value differs from the cached flag, so
     * broadcasts that leave the value unchanged cause no notification.
     */
    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothEnabled != adapter.isEnabled()) {
                log("Broadcast detect BLE " + (adapter.isEnabled() ? "ON" : "OFF"));
                bluetoothEnabled = adapter.isEnabled();
                if (listener != null) {
                    listener.onStateChanged();
                }
            }
        }
    };

    /**
     * Callbacks that change state post to the main looper, so state and listener calls run on the
     * main thread. onSynchronizeStarted() and onUnregisterDone() run on the calling thread.
     */
    private final RfInterfaceCallback registrationCallback = new RfInterfaceCallback() {
        @Override
        public void onSynchronizeStarted() {
            syncState = SyncState.cSyncronization_started;
        }

        @Override
        public void onRegisterDone(ResultStatus resultStatus) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // On success the flag is set both in memory and in preferences, and
                    // syncPending is cleared. The activation that activateInterfaces requests then
                    // leads through handleActivation and syncIfNeeded to a fresh cansync request.
                    if (resultStatus.isSuccess()) {
                        setRegistered(true);
                        preferences.setRegistered(true);
                        syncPending = false;
                        activateInterfaces();
                    } else {
                        // Any failure here is reported as a wrong SMS code, and the state goes
                        // back to waiting for the code so verifySmsCode can be called again.
                        String errorMessage = resultStatus.getDetails().toString();
                        reportError(ControllerError.cError_wrongSMSCode, errorMessage);
                        setState(ControllerState.cState_registrationNeedsSMSCode);
                        logEvent(LogType.Error, errorMessage, "backendRegistrationFinishedDoneEvent");
                    }
                }
            });
        }

        @Override
        public void onCredentialInfoFailed(ResultStatus resultStatus) {
            throw new NotImplementedException("backendCredentialInfoFailedEvent not implemented because getCredentialInfo() method not used");
        }

        @Override
        public void onSynchronizeDone(ResultStatus resultStatus) {
            // Handled 1000 ms later on the main thread. A success counts only when at least one
            // file is deployed. With no deployed file, or on a failure, manager.synchronize() is called, the
            // same call requestCanSync makes when the server allows a sync.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    log("Synchronize done with status " + resultStatus);
                    if (resultStatus.isSuccess()) {
                        if (countDeployedFiles() > 0) {
                            syncState = SyncState.cSyncronization_complete;
                            preferences.setSyncOneTime(true);
                            setReadyIfSynced();
                        } else {
                            syncState = SyncState.cSyncronization_failed;
                            reportError(ControllerError.cError_serverError, "No keys deployed");
                            logEvent(LogType.Error, "No keys deployed", "backendSynchronizeDoneEvent");
                            manager.synchronize();
                        }
                    } else {
                        // The two codes listed drop the registration and the stored data instead of
                        // reporting an error.
                        if (resultStatus.getDetails().getCode() == 69200 || resultStatus.getDetails().getCode() == 49001) {
                            // Error codes 69200 and 49001 reset the registration
                            unregister(true);
                        }
                        else {
                        syncState = SyncState.cSyncronization_failed;
                        String errorMessage = resultStatus.getDetails().toString();
                        reportError(ControllerError.cError_serverError, errorMessage);
                        logEvent(LogType.Error, errorMessage, "backendSynchronizeDoneEvent");
                        manager.synchronize();
                        }
                    }
                    // A door open that openDoor() deferred because sync was incomplete is retried
                    // once, whatever the sync outcome.
                    if (openDoorPending) {
                        openDoorPending = false;
                        openDoor();
                    }
                }
            }, 1000);
        }

        @Override
        public void onInitiateRegistrationDone(ResultStatus resultStatus) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Registration is marked false whatever the outcome, because a new
                    // registration round has just been started.
                    setRegistered(false);
                    if (resultStatus.isSuccess()) {
                        setState(ControllerState.cState_registrationNeedsSMSCode);
                    } else {
                        String errorMessage = resultStatus.getDetails().toString();
                        // Code 49053 is reported as too many pending registrations, and every
                        // other failure code counts as a wrong phone number. Both cases return to
                        // the phone-number state.
                        if (resultStatus.getDetails().getCode() == 49053) {
                            reportError(ControllerError.cError_tooManyPendingRegistrations, errorMessage);

                        } else {
                            reportError(ControllerError.cError_wrongPhoneNumber, errorMessage);

                        }
                        setState(ControllerState.cState_registrationNeedsPhoneNumber);
                        logEvent(LogType.Error, errorMessage, "backendRegistrationStartDoneEvent");
                    }
                }
            });
        }

        @Override
        public void onUnregisterDone(ResultStatus resultStatus) {
            // A success resets the local registration and clears the stored data. Listeners are
            // detached either way, which registers the Bluetooth receiver again.
            setManagerListeners(false);
            if (resultStatus.isSuccess()) {
                unregister(true);
            } else {
                String errorMessage = resultStatus.getDetails().toString();
                reportError(ControllerError.cError_internalError, errorMessage);
                logEvent(LogType.Error, errorMessage, "backendUnregisterDoneEvent");
            }
        }

        @Override
        public void onCredentialInfoSuccess(NeonFileStatus neonFileStatus, FileStatusReason reason) {
            throw new NotImplementedException("backendCredentialInfoSuccessEvent not implemented because getCredentialInfo() method not used");
        }
    };

    private final TransactionCallback interfaceListener = new TransactionCallback() {
        @Override
        public void onRfInterfaceActivated(long identifier, LcIdType originatorType, TransportType rfInterface) {
            log("Interface activated, Identifier: " + identifier + " mode: " + originatorType + " interface:" + rfInterface);
            // The interface details are only logged. Any exception while reading them is printed
            // and dropped, so the posted handleActivation below still runs.
            try {
                if (manager.isStarted()) {
                    if (rfInterface != TransportType.NFC_HCE) {
                        boolean supported = manager.isRfInterfaceSupported(rfInterface);
                        log("Interface " + rfInterface + " Supported:    " + supported);
                        if (supported) {
                            log("Interface " + rfInterface + " Enabled:    " + manager.isRfInterfaceHardwareEnabled(rfInterface));
                            log("Interface " + rfInterface + " Active:    " + manager.isRfInterfaceActive(rfInterface));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs on the main looper because openDoor and requestCanSync change shared state that
            // the other callbacks also touch on that thread.
            new Handler(Looper.getMainLooper()).post(() -> handleActivation());
        }

        // An activation requested by openDoor() resumes the door open. Otherwise it triggers a sync
        // check.
        private void handleActivation() {
            if (openDoorPending) {
                openDoor();
            } else {
                syncIfNeeded();
            }
        }

        @Override
        public void onRfInterfaceDeactivated(long identifier, LcIdType originatorType, TransportType rfInterface) {
            log("Interface deactivated, Identifier: " + identifier + " mode: " + originatorType + " interface:" + rfInterface);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Deactivation returns to ready when synced. An unregistration that
                    // logout() deferred during a door open is resumed here.
                    setReadyIfSynced();
                    // Stopping the timer here means onTick will not call cancelOpenDoor after the
                    // interface has gone.
                    stopTimer();
                    if (unregisterPending) {
                        unregisterPending = false;
                        logout();
                    }
                }
            });
        }

        @Override
        public void onRfInterfaceStateChanged(TransportType rfInterface, NfcState state) {
            log("Interface changed interface:" + rfInterface + " new state: " + state);
            // As in onRfInterfaceActivated, these diagnostics run on the calling thread and their
            // exceptions are swallowed. The Bluetooth recheck below is posted to the main looper.
            try {
                if (manager.isStarted()) {
                        if (rfInterface != TransportType.NFC_HCE) {
                            boolean supported = manager.isRfInterfaceSupported(rfInterface);
                            log("Interface " + rfInterface + " Supported:    " + supported);
                            if (supported) {
                                log("Interface " + rfInterface + " Enabled:    " + manager.isRfInterfaceHardwareEnabled(rfInterface));
                                log("Interface " + rfInterface + " Active:    " + manager.isRfInterfaceActive(rfInterface));
                            }
                        }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // bluetoothEnabled counts as on if either BLE interface reports isRfInterfaceHardwareEnabled() true.
                        // setReadyIfSynced only runs when the value switches to on.
                        boolean newValue = manager.isRfInterfaceHardwareEnabled(TransportType.BLE_PERIPHERAL) || manager.isRfInterfaceHardwareEnabled(TransportType.BLE_CENTRAL);
                        if (newValue != bluetoothEnabled) {
                            bluetoothEnabled = newValue;
                            if (listener != null) {
                                listener.onStateChanged();
                            }
                            if (bluetoothEnabled) {
                                setReadyIfSynced();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }

    };
    private final SessionCallback readerListener = new SessionCallback() {
        // Used in place of the advertised payload when that payload is empty.
        public final byte[] emptyBytes = new byte[0];
        // Compared with a strict greater-than, so a getRssi() of exactly -41 is not connected.
        public final int threshold = -41;
        // Passed to connectReader as its timeout argument.
        public final int timeoutMs = 2000;
        @Override
        public void onReaderConnectFailed(ResultStatus resultStatus, UUID uuid, TransportType rfInterface) {
            // A failed connection is only logged. The door flow stays where it is until the timer
            // tick cancels it.
            logDebug("readerConnectFailedEvent, sdkStatus: " + resultStatus + ", uuid: " + uuid + ", RfInterface: " + rfInterface);
        }

        @Override
        public void onReaderConnected(long mobileAppId, LcIdType lcIdType, int readerType, UUID uuid, TransportType rfInterface) {
            log("readerConnectEvent, Mobile App id : " + mobileAppId + "/" + lcIdType + " Reader UUID: " + uuid.toString() + " Reader Type: " + readerType + " interface:" + rfInterface);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // A reader connection ends the timeout, moves to openingDoorReadyToOpen and
                    // passes the file last set by openDoor() to the listener.
                    stopTimer();
                    logEvent(LogType.Event, "onEventOpenDoorDidOpen", null);
                    setState(ControllerState.cState_openingDoorReadyToOpen);
                    if (listener != null) {
                        listener.onOpenDoorReady(activeFileId);
                    }
                }
            });
        }

        @Override
        public void onReaderDisconnected(UUID uuid, TransportType rfInterface) {
            log("readerDisconnectEvent, uuid: " + uuid + ", RfInterface: " + rfInterface);
            // The cancel runs 3000 ms after the disconnect on the main looper. With userCancel
            // false, it does not send the user-cancel event or notify onOpenDoorCancelledByUser.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    log("readerDisconnectEvent cancelOpenDoor");
                    cancelOpenDoor(false);
                }
            }, 3000);
        }

        @Override
        public void onReaderFound(AdvertisingConfig advertisingConfig) {
            byte[] payload = advertisingConfig.getPayload();
            byte[] newPayload = payload.length > 0 ? payload : emptyBytes;
            if (newPayload.length <= 0 || Arrays.equals(payload, newPayload)) {
                Objects.toString(advertisingConfig.getMode());
                if (newPayload.length != 0) {
                    bytesToHex(newPayload);
                }
                int rssi = advertisingConfig.getRssi();
                advertisingConfig.getTxPower();
                advertisingConfig.isConnectable();
                advertisingConfig.getTimestamp();
                advertisingConfig.getUuid().toString();
                // Only a value of getRssi() above -41 is passed on to manager.connectReader with the
                // 2000 ms argument. For example, -35 qualifies and -50 does not.
                if (rssi > threshold) {
                    manager.connectReader(advertisingConfig, timeoutMs);
                }
            }
        }
    };

    /**
     * Only the add-file and remove-file request results are acted on, and their failures go to
     * handleSdkFailure. Read, write and change events are only logged.
     */
    private final FileCallback fileListener = new FileCallback() {

        @Override
        public void onFileChanged(NeonFileInfo neonFileInfo) {
            log("File changed -> file " + neonFileInfo);
        }

        @Override
        public void onReaderWrite(NeonFileInfo neonFileInfo, TransportType rfInterface) {
            log("Reader write Event on file  " + neonFileInfo + " on interface " + rfInterface);
        }

        @Override
        public void onRequestRemoveFileDone(ResultStatus resultStatus) {
            if (resultStatus.isSuccess()) {
                log("Backend Request remove file done with status " + resultStatus);
            } else {
                handleSdkFailure(resultStatus);
            }
        }

        @Override
        public void onReaderRead(NeonFileInfo neonFileInfo, TransportType rfInterface) {
            log("Reader read Event on file  " + neonFileInfo + " on interface " + rfInterface);
        }

        @Override
        public void onReaderReadSubFile(SecureFile secureFile, NeonFileInfo neonFileInfo, TransportType rfInterface) {
            log("Reader read Event on subfile " + secureFile + " attached to mainfile " + neonFileInfo + " on interface " + rfInterface);

        }

        @Override
        public void onRequestAddFileDone(ResultStatus resultStatus) {
            if (resultStatus.isSuccess()) {
                log("Backend Request add file done with status " + resultStatus);
            } else {
                handleSdkFailure(resultStatus);
            }
        }

        @Override
        public void onReaderWriteSubFile(SecureFile subFile, NeonFileInfo neonFileInfo, TransportType rfInterface) {
            log("Reader write Event on subfile " + subFile + " attached to mainfile " + neonFileInfo + " on interface " + rfInterface);
        }

    };

    private final SecureElementCallback dataListener = new SecureElementCallback() {
        @Override
        public void onDataAvailable(int pendingLcMessages, TransportType rfInterface) {

        }

        @Override
        public void onKeyEvent(KeyStorageMode keyStorageMode, TransportType rfInterface) {

        }

        @Override
        public void onDataReceived(byte[] data, KeyStorageMode keyStorageMode, TransportType rfInterface) {

        }

        @Override
        public void onDataSent(byte[] data, TransportType rfInterface) {

        }
    };

    /**
     * Returns the interface type. The constructor already registers the Bluetooth receiver, so
     * each instance holds a receiver registration on the given context.
     */
    public static LockController create(Context context) {
        return new DoorAccessSdk(context);
    }

    /**
     * Checks the fields in order and stops at the first invalid one. Each failure unregisters
     * without clearing the stored data. A mobileAppId of 0 counts as invalid. When every field
     * passes, the manager is created.
     */
    public boolean isLegicConfigValid() {
        AppPreferences.ServerConfiguration.LegicConfig legic = configuration.legic;
        if (legic.mobileAppId == 0) {
            reportError(ControllerError.cError_serverError, "Invalid mobileAppId");
            unregister(false);
            return false;
        }
        if (legic.serverUrl == null) {
            reportError(ControllerError.cError_serverError, "Invalid server Url");
            unregister(false);
            return false;
        }
        if (legic.username == null) {
            reportError(ControllerError.cError_serverError, "Invalid username");
            unregister(false);
            return false;
        }
        if (legic.password == null) {
            reportError(ControllerError.cError_serverError, "Invalid password");
            unregister(false);
            return false;
        }
        return initManager();
    }

    /**
     * Derives the door-open timeout from unlockTimeout in seconds. For example, 30 gives 30 * 1000
     * = 30000 ms, while 0, a negative value, exactly 60 or a missing configuration all fall back
     * to 15000 ms.
     */
    private long getTimerIntervalMs() {
        if (configuration != null && configuration.legic != null) {
            int timeout = configuration.legic.unlockTimeout;
            if (timeout > 0 && timeout != 60) {
                return timeout * 1000;
            }
        }
        return 15000;
    }

    public DoorAccessSdk(Context context) {
        // The adapter state is cached before the receiver starts listening, so getState has a
        // Bluetooth value from the start. The manager does not exist until a valid configuration
        // reaches initManager.
        this.context = context;
        preferences = new AppPreferences(context);
        httpClient = new HttpRequester(context);
        bluetoothEnabled = BluetoothAdapter.getDefaultAdapter().isEnabled();
        registerBleReceiver();
    }

    /**
     * Only the in-memory flag changes here. Callers that need the stored flag updated call
     * preferences.setRegistered themselves.
     */
    private void setRegistered(boolean registered) {
        log("SET registration sstatus = " + registered);
        this.registered = registered;
        if (registered && phoneNumberRequired) {
            logEvent(LogType.Status, "Registration Success", null);
        }
    }

    /**
     * A null list or an SdkException exception counts as 0.
     */
    private int countDeployedFiles() {
        try {
            List<NeonFileInfo> fileList = manager.getNeonFiles();
            if (fileList != null) {
                int count = 0;
                for (NeonFileInfo fileinfo : fileList) {
                    logDebug(fileinfo.getPath() + " / " + fileinfo.getStatus().toString());
                    if (fileinfo.getStatus().equals(FileStatus.DEPLOYED)) {
                        count++;
                    }
                }
                return count;
            }
        } catch (SdkException e) {
            e.printStackTrace();
            logDebug("SdkException: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Unlike countDeployedFiles, this stops at the first deployed file and catches every exception
     * type, so a null list ends in false through the caught exception.
     */
    private boolean hasDeployedFile() {
        try {
            List<NeonFileInfo> fileList = manager.getNeonFiles();
            for (NeonFileInfo fileinfo : fileList
            ) {
                if (fileinfo.getStatus() == FileStatus.DEPLOYED) return true;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Needs both the stored flag and manager.isRegistered(). Callers must ensure manager is set.
     */
    public boolean isFullyRegistered() {
        try {
            return preferences.isRegistered() && manager.isRegistered();
        } catch (SdkException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void registerBleReceiver() {
        if (!receiverRegistered) {
            log("Register broadcastReceiver BLE");
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(bleReceiver, filter);
            receiverRegistered = true;
        }
    }

    private void unregisterBleReceiver() {
        if (receiverRegistered) {
            log("Unregister broadcastReceiver BLE");
            context.unregisterReceiver(bleReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Clears the manager, the sync state and the pending code, and reloads the stored
     * configuration. manager stays set if isRegistered() throws. The Unregistered event is logged only
     * when the instance was registered.
     */
    private void resetRegistration(boolean clearStored, ControllerState state) {
        if (clearStored) {
            // The clear runs before the configuration is reloaded further down, so with
            // clearStored true the reload reads the cleared preferences.
            preferences.clearKeepingDeviceId(context);
        }
        if (manager != null) {
            try {
                if (manager.isRegistered()) manager.unregister();
                manager = null;
            } catch (SdkException ex) {
                ex.printStackTrace();
            }
        }
        if (registered) logEvent(LogType.Status, "Unregistered", null);
        registered = false;
        configuration = preferences.getConfiguration();
        syncState = null;
        // setState notifies the listener before syncPending and pendingCode are cleared, so a
        // listener reacting to onStateChanged still sees their old values.
        setState(state);
        syncPending = false;
        pendingCode = null;
        setRegistered(false);
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    private int getVersionCode() {
        int versionCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Returns null when the lookup fails. sendDeviceSetup appends an empty string to the result,
     * so a null name is sent as the text null.
     */
    private String getVersionName() {
        String versionName = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        return versionName;
    }

    /**
     * manager.start receives the configured credentials only when manager.isStarted() is false. Any SdkException
     * exception unregisters and keeps the stored data.
     */
    private boolean initManager() {

        try {
            manager = MobileSdkFactory.create(this.context);
            log(getVersionInfo());
            // Listeners are attached before start and setEnabled, so this instance is already
            // subscribed when those calls run.
            setManagerListeners(true);
            if (!manager.isStarted()) {
                AppPreferences.ServerConfiguration.LegicConfig legic = configuration.legic;
                manager.start(legic.mobileAppId, legic.username, legic.password, legic.serverUrl);
            }
            manager.setEnabled(true);
            // activateInterfaces does nothing unless the manager already reports itself
            // registered. On a first registration, activation therefore happens later from
            // onRegisterDone.
            activateInterfaces();
            return true;
        } catch (SdkException e) {
            reportError(ControllerError.cError_serverError, e.getMessage());
            logEvent(LogType.Error, e.getMessage(), "LegicMobileSdkManagerFactory getInstance");
            unregister(false);
            return false;
        }
    }

    /**
     * While the manager listeners are attached, the Bluetooth broadcast receiver is unregistered
     * and bluetoothEnabled is tracked through interfaceListener.onRfInterfaceStateChanged instead. Detaching reverses
     * both. Nothing happens when manager is null.
     */
    private void setManagerListeners(boolean set) {
        if (manager != null) {
            if (set) {
                try {
                    manager.addRfInterfaceCallback(registrationCallback);
                    manager.addSessionCallback(readerListener);
                    manager.addFileCallback(fileListener);
                    manager.addTransactionCallback(interfaceListener);
                    manager.addSecureElementCallback(dataListener);
                    unregisterBleReceiver();
                } catch (SdkException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    manager.removeRfInterfaceCallback(registrationCallback);
                    manager.removeSessionCallback(readerListener);
                    manager.removeFileCallback(fileListener);
                    manager.removeTransactionCallback(interfaceListener);
                    manager.removeSecureElementCallback(dataListener);
                    registerBleReceiver();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void startIdentityRegistration() {
        // Only the unregistered and phone-number states may begin registration. Other states
        // report requestInWrongState and leave the state unchanged.
        if (state != ControllerState.cState_unregistered.ordinal() && state != ControllerState.cState_registrationNeedsPhoneNumber.ordinal()) {
            reportError(ControllerError.cError_requestInWrongState, "Wrong status to register DoorPass SDK: " + ControllerState.values()[state].name());
            return;
        }
        if (preferences.getPhoneNumber() == null || preferences.getPhoneNumber().isEmpty()) {
            logDebug("Missing phone number, request registration");
            setState(ControllerState.cState_registrationNeedsPhoneNumber);
        } else {
            // With a number on file the flow moves to syncronizing. After device setup,
            // parseConfiguration then reaches requestPhoneRegistration, which sends that number to
            // the manager.
            setState(ControllerState.cState_syncronizing);
            sendDeviceSetup();
        }
    }

    /**
     * A missing licence code fails startup. An invalid stored configuration on an unregistered app
     * resets to unregistered and clears the stored data. Otherwise device setup runs.
     */
    private void startSession() {
        if (licenseCode == null || licenseCode.isEmpty()) {
            reportErrorCode(ControllerError.cError_missingLicenceCode);
            setState(ControllerState.cState_startupFailed);
            return;
        }
        String serverConfiguration = preferences.getConfigurationJson();
        // The stored configuration is checked, and that check can itself call logout() through
        // isConfigurationValid. A registered app with an invalid stored configuration still goes
        // on to device setup.
        if (!isConfigurationValid(serverConfiguration) && !preferences.isRegistered()) {
            logDebug("User not registered, request registration");
            unregister(true);
        } else {
            setState(ControllerState.cState_startingUp);
            sendDeviceSetup();
        }
    }

    private String urlEncode(String value) {
        // Returns null for null and otherwise encodes in UTF-8 form style, for example "a b+c"
        // becomes "a+b%2Bc". If the charset were unavailable, the raw value would be returned.
        if (value == null) return null;
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return value;
    }

    private String buildUrl(String url) {
        if (licenseCode != null && licenseCode.length() > 0) {
            String app = "" + licenseCode.charAt(0);
            if (app.equalsIgnoreCase("I")) return "https://staging-one.example" + url;
            else if (app.equalsIgnoreCase("D"))
                return "https://staging-two.example" + url;
            else if (isProductionLicense())
                return "https://production.example" + url;
        }
        return url;
    }

    private void logEvent(LogType type, String description, String name) {
        String deviceId = preferences.getOrCreateDeviceId(context);
        // The host is prefixed before formatting, so the placeholders are filled with the device
        // id, the encoded normalized phone, the licence code, the type name and the message, which
        // buildLogMessage has already encoded.
        String url = String.format(buildUrl("/MKS/app/v2/log?id=%s&p=%s&a=%s&operation=%s&verbose=%s"), deviceId,
                urlEncode(preferences.getNormalizedPhoneNumber()), licenseCode, type.name(), buildLogMessage(type, description, name));
        log("Url: " + url);
        // The request is posted to the main looper. A reply the server marks as failed, or one
        // that cannot be parsed, goes to the listener as an error but is not logged again.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                httpClient.fetch(Uri.parse(url), new HttpRequester.FetchListener() {
                    @Override
                    public void onFailure(int statusCode, String responseString, Throwable throwable) {
                        log("onFailure, throwable: " + throwable.getMessage() + " / responseString: " + responseString + " / statusCode: " + statusCode);
                    }

                    @Override
                    public void onSuccess(int statusCode, String responseString) {
                        log("logs onSuccess, responseString: " + responseString);
                        ResultResponse response = ResultResponse.parse(responseString);
                        if (response != null) {
                            if (!response.isSuccess()) {
                                if (listener != null) listener.onError(ControllerError.cError_serverError.ordinal(), response.verbose);
                            }
                        } else {
                            if (listener != null) listener.onError(ControllerError.cError_serverError.ordinal(), "Error during logs");
                        }
                    }
                });
            }
        });
    }

    private String buildLogMessage(LogType type, String description, String name) {
        // Error entries get a prefix, and then the text is UTF-8 form-encoded. For example, Error
        // with "Timeout" gives "SDK+error%3A+Timeout". A null description becomes the text null
        // through concatenation.
        String desc = type == LogType.Error ? "SDK error: " : "";
        desc += description;
        try {
            desc = URLEncoder.encode(desc, "utf-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return desc;
    }

    /**
     * Requests activation of each BLE interface that manager.isRfInterfaceSupported reports and manager.isRfInterfaceActive does not.
     * This happens only when isRegistered() and isStarted() are both true.
     */
    private void activateInterfaces() {

        try {
            if (manager != null && manager.isRegistered() && manager.isStarted()) {
                if (manager.isRfInterfaceSupported(TransportType.BLE_PERIPHERAL) && !manager.isRfInterfaceActive(TransportType.BLE_PERIPHERAL)) {
                    manager.setRfInterfaceActive(TransportType.BLE_PERIPHERAL, true);
                    log(">>>>>>> Interfaces request activation BLE_PERIPHERAL!!!!");
                }
                if (manager.isRfInterfaceSupported(TransportType.BLE_CENTRAL) && !manager.isRfInterfaceActive(TransportType.BLE_CENTRAL)) {
                    manager.setRfInterfaceActive(TransportType.BLE_CENTRAL, true);
                    log(">>>>>>> Interfaces request activation BLE_CENTRAL!!!!");
                }
            } else {
                if (!manager.isStarted()) log(">>>>>>> Cannot activate interfaces, manager is not started");
                else if (!manager.isRegistered()) log(">>>>>>> Cannot activate interfaces, manager is not registered to backend");
            }
        } catch (SdkException e) {
            e.printStackTrace();
        }
    }

    private void setReadyIfSynced() {
        // The door-opening states are left alone, so a sync or Bluetooth event during an open does
        // not jump back to ready. The opening flow returns to ready itself through cancelOpenDoor.
        if (registered && syncState == SyncState.cSyncronization_complete
                && state != ControllerState.cState_openingDoorUnprepare.ordinal()
                && state != ControllerState.cState_openingDoorPrepare.ordinal()
                && state != ControllerState.cState_openingDoorReadyToOpen.ordinal()) {
            setState(ControllerState.cState_ready);
        }
    }

    private void setState(ControllerState newState) {
        // Equal states are ignored, so the listener and the server log only hear about real
        // transitions. Four states also send a Status log event, and entering the phone-number
        // state also sets phoneNumberRequired.
        if (state != newState.ordinal()) {
            state = newState.ordinal();
            if (state == ControllerState.cState_registrationNeedsPhoneNumber.ordinal()) {
                phoneNumberRequired = true;
                logEvent(LogType.Status, "Registration Needs Phone Number", null);
            } else if (state == ControllerState.cState_registrationNeedsSMSCode.ordinal()) {
                logEvent(LogType.Status, "Registration Needs SMS Code", null);
            } else if (state == ControllerState.cState_registeringPhone.ordinal()) {
                logEvent(LogType.Status, "Registering Phone", null);
            } else if (state == ControllerState.cState_unregistering.ordinal()) {
                logEvent(LogType.Status, "Unregistering", null);
            }

            log("Update status: " + ControllerState.values()[state]);
            if (listener != null) listener.onStateChanged();
        }
    }

    private boolean isOperating() {
        // These are the states that getState replaces with standbyBlueToothOff while Bluetooth is
        // off.
        return state == ControllerState.cState_ready.ordinal() || state == ControllerState.cState_openingDoorPrepare.ordinal() || state == ControllerState.cState_openingDoorReadyToOpen.ordinal() || state == ControllerState.cState_openingDoorUnprepare.ordinal() || state == ControllerState.cState_startingUp.ordinal() || state == ControllerState.cState_syncronizing.ordinal();
    }

    @Override
    public void startRegistration() {
        log("identityRegister");
        startIdentityRegistration();
    }

    @Override
    public void verifySmsCode(String smsCode) {
        // The code is only accepted while the controller is waiting for it, and the result arrives
        // in registrationCallback.onRegisterDone. Any rejection, including a missing manager,
        // sends the flow back to the phone-number state.
        if (state == ControllerState.cState_registrationNeedsSMSCode.ordinal()) {
            if (manager != null) {
                setState(ControllerState.cState_registeringPhone);
                manager.register(smsCode);
            } else {
                reportError(ControllerError.cError_internalError, "Manager is null");
                setState(ControllerState.cState_registrationNeedsPhoneNumber);
            }
        } else {
            reportError(ControllerError.cError_requestInWrongState, "Wrong status to unregister DoorPass SDK: " + ControllerState.values()[state].name());

            setState(ControllerState.cState_registrationNeedsPhoneNumber);
        }
    }

    @Override
    public void setLicenceCode(String value) {
        log("License code: " + value);
        // Must be set before start(), because startSession fails with missingLicenceCode when the
        // code is null or empty. The value is not checked here.
        licenseCode = value;
    }

    private void scheduleSyncRetry() {
        // The no-argument Handler binds to the looper of the calling thread, which must have one.
        // Each retry calls requestCanSync after 5000 ms, so a failing cansync keeps being polled
        // every five seconds while registered.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestCanSync();
            }
        }, 5000); //5 sec
    }

    private void requestCanSync() {
        // Returns at once when not registered, which also ends the retry loop after a reset.
        if (!registered) {
            return;
        }
        // A deployed file already on the device lets the app become ready at once, before the
        // server answers. The cansync request below still runs.
        if (hasDeployedFile()) {
                syncPending = true;
                syncState = SyncState.cSyncronization_complete;
                setReadyIfSynced();
            }
        String deviceId = preferences.getOrCreateDeviceId(context);
        String url = String.format(buildUrl("/MKS/app/v2/cansync?id=%s&a=%s"), deviceId, licenseCode);

        log("Url: " + url);

        httpClient.fetch(Uri.parse(url), new HttpRequester.FetchListener() {
            @Override
            public void onFailure(int statusCode, String responseString, Throwable throwable) {
                String errorMessage = "Error code: " + statusCode + " (" + responseString + ")";
                logDebug(errorMessage);
                // After at least one successful sync, a failed request counts as a completed sync
                // and no retry is scheduled. Before that, the request is retried every five
                // seconds.
                if (preferences.isSyncOneTime()){
                    syncState = SyncState.cSyncronization_complete;
                    preferences.setSyncOneTime(true);
                    setReadyIfSynced();
                }
                else  scheduleSyncRetry();
            }

            @Override
            public void onSuccess(int statusCode, String responseString) {
                log("canSync onSuccess, responseString: " + responseString);
                // server response parsing
                SyncResponse response = SyncResponse.parse(responseString);

                if (response != null) {
                    if (response.isSuccess()) {
                        if (response.isCanSync()) {
                           // Permission from the server leads to manager.synchronize(), whose
                           // result arrives in registrationCallback.onSynchronizeDone.
                           manager.synchronize();
                        } else {
                            reportError(ControllerError.cError_serverError, "Cannot sync");
                            scheduleSyncRetry();
                        }
                    } else {
                        String errorMessage = response.verbose;
                        reportError(ControllerError.cError_serverError, errorMessage);
                        scheduleSyncRetry();
                    }
                } else {
                    reportError(ControllerError.cError_serverError, "Invalid CanSync");
                    scheduleSyncRetry();

                }
            }
        });
        // Set after the request is issued, so syncIfNeeded ignores later activations until a
        // registration success or a reset clears it.
        syncPending = true;
    }

    private void syncIfNeeded(){
        if (registered && !syncPending) {
            requestCanSync();
        }
    }

    protected void parseConfiguration(boolean ignoreNeedRegistration) {
        // ignoreNeedRegistration is true only when device setup failed and the stored
        // configuration is reused. In that case a needRegistration flag in that configuration does
        // not force a new SMS round.
        log("parseConfigurationToCheckValidate in status: " + ControllerState.values()[state]);

        // Only startingUp and syncronizing may evaluate a configuration.
        if (state != ControllerState.cState_startingUp.ordinal() && state != ControllerState.cState_syncronizing.ordinal()) {
            reportError(ControllerError.cError_requestInWrongState, "Wrong status to register DoorPass SDK: " + ControllerState.values()[state].name());
            return;
        }
        if (configuration != null) {
            if (configuration.isSuccess()) {
                // A forgetRegistration flag from the server logs the user out through logout() and
                // its server call.
                if (configuration.forgetRegistration) {
                    log("Forget registration, request new login");
                    logout();
                    return;
                }
                String serverUrl = configuration.legic.serverUrl;
                if (serverUrl == null || !serverUrl.equalsIgnoreCase(serverUrl)) {
                    reportErrorCode(ControllerError.cError_serverError);
                    setState(ControllerState.cState_registrationNeedsPhoneNumber);
                    return;
                }

                // The server's publicRegistrationId is stored as the normalized phone number that
                // logEvent later sends.
                preferences.setNormalizedPhoneNumber(configuration.publicRegistrationId);
                if (isLegicConfigValid()) {
                    if (manager != null) {

                        // When both the stored flag and the manager report registered,
                        // needRegistration decides whether to start an SMS round. Otherwise the
                        // app is marked registered without a new request.
                        if (isFullyRegistered()) { // App is already registered !
                            if (configuration.needRegistration && !ignoreNeedRegistration) {
                                log("Need registration, request code via SMS");
                                setRegistered(false);
                                requestPhoneRegistration();
                            } else {
                                if (configuration.needRegistration)
                                    logDebug("Ignore need registration, call devicesetupandcreate failed");
                                setRegistered(true);
                            }
                        } else {
                            // manager.isRegistered() is read again only for the log line, and an
                            // exception there leaves connected false.
                            boolean connected = false;
                            try {
                                connected = manager.isRegistered();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            log("User not registered (isRegistered: " + preferences.isRegistered() + "isRegisteredToBackend: " + connected + ", request code via SMS");
                            setRegistered(false);
                            requestPhoneRegistration();
                        }
                    }
                } else {
                    logDebug("Cannot create Manager");
                    setState(ControllerState.cState_registrationNeedsPhoneNumber);

                }
            } else if (!configuration.isSuccess()) {
                // A failure message starting with 46006 is reported as a wrong phone number and
                // any other as a server error. Both go back to asking for a number.
                if (configuration.verbose.startsWith("46006")) {
                    reportError(ControllerError.cError_wrongPhoneNumber, configuration.verbose);
                } else reportError(ControllerError.cError_serverError, configuration.verbose);
                setState(ControllerState.cState_registrationNeedsPhoneNumber);
            }

        } else {
            reportError(ControllerError.cError_serverError, "Invalid configuration");
            setState(ControllerState.cState_registrationNeedsPhoneNumber);
        }
    }


    /**
     * Returns true only when the JSON has no non-empty normalizedPhone, has a non-empty
     * publicRegistrationId, and ServerConfiguration.parse accepts it. For example, a document
     * carrying normalizedPhone triggers logout() and returns false. Malformed JSON and a null
     * argument also return false.
     */
    private boolean isConfigurationValid(String serverConfiguration) {
        if (serverConfiguration != null) {
            try {
                JSONObject configuration = new JSONObject(serverConfiguration);
                String normalizedPhoneNumber = configuration.optString("normalizedPhone");
                String publicRegistrationId = configuration.optString("publicRegistrationId");
                if (normalizedPhoneNumber != null && !normalizedPhoneNumber.isEmpty()) {
                    needsReregistration = true;
                } else if (publicRegistrationId == null || publicRegistrationId.isEmpty()) {
                    needsReregistration = true;
                }
                // Because of this side effect, a plain validity check can start a logout, which
                // calls the server and resets the registration on success.
                if (needsReregistration) {
                    needsReregistration = false;
                    logout();
                } else if (AppPreferences.ServerConfiguration.parse(serverConfiguration) != null) return true;
            } catch (JSONException ex) {
            }
        }
        return false;
    }

    private void sendDeviceSetup() {

        // Device setup is only sent from startingUp or syncronizing, the two states
        // parseConfiguration accepts when the reply arrives.
        if (state != ControllerState.cState_startingUp.ordinal() && state != ControllerState.cState_syncronizing.ordinal()) {
            reportError(ControllerError.cError_requestInWrongState, "Wrong status to register DoorPass SDK: " + ControllerState.values()[state].name());
            return;
        }

        String deviceId = preferences.getOrCreateDeviceId(context);
        String sv = preferences.getServerVersion();
        String avn = getVersionName() + "";
        String avc = getVersionCode() + "";
        String os = "android";
        String osv = Build.VERSION.RELEASE;
        String ma = Build.MANUFACTURER.replace(" ", "_");
        String mo = Build.MODEL.replace(" ", "_");
        String phone = preferences.getPhoneNumber();
        String c = "";
        // fc is 0 when the preferences say registered and 1 otherwise.
        String fc = preferences.isRegistered() ? "0" : "1";
        String sdk = getVersionCode() + "";
        // Joins name and code, for example version name 2.1 with code 15 gives 2.1.15.
        sdk = getVersionName() + "." + sdk;


        String commandUrl = "/MKS/app/v2/devicesetupandcreate?id=%s&a=%s&avn=%s&avc=%s&sv=%s&os=%s&osv=%s&ma=%s&mo=%s&p=%s&c=%s&fc=%s&sdk=%s";
        // Only the phone number is URL-encoded. Manufacturer and model have their spaces replaced
        // with underscores instead.
        String url = String.format(buildUrl(commandUrl), deviceId, licenseCode, avn, avc, sv, os, osv, ma, mo, urlEncode(phone), c, fc, sdk);

        log("Call Url: " + url);
        httpClient.fetch(Uri.parse(url), new HttpRequester.FetchListener() {
            @Override
            public void onFailure(int statusCode, String responseString, Throwable throwable) {
                // use previous configuration
                configuration = preferences.getConfiguration();
                if (configuration != null) { // use previous configuration
                    logDebug("OnFailure, use old configuration");
                    parseConfiguration(true);
                } else { // unregister
                    String errorMessage = "Error code: " + statusCode + " (" + responseString + ")";
                    reportError(ControllerError.cError_serverError, errorMessage);
                    // With no stored configuration to fall back on, the registration is reset to
                    // the phone-number state, and stored preferences are kept.
                    resetRegistration(false, ControllerState.cState_registrationNeedsPhoneNumber);
                }
            }

            @Override
            public void onSuccess(int statusCode, String responseString) {
                // store new configuration and use this
                if ((isConfigurationValid(responseString))) {
                    preferences.setConfiguration(responseString);
                } else {
                    logDebug("Configuration error, use old configuration");
                }
                configuration = preferences.getConfiguration();
                parseConfiguration(false);
            }
        });
    }

    /**
     * From startingUp this only asks for a phone number. From syncronizing it sends the stored
     * number with the push token to manager.initiateRegistration. Any other state reports an error.
     */
    private void requestPhoneRegistration() {
        if (state == ControllerState.cState_startingUp.ordinal()) {
                setState(ControllerState.cState_registrationNeedsPhoneNumber);
        } else if (state == ControllerState.cState_syncronizing.ordinal()) {
            String phone = preferences.getPhoneNumber();
            String token = preferences.getPushToken();
            // The outcome arrives in registrationCallback.onInitiateRegistrationDone, which moves
            // to needsSMSCode on success.
            manager.initiateRegistration(phone, Channel.SMS, token, PushType.FCM);

        } else {
            reportError(ControllerError.cError_requestInWrongState, "Wrong status to register number  DoorPass SDK: " + ControllerState.values()[state].name());
            setState(ControllerState.cState_registrationNeedsPhoneNumber);
        }
    }

    @Override
    public void openDoor() {
        // A licence code whose first character is not P or p blocks door opening entirely.
        if (!isProductionLicense()){
            reportError(ControllerError.cError_internalError, "You can open door only with production license code");
            return;
        }
        // A supported BLE interface that is not yet active is activated, and the call returns with
        // openDoorPending set. interfaceListener.onRfInterfaceActivated calls openDoor() again once the activation is
        // reported. If openDoorPending was set when the call began, the repeat clears it and
        // reports an internal error instead.
        try {
            if (manager != null && manager.isRegistered() && manager.isStarted()){
                boolean needActivation = false;
                boolean repeated = openDoorPending;
                if (manager.isRfInterfaceSupported(TransportType.BLE_PERIPHERAL) && !manager.isRfInterfaceActive(TransportType.BLE_PERIPHERAL)) {
                    logDebug("Request activation for interface: BLE_PERIPHERAL");
                    manager.setRfInterfaceActive(TransportType.BLE_PERIPHERAL, true);
                    needActivation = true;
                    if (repeated) {
                        openDoorPending = false;
                        reportError(ControllerError.cError_internalError, "Internal error on the interface BLE_PERIPHERAL");
                    } else {
                        openDoorPending = true;
                    }
                }
                if (manager.isRfInterfaceSupported(TransportType.BLE_CENTRAL) && !manager.isRfInterfaceActive(TransportType.BLE_CENTRAL)) {
                    logDebug("Request activation for interface: BLE_CENTRAL");
                    manager.setRfInterfaceActive(TransportType.BLE_CENTRAL, true);
                    needActivation = true;
                    if (repeated) {
                        openDoorPending = false;
                        reportError(ControllerError.cError_internalError, "Internal error on the interface BLE_CENTRAL");
                    } else {
                        openDoorPending = true;
                    }
                }
                if (needActivation) {
                    return;
                } else {
                    openDoorPending = false;
                }
            }
        } catch (Exception e) {
        }
        // Only the ready state can open. If sync has not completed, openDoorPending is left set,
        // so registrationCallback.onSynchronizeDone calls openDoor() again once the sync result is handled.
        if (state == ControllerState.cState_ready.ordinal()) {
            logEvent(LogType.Event, "onEventOpenDoorKeyPressedByUser", null);
            if (syncState == SyncState.cSyncronization_complete) {
                // oldStatus is always ready here, so every failure path below restores ready.
                int oldStatus = state;
                setState(ControllerState.cState_openingDoorPrepare);
                // The file work is posted to the looper of the calling thread, so the prepare
                // state has already reached the listener before any file is touched.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            List<NeonFileInfo> fileList = manager.getNeonFiles();
                            boolean hasActiveFile = false;
                            // Each deployed file whose isActivated() is false is passed to setNeonFileActive(file, true) and
                            // becomes activeFileId. With several such files, the last one wins.
                            for (NeonFileInfo fileInfo : fileList) {
                                if (fileInfo.getStatus() == FileStatus.DEPLOYED) {
                                    // A failure on one file is reported and the remaining files are still processed
                                    try {
                                        // An already active file is logged as an activation
                                        // failure and does not count toward hasActiveFile.
                                        if (fileInfo.isActivated()) {
                                            logEvent(LogType.Event, "SetCardActivation failure", "openDoor");
                                            log("Already activate file " + fileInfo.getPath());
                                        } else {
                                            log("Activate file " + fileInfo.getPath() + " - " + fileInfo.getItems());
                                            manager.setNeonFileActive(fileInfo, true);
                                            activeFileId = fileInfo.getPath();
                                            logEvent(LogType.Event, "SetCardActivation success " + fileInfo.getProjectId(), "openDoor");
                                            hasActiveFile = true;
                                        }
                                    } catch (SdkException ex) {
                                        reportError(ControllerError.cError_serverError, ex.getMessage());
                                        setState(ControllerState.values()[oldStatus]);
                                        logEvent(LogType.Error, "onEventOpenDoorWrongDoor", null);
                                        if (listener != null) listener.onOpenDoorFailed();
                                    }
                                }
                            }
                            // The timeout timer starts only when at least one file was newly
                            // passed to setNeonFileActive in this run.
                            if (hasActiveFile) startTimer();
                        } catch (SdkException ex) {
                            reportError(ControllerError.cError_serverError, ex.getMessage());
                            setState(ControllerState.values()[oldStatus]);
                            logEvent(LogType.Error, ex.getMessage(), "getAllFiles");
                            if (listener != null) listener.onOpenDoorFailed();
                        }
                    }
                });
            } else {
                openDoorPending = true;
            }
            return;
        }
        // Any state other than ready reports requestInWrongState and does nothing else.
        reportError(ControllerError.cError_requestInWrongState, "Wrong status to unregister DoorPass SDK: " + ControllerState.values()[state].name());
    }

    private void cancelOpenDoor(boolean userCancel) {
        // The timer is stopped first, so even a rejected cancel ends the timeout. The state then
        // passes through openingDoorUnprepare to ready. After an SdkException, or with a null
        // manager, it stays at openingDoorUnprepare.
        stopTimer();
        if (!isProductionLicense()) {
            reportError(ControllerError.cError_internalError, "You can close door only with production license code");
            return;
        }
        if (userCancel) {
            logEvent(LogType.Event, "onEventCancelOpenDoorKeyPressedByUser", "cancelOpenDoor");
            log("onEventCancelOpenDoorKeyPressedByUser");
            if (listener != null) listener.onOpenDoorCancelledByUser();
        } else {
            log("cancelOpenDoor");
        }
        setState(ControllerState.cState_openingDoorUnprepare);
        if (manager != null) {
            try {
                List<NeonFileInfo> fileList = manager.getNeonFiles();
                for (NeonFileInfo fileInfo : fileList) {
                    // Every file flagged by isActivated() is passed to setNeonFileActive(file, false), and activeFileId is
                    // cleared.
                    if (fileInfo.isActivated()) {
                        manager.setNeonFileActive(fileInfo, false);
                        activeFileId = null;
                        log("deactivateFile " + fileInfo.getPath());
                    }
                }
                setState(ControllerState.cState_ready);
            } catch (SdkException ex) {
                ex.printStackTrace();
                reportError(ControllerError.cError_serverError, ex.getMessage());
                logEvent(LogType.Error, ex.getMessage(), "cancelOpenDoor");
            }
        } else {
            log("mManager is null");
        }
    }

    @Override
    public void start() {
        if (!started) {
            log("---------------------------------");
            log("------------- START -------------");
            log("---------------------------------");
            started = true;
            // Only a fresh or stopped controller starts a session. An unregistered one goes
            // straight to registration, and any other state reports an error.
            if (state == ControllerState.cState_unknown.ordinal() || state == ControllerState.cState_stop.ordinal()) {
                startSession();
            } else if (state == ControllerState.cState_unregistered.ordinal()) {
                startIdentityRegistration();
            } else {
                reportError(ControllerError.cError_requestInWrongState, "Wrong status to start DoorPass SDK: " + ControllerState.values()[state].name());
            }
        } else if (listener != null) {
            listener.onStateChanged();
        }
    }

    @Override
    public void setPhoneNumber(String number) {
        log("identityRegisterSetPhoneNumber");
        // The number is stored and startIdentityRegistration runs again. With a non-empty number
        // it moves to syncronizing and sends device setup. An empty number leaves the controller
        // asking for one.
        if (state == ControllerState.cState_registrationNeedsPhoneNumber.ordinal()) {
            preferences.setPhoneNumber(number);
            startIdentityRegistration();
        } else {
            reportError(ControllerError.cError_requestInWrongState, "Wrong status to register phone number DoorPass SDK: " + ControllerState.values()[state].name());
        }
    }

    private void startTimer() {
        // The interval is read when the timer is created. Because stopTimer discards the timer,
        // each door open reads the current configuration.
        if (timer == null) timer = RepeatingTimer.start(this, getTimerIntervalMs());
        if (!timer.isRunning()) {
            log("Start timer " + getTimerIntervalMs() + " ms | " + new Date().toString());
            timer.scheduleTicks();
        }
    }

    private void stopTimer() {
        if (timer != null) timer.stop();
        timer = null;
    }

    @Override
    public void onTick() {
        // Fires when no reader connected in time. It logs a timeout error, cancels without the
        // user-cancel event, and then tells the listener.
        logEvent(LogType.Error, "onEventOpenDoorCancelledByTimeout", null);
        cancelOpenDoor(false);
        if (listener != null) listener.onOpenDoorTimeout();
    }

    @Override
    public int getState() {
        // While operating, a device with Bluetooth off reports standbyBlueToothOff instead of the
        // stored state. For example, ready with Bluetooth off reads as standbyBlueToothOff while
        // the internal state stays ready.
        if (isOperating()) {
            if (!bluetoothEnabled) return ControllerState.cState_standbyBlueToothOff.ordinal();
            else return state;
        }
        return state;
    }

    @Override
    public void logout() {
        // During prepare or ready-to-open, the door is cancelled and the logout waits for the
        // interface-deactivation callback, which calls logout() again.
        if (state == ControllerState.cState_openingDoorReadyToOpen.ordinal() || state == ControllerState.cState_openingDoorPrepare.ordinal()) {
            log("identityUnregister cancelOpenDoor");
            cancelOpenDoor(false);
            unregisterPending = true;
            return;
        }

        if (state == ControllerState.cState_unregistered.ordinal() || state == ControllerState.cState_unknown.ordinal()) {
            reportError(ControllerError.cError_requestInWrongState, "Wrong status to unregister DoorPass SDK: " + ControllerState.values()[state].name());
            return;
        }

        // The unregistering state is set before the request is sent. A failed request reports an
        // error but leaves that state in place.
        setState(ControllerState.cState_unregistering);
        logEvent(LogType.Status, "User Request Unregister", null);

        String deviceId = preferences.getOrCreateDeviceId(context);
        String url = String.format(buildUrl("/MKS/app/v2/logout?id=%s&a=%s"), deviceId, licenseCode);

        httpClient.fetch(Uri.parse(url), new HttpRequester.FetchListener() {

            @Override
            public void onFailure(int statusCode, String responseString, Throwable throwable) {
                String errorMessage = "Error code: " + statusCode + " (" + responseString + ")";
                reportError(ControllerError.cError_serverError, errorMessage);
            }

            @Override
            public void onSuccess(int statusCode, String responseString) {
                log("Complete logout successfull");
                IdResponse response = IdResponse.parse(responseString);
                if (response != null) {
                    if (response.isSuccess()) {
                        // Resets the registration and clears the stored data.
                        unregister(true);
                    } else {
                        reportError(ControllerError.cError_serverError, response.verbose);
                    }
                } else {
                    reportError(ControllerError.cError_serverError, "Error during identityUnregister");
                }
            }

        });
        log("Start logout, URL: " + url);
    }

    @Override
    public void cancelOpenDoor() {
        // The public cancel is marked as user-initiated, which sends the key-pressed event and
        // notifies onOpenDoorCancelledByUser.
        cancelOpenDoor(true);
    }

    @Override
    public void setListener(ControllerListener listener) {
        // The new listener is notified at once so it can read the current state.
        this.listener = listener;
        if (listener != null) listener.onStateChanged();
    }

    public static String bytesToHex(byte[] bytes) {
        // Each byte becomes two upper-case hex digits, and negative bytes are formatted as their
        // unsigned value. For example, {10, -1} gives 0AFF.
        if (bytes == null) return "";

        StringBuilder result = new StringBuilder();
        for (byte b : bytes) result.append(String.format("%02X", b));
        return result.toString();
    }

    private void unregister(boolean clearStored) {
        // With true, stored preferences are cleared through clearKeepingDeviceId. With false, they
        // are kept. Both paths end in the unregistered state.
        resetRegistration(clearStored, ControllerState.cState_unregistered);
    }

    private boolean isProductionLicense() {
        // Only a first character of P or p counts, and a null or empty code is not production.
        if (licenseCode != null && licenseCode.length() > 0) {
            String app = "" + licenseCode.charAt(0);
            return app.equalsIgnoreCase("P");
        }
        return false;
    }

    private void reportErrorCode(ControllerError errorCode) {
        reportError(errorCode, errorCode.name());
    }

    private void reportError(ControllerError errorCode, String errorMessage) {
        // Each error goes to the server log and to the listener with the enum ordinal. The
        // server-log reply handler calls listener.onError directly rather than reportError, so a
        // failing log call does not start another log request.
        logDebug(errorCode.name() + ", " + errorMessage);
        logEvent(LogType.Error, errorMessage, null);
        if (listener != null) listener.onError(errorCode.ordinal(), errorMessage);
    }

    public String getVersionInfo() {
        // The manager and server versions are added only when a manager exists and a stored
        // configuration is present.
        int version = getVersionCode();
        String libDescription = "DoorPass SKD version: " + getVersionName() + " (" + version + ")";
        if (manager != null) {
            libDescription += "\nSDK version: " + manager.getVersion();
        }
        if (preferences.getConfiguration() != null) {
            libDescription += "\nServer version: " + preferences.getConfiguration().serverVersion;
        }
        return libDescription;
    }

    /**
     * Each failure reaches the listener twice: first a generic message naming getResultCode(), then one chosen
     * by the reason category. SDK_ERROR is reported as cError_hardwareError, and the rest as
     * cError_serverError.
     */
    private void handleSdkFailure(ResultStatus resultStatus) {
        // Success results return at once, so callers can pass any status.
        if (resultStatus.isSuccess()) {
            return;
        }
        ResultInfo details = resultStatus.getDetails();
        ControllerError controllerError=ControllerError.cError_serverError;
        reportError(controllerError, "An action failed with the following error: " + resultStatus.getResultCode().name());
        // The details source picks the second message, and the numeric code is only logged.
        switch ((details.getSource())) {
            case HTTP_ERROR:
                reportError(controllerError, "HTTP error:\nThis could be caused by connection or authentication problems, please check your configuration and/or your network settings.");
                log("HTTP Error code: " + details.getCode());
                break;
            case BACKEND_ERROR:
                reportError(controllerError, "Backend error:\nThis is usually caused by invalid configuration data (invalid mobileAppId), incorrect requests (wrong state, not registered) or by problems on the backend system.");
                log("Back-end error code (LEGIC Connect): " + details.getCode());
                break;
            case SDK_ERROR:
                reportError(ControllerError.cError_hardwareError, "SDK internal error:\nYou probably tried actions that are not allowed (unsupported interfaces, activation of non-deployed files, invalid data).");
                log("SDK error code: " + details.getErrorCode());
                break;
            default:
                reportError(controllerError, "Unknown error reason: " + details.toString());
                break;
        }
        log("Full error description:\n" + details);
    }

    private void log(String text) {
    }

    private void logDebug(String text) {
    }

    /**
     * The constant name is sent as the operation parameter of the server log call, and Error also
     * adds a prefix to the message.
     */
    private enum LogType {
        Event,
        Status,
        Error
    }

    /**
     * Only cSyncronization_complete is tested anywhere. The other values record that a sync
     * started or failed.
     */
    private enum SyncState {
        cSyncronization_started, cSyncronization_failed, cSyncronization_complete
    }


}
