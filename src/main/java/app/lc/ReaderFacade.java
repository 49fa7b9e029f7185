/*
 * Gives callers one entry point to the reader layer. Entry lookups, registration and the stored
 * device id and SDK version go to ReaderStore. Key listing and file deletion go to KeyStorage, and
 * connecting and interface activation go to EventDispatcher. Failures from these calls, and false
 * results where the caller needs a hard failure, are turned into ReaderException with a
 * ResultCode. Activation retries once after a deactivate, while deactivation first checks the
 * per-interface ConnectionContext held by ReaderStore. resetStorage touches all three
 * collaborators together.
 */
package app.lc;

import app.device.EventDispatcher;
import app.nfc.AddressingMode;
import app.nfc.InterfaceConfig;
import app.nfc.InterfaceSource;
import app.nfc.ResultCode;
import app.model.AppletId;
import model.DataBuffer;
import app.storage.KeyStorage;
import app.storage.StorageException;
import java.util.ArrayList;

public class ReaderFacade {
    private final KeyStorage fileStorage;
    private final EventDispatcher interfaceActivator;
    private final ReaderStore store;

    public ReaderFacade(KeyStorage keyStore, EventDispatcher interfaceControl, ReaderStore readerStore) {
        this.fileStorage = keyStore;
        this.interfaceActivator = interfaceControl;
        this.store = readerStore;
    }

    /**
     * Returns the stored config, or throws FILE_NOT_FOUND when the store has none. That exception
     * lands in the first handler and is rebuilt with the same code and its empty message; any
     * other failure becomes GENERAL_ERROR and its message is dropped.
     */
    public InterfaceConfig getEntry(AppletId key) throws ReaderException {
        try {
            InterfaceConfig entry = this.store.getEntry(key);
            if (entry != null) {
                return entry;
            }
            throw new ReaderException(ResultCode.FILE_NOT_FOUND);
        } catch (ReaderException e) {
            throw new ReaderException(e.getErrorCode(), e.getErrorMessage());
        } catch (Exception e) {
            throw new ReaderException(ResultCode.GENERAL_ERROR);
        }
    }

    /**
     * close is called before the try, so an exception from close skips both the deletion and the
     * cleanup in finally. A deletion failure is reported as GENERAL_ERROR with the cause's
     * localized message, but only after the finally block has run.
     */
    public void resetStorage() throws ReaderException {
        this.fileStorage.close();
        try {
            this.fileStorage.deleteFiles();
        } catch (Exception e) {
            throw new ReaderException(ResultCode.GENERAL_ERROR, e.getLocalizedMessage());
        } finally {
            // Runs even when deletion fails, so in-memory entries and the device id are always
            // cleared and the dispatcher is always shut down.
            this.store.clearEntries();
            // An empty array rather than null, so later getDeviceId clones still succeed.
            this.store.setDeviceId(new byte[0]);
            this.interfaceActivator.shutdown();
        }
    }

    /**
     * Adding an id that already exists replaces its config, because the store puts into a HashMap.
     * Any exception is reported as GENERAL_ERROR without its message.
     */
    public void addEntry(AppletId key, boolean enabled, boolean active, boolean persistent) throws ReaderException {
        try {
            this.store.addEntry(key, enabled, active, persistent);
        } catch (Exception e) {
            throw new ReaderException(ResultCode.GENERAL_ERROR);
        }
    }

    public void connect(DataBuffer packet, int timeout) throws ReaderException {
        // The timeout is passed through unchanged. A false result from connect becomes an
        // exception.
        if (!this.interfaceActivator.connect(packet, timeout)) {
            throw new ReaderException(ResultCode.GENERAL_ERROR, "Error while connecting to Reader");
        }
    }

    /**
     * The store keeps a clone, so later changes to data do not reach it; a null array fails in
     * clone with an unwrapped NullPointerException.
     */
    public void setDeviceId(byte[] data) {
        this.store.setDeviceId(data);
    }

