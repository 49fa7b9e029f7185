package plugin.callback;

import app.nfc.AddressingMode;
import app.nfc.InterfaceSource;
import app.nfc.InterfaceState;
import app.nfc.KeyStorageMode;

import app.files.model.FileInfo;
import app.files.model.FileInfoHolder;
import app.files.model.FileRequest;
import app.model.AppletId;
import model.DataBuffer;
import common.ErrorInfo;
import plugin.types.FileType;
import plugin.types.InterfaceKind;
import plugin.types.InterfaceStatus;
import plugin.types.PluginAddressingMode;

import sdk.core.DatabaseHandle;
import sdk.core.SdkCoreException;

import transport.MessageChannel;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The {@code PluginEventForwarder} is the concrete implementation of {@link MessageChannel}
 * that reroutes all calls of the plugin to a {@link DatabaseHandle}.
 */
public class PluginEventForwarder implements MessageChannel {
    /**
     * The {@code DatabaseHandle} instance to use.
     */
    private DatabaseHandle callback;
    /**
     * Whether the adapter holds the handle's lock for an operation whose event releases it.
     */
    private final AtomicBoolean lockTaken = new AtomicBoolean(false);

    /**
     * CONSTRUCTOR
     * Create a new {@code PluginEventForwarder} with the given {@code DatabaseHandle}.
     *
     * @param callback The {@code DatabaseHandle} to use.
     */
    public PluginEventForwarder(DatabaseHandle callback) {
        // Every event goes to this handle. The lock releases in interfaceActivated and
        // interfaceDeactivated pair with the acquireLock calls the adapter made on the same handle.
        this.callback = callback;
    }

    /**
     * Map the addressing mode from the enum used in the plugin to the enum used in the interface.
     * @param val The addressing mode used in the plugin.
     * @return Corresponding addressing mode.
     */
    private PluginAddressingMode mapAddressingMode(AddressingMode val) {
        PluginAddressingMode result;
        switch (val) {
            case ProjectIdMode:
                result = PluginAddressingMode.ProjectIdMode;
                break;
            case MobileAppIdMode:
                result = PluginAddressingMode.MobileAppIdMode;
                break;
            // Any other plugin mode is reported as MobileAppIdMode rather than failing.
            default:
                result = PluginAddressingMode.MobileAppIdMode;
        }
        return result;
    }

    /**
     * Map the file type from the enum used in the plugin to the enum used in the interface.
     * @param val The key storage mode used in the plugin.
     * @return Corresponding file type.
     */
    private FileType mapFileType(KeyStorageMode val) {
        FileType result;
        switch (val) {
            case PLAIN:
                result = FileType.PLAIN;
                break;
            case ENCRYPTED_MACED_FILE_KEYS:
                result = FileType.ENCRYPTED_MACED_FILE_KEYS;
                break;
            // Unlisted storage modes become UNKNOWN instead of throwing.
            default:
                result = FileType.UNKNOWN;
        }
        return result;
    }

    /**
     * Map the interface from the enum used in the plugin to the enum used in the interface.
     * @param val The interface used in the plugin.
     * @return Corresponding interface type.
     */
    private InterfaceKind mapInterface(InterfaceSource val) {
        InterfaceKind result;
        // A null interface throws NullPointerException here, so any event carrying a null iface
        // fails before reaching the handle.
        switch (val) {
            case BLE_PERIPHERAL:
                result = InterfaceKind.BLE_PERIPHERAL;
                break;
            case BLE_CENTRAL:
                result = InterfaceKind.BLE_CENTRAL;
                break;
            case HCE:
                result = InterfaceKind.HCE;
                break;

            // Unlisted interfaces become UNKNOWN instead of throwing.
            default:
                result = InterfaceKind.UNKNOWN;
        }
        return result;
    }