    /**
     * Only BLE_PERIPHERAL, BLE_CENTRAL and HCE are handled; any other source, including LC and
     * null, throws ACTIVATE_INTERFACE_ERROR. The two BLE branches either return true or throw,
     * never false.
     */
    public boolean activateInterface(long uid, AddressingMode mode, InterfaceSource type) throws ReaderException {
        if (type == InterfaceSource.BLE_PERIPHERAL) {
            if (this.interfaceActivator.activateInterface(uid, mode, InterfaceSource.BLE_PERIPHERAL)) {
                return true;
            } else {
                // A failed first activation gets one deactivate and one retry. The deactivate's
                // result is ignored, so only the retry decides between true and the exception.
                this.interfaceActivator.deactivateInterface(uid, mode, InterfaceSource.BLE_PERIPHERAL);
                if (this.interfaceActivator.activateInterface(uid, mode, InterfaceSource.BLE_PERIPHERAL)) {
                    return true;
                } else {
                    throw new ReaderException(ResultCode.ACTIVATE_INTERFACE_ERROR, "Activation on BLE_PERIPHERAL failed");
                }
            }
        } else if (type == InterfaceSource.BLE_CENTRAL) {
            if (this.interfaceActivator.activateInterface(uid, mode, InterfaceSource.BLE_CENTRAL)) {
                return true;
            }
            // Same single deactivate-and-retry as the peripheral branch.
            this.interfaceActivator.deactivateInterface(uid, mode, InterfaceSource.BLE_CENTRAL);
            if (this.interfaceActivator.activateInterface(uid, mode, InterfaceSource.BLE_CENTRAL)) {
                return true;
            }
            throw new ReaderException(ResultCode.ACTIVATE_INTERFACE_ERROR, "Activation on BLE_CENTRAL failed");
        } else if (type != InterfaceSource.HCE) {
            throw new ReaderException(ResultCode.ACTIVATE_INTERFACE_ERROR, "Unknown interface");
        } else {
            // For HCE, a failed check triggers finishHceDeactivation and a deactivate, and a recheck
            // must then pass. The result of the final activate is returned rather than thrown.
            if (!this.interfaceActivator.checkInterface(uid, mode, InterfaceSource.HCE)) {
                this.interfaceActivator.finishHceDeactivation(uid, mode, InterfaceSource.HCE);
                this.interfaceActivator.deactivateInterface(uid, mode, InterfaceSource.HCE);
                if (!this.interfaceActivator.checkInterface(uid, mode, InterfaceSource.HCE)) {
                    throw new ReaderException(ResultCode.ACTIVATE_INTERFACE_ERROR, "Activation on HCE interface failed");
                }
            }
            return this.interfaceActivator.activateInterface(uid, mode, InterfaceSource.HCE);
        }
    }

    public boolean isInterfaceActive(InterfaceSource interfaceSource) {
        return this.interfaceActivator.isInterfaceActive(interfaceSource);
    }

    /**
     * Only StorageException is translated, to GENERAL_ERROR with its localized message; unchecked
     * exceptions from storage pass through unchanged.
     */
    public ArrayList listKeys() throws ReaderException {
        try {
            return this.fileStorage.listKeys();
        } catch (StorageException e) {
            throw new ReaderException(ResultCode.GENERAL_ERROR, e.getLocalizedMessage());
        }
    }

    /**
     * Stored as a clone, as in setDeviceId.
     */
    public void setSdkVersion(byte[] data) {
        this.store.setSdkVersion(data);
    }

    /**
     * As with activation, only the two BLE sources and HCE are accepted, and anything else throws
     * DEACTIVATE_INTERFACE_ERROR. The context lookup is never null for these three, since
     * ReaderStore creates one per source in its constructor.
     */
    public boolean deactivateInterface(long uid, AddressingMode mode, InterfaceSource interfaceType) throws ReaderException {
        boolean result;
        if (interfaceType == InterfaceSource.BLE_PERIPHERAL) {
            ConnectionContext pendingConnection = this.store.getInterfaceState(InterfaceSource.BLE_PERIPHERAL);
            // A pending answer on the same uid and mode defers deactivation: the context is
            // flagged to wait for the response, and false is returned without deactivating.
            if (pendingConnection.isPendingAnswer() && pendingConnection.getCounter() == uid && pendingConnection.getAddressingMode() == mode) {
                pendingConnection.setWaitingForResponse(true);
                return false;
            }
            result = this.interfaceActivator.deactivateInterface(uid, mode, InterfaceSource.BLE_PERIPHERAL);
            if (result) {
                return result;
            }
            throw new ReaderException(ResultCode.DEACTIVATE_INTERFACE_ERROR, "Deactivation on BLE peripheral interface failed");
        } else if (interfaceType == InterfaceSource.BLE_CENTRAL) {
            // Same pending-answer deferral as the peripheral branch, checked against the central
            // context.
            ConnectionContext pendingConnection = this.store.getInterfaceState(InterfaceSource.BLE_CENTRAL);
            if (pendingConnection.isPendingAnswer() && pendingConnection.getCounter() == uid && pendingConnection.getAddressingMode() == mode) {
                pendingConnection.setWaitingForResponse(true);
                return false;
            }
            result = this.interfaceActivator.deactivateInterface(uid, mode, InterfaceSource.BLE_CENTRAL);
            if (result) {
                return result;
            }
            throw new ReaderException(ResultCode.DEACTIVATE_INTERFACE_ERROR, "Deactivation on BLE central interface failed");
        } else if (interfaceType != InterfaceSource.HCE) {
            throw new ReaderException(ResultCode.DEACTIVATE_INTERFACE_ERROR, "Unknown interface");
        } else {
            ConnectionContext pendingConnection = this.store.getInterfaceState(InterfaceSource.HCE);
            if (pendingConnection.isPendingAnswer() && pendingConnection.getCounter() == uid && pendingConnection.getAddressingMode() == mode) {
                pendingConnection.setWaitingForResponse(true);
                return false;
            } else if (!this.interfaceActivator.finishHceDeactivation(uid, mode, InterfaceSource.HCE)) {
                return false;
            } else {
                if (this.interfaceActivator.deactivateInterface(uid, mode, InterfaceSource.HCE)) {
                    return true;
                }
                throw new ReaderException(ResultCode.DEACTIVATE_INTERFACE_ERROR, "Deactivation on HCE interface failed");
            }
        }
    }

    /**
     * Reports the dispatcher's started state; resetStorage shuts that dispatcher down.
     */
    public boolean isReady() {
        return this.interfaceActivator.isStarted();
    }
}