    /**
     * Map the interface state from the enum used in the plugin to the enum used in the interface.
     * @param val The interface state used in the plugin.
     * @return Corresponding interface state.
     */
    private InterfaceStatus mapInterfaceState(InterfaceState val) {
        InterfaceStatus result;
        switch (val) {
            case InterfaceStateInitDone:
                result = InterfaceStatus.HW_ENABLED;
                break;
            case InterfaceStateDisabled:
                result = InterfaceStatus.DEACTIVATED;
                break;
            case InterfaceStateEnabled:
                result = InterfaceStatus.ACTIVATED;
                break;
            // Connected, Disconnected and ErrorGeneral all collapse to OTHER, which updateState()
            // drops, so the handle never sees them.
            case InterfaceStateConnected:
                result = InterfaceStatus.OTHER;
                break;
            case InterfaceStateDisconnected:
                result = InterfaceStatus.OTHER;
                break;
            case InterfaceStateErrorNotSupported:
                result = InterfaceStatus.NOT_SUPPORTED;
                break;
            case InterfaceStateErrorNotActivated:
                result = InterfaceStatus.NOT_HW_ENABLED;
                break;
            case InterfaceStateErrorGeneral:
                result = InterfaceStatus.OTHER;
                break;
            // Unlisted states become UNKNOWN, which, unlike OTHER, is still forwarded.
            default:
                result = InterfaceStatus.UNKNOWN;
        }
        return result;
    }

    /**
     * Notes that the adapter took the handle's lock for an activation or deactivation, whose event
     * releases it.
     */
    public void takeLock() {
        this.lockTaken.set(true);
    }

    /**
     * Releases the handle's lock if an operation still holds it, so each taking is released once,
     * whether by its event or by the adapter when no event will come.
     */
    public void releaseLock() {
        if (this.lockTaken.getAndSet(false)) {
            this.callback.releaseLock();
        }
    }

    // Overrides for MessageChannel
    @Override
    public void interfaceActivated(long connectivityId, AddressingMode addrMode, InterfaceSource iface) {
        try {
            PluginAddressingMode mode = this.mapAddressingMode(addrMode);
            InterfaceKind interfaceKind = this.mapInterface(iface);

            // The handler runs while the lock taken by activateInterface() is still held. The lock is
            // released once the handler returns or throws.
            this.callback.onInterfaceActivated(connectivityId, mode, interfaceKind);
        } finally {
            this.releaseLock();
        }
    }

    @Override
    public void interfaceDeactivated(long connectivityId, AddressingMode addrMode, InterfaceSource iface) {
        try {
            PluginAddressingMode mode = this.mapAddressingMode(addrMode);
            InterfaceKind interfaceKind = this.mapInterface(iface);
            // The handler runs under the lock taken by deactivateInterface(). The lock is released once the
            // handler returns or throws.
            this.callback.onInterfaceDeactivated(connectivityId, mode, interfaceKind);
        } finally {
            this.releaseLock();
        }
    }

    @Override
    public void connectionFailed(ErrorInfo result, UUID messageId, InterfaceSource iface) {
        // Only the interface is mapped. The result and message id are passed through as received.
        InterfaceKind interfaceKind = this.mapInterface(iface);
        this.callback.onReaderConnectFailed(result, messageId, interfaceKind);
    }

    @Override
    public void receivePacket(byte[] packet, InterfaceSource iface, UUID messageId) {
        InterfaceKind interfaceKind = this.mapInterface(iface);
        this.callback.onDataReceived(packet, interfaceKind);
    }

    @Override
    public boolean storeLcMessage(byte[] packet, InterfaceSource iface, AppletId srcAppId, UUID messageId) {
        try {
            FileInfo fileInfo = new FileInfo(srcAppId.getProjectId(), srcAppId.getApplicationId());
            InterfaceKind interfaceKind = this.mapInterface(iface);
            // acknowledgePacket runs only after processPacket succeeds. Any exception from either,
            // or from the ids, yields false instead of propagating to the plugin.
            this.callback.storeReaderLcMessage(packet, interfaceKind, fileInfo);
            this.callback.onDataAvailable(interfaceKind);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void fileRead(AppletId targetAppId, AppletId srcAppId, boolean includeFileKey, InterfaceSource iface, UUID messageId, long fileVersionSrc, long fileVersionTrg) {

        try {
            // If the source file request cannot be fetched, the SdkCoreException skips the whole
            // event and nothing reaches the handle.
            FileRequest request = this.callback.getFileByName(srcAppId);
            InterfaceKind interfaceKind = this.mapInterface(iface);
            // With the file key, only the source request is passed. Otherwise the target's project
            // and application ids are wrapped and passed as well. Both versions are forwarded in
            // either case.
            if (includeFileKey) {
                this.callback.onCardRead(request, interfaceKind, fileVersionSrc, fileVersionTrg);
            } else {
                FileInfo fileInfo = new FileInfo(targetAppId.getProjectId(), targetAppId.getApplicationId());
                FileInfoHolder targetHolder = new FileInfoHolder(fileInfo);
                this.callback.onCardUpdated(targetHolder, request, interfaceKind, fileVersionSrc, fileVersionTrg);
            }
        } catch (SdkCoreException e) {
            // Events that fail in the database handle are ignored
        }
    }

    @Override
    public void fileWritten(AppletId targetAppId, AppletId srcAppId, boolean includeFileKey, InterfaceSource iface, UUID messageId, long fileVersionSrc, long fileVersionTrg) {

        try {
            // Same rule as fileRead: a failed lookup drops the event silently.
            FileRequest request = this.callback.getFileByName(srcAppId);
            InterfaceKind interfaceKind = this.mapInterface(iface);
            // With the file key, only the source request is passed. Otherwise the target's ids are
            // added in a FileInfoHolder.
            if (includeFileKey) {
                this.callback.onCardTransmitted(request, interfaceKind, fileVersionSrc, fileVersionTrg);
            } else {
                FileInfo fileInfo = new FileInfo(targetAppId.getProjectId(), targetAppId.getApplicationId());
                FileInfoHolder targetHolder = new FileInfoHolder(fileInfo);
                this.callback.onCardWritten(targetHolder, request, interfaceKind, fileVersionSrc, fileVersionTrg);
            }
        } catch (SdkCoreException e) {
            // Events that fail in the database handle are ignored
        }
    }

    @Override
    public void sessionStarted(UUID messageId, long connectivityId, AddressingMode addrMode,
                             int numRetry, InterfaceSource iface) {
        InterfaceKind interfaceKind = this.mapInterface(iface);
        // Modes other than these two produce no callback. A null mode throws NullPointerException.
        switch (addrMode) {
            case ProjectIdMode:
                this.callback.onReaderConnectedByProjectId(messageId, connectivityId, numRetry, interfaceKind);
                break;
            case MobileAppIdMode:
                this.callback.onReaderConnectedByMobileAppId(messageId, connectivityId, numRetry, interfaceKind);
                break;
        }
    }

    @Override
    public void updateState(InterfaceSource iface, InterfaceState state) {
        InterfaceKind interfaceKind = this.mapInterface(iface);
        InterfaceStatus interfaceStatus = this.mapInterfaceState(state);
        // OTHER marks interim or general states and is not forwarded.
        if (interfaceStatus == InterfaceStatus.OTHER) {
            return;
        }
        this.callback.setInterfaceStatus(interfaceKind, interfaceStatus);
    }

    @Override
    public void peerLost(UUID messageId, InterfaceSource iface) {
        InterfaceKind interfaceKind = this.mapInterface(iface);
        this.callback.onPeerLost(messageId, interfaceKind);
    }

    @Override
    public void sendEncrypted(byte[] file, KeyStorageMode keyStorageMode, InterfaceSource iface, UUID messageId) {
        // Unlisted storage modes reach the handle as FileType.UNKNOWN.
        FileType fileType = this.mapFileType(keyStorageMode);
        InterfaceKind interfaceKind = this.mapInterface(iface);
        this.callback.onBytesSent(file, fileType, interfaceKind);
    }

    @Override
    public void sendKeys(KeyStorageMode keyStorageMode, InterfaceSource iface, UUID messageId) {
        FileType fileType = this.mapFileType(keyStorageMode);
        InterfaceKind interfaceKind = this.mapInterface(iface);
        this.callback.onDataSent(fileType, interfaceKind);
    }

    @Override
    public void readerFound(InterfaceSource iface, DataBuffer errorBuffer) {
        InterfaceKind interfaceKind = this.mapInterface(iface);
        this.callback.onReaderFound(interfaceKind, errorBuffer);
    }
}
