/*
 * Caches the status of each interface in an EnumMap and only allows activation of interfaces
 * registered with the backend. Status queries read only the cache, which the plugin keeps current
 * through setStatus, while activate and deactivate just pass the request to the handle. Access to
 * the map is synchronized on the map itself, while the enabled flag is a plain field.
 */
package app.interfaces;

import app.files.model.FileRequest;

import common.RfInterfaces;

import plugin.types.InterfaceKind;
import plugin.types.InterfaceStatus;
import plugin.types.PluginAddressingMode;

import sdk.core.DatabaseHandle;
import sdk.core.ErrorCode;
import sdk.core.ErrorFactory;
import sdk.core.SdkCoreException;

import java.util.EnumMap;
import java.util.Map;

/**
 * Keeps the state the plugin reports for each RF interface, and activates and deactivates the
 * interfaces through the SDK core. Both finish later: the plugin reports the new state through
 * setStatus. While enabled, each changed file is reported to the file listeners.
 */
public class InterfaceManager {

    private final DatabaseHandle handle;
    /**
     * An interface with no reported status reads as UNKNOWN.
     */
    private final Map<InterfaceKind, InterfaceStatus> states;
    private boolean enabled;

    public InterfaceManager(DatabaseHandle handle) {
        this.handle = handle;
        this.states = new EnumMap<>(InterfaceKind.class);
        // File changes are not passed on until setEnabled(true) is called.
        this.enabled = false;
    }

    /**
     * Only an interface the SDK registered with the backend can be activated.
     */
    public void activate(long id, PluginAddressingMode mode, InterfaceKind kind) throws InterfaceException {
        // Registration is read from the handle on every call, so a change applies at once. The
        // status cache plays no part here.
        if (!isRegistered(kind)) {
            throw new InterfaceException(ErrorFactory.create(ErrorCode.INTERFACE_NOT_REGISTERED, "RF interface " + kind + " not registered"));
        }
        try {
            handle.activatePluginInterface(id, mode, kind);
        } catch (SdkCoreException e) {
            throw new InterfaceException(e.getError(), e);
        }
    }

    /**
     * The plugin may defer the deactivation while a reader answer is pending.
     */
    public void deactivate(long id, PluginAddressingMode mode, InterfaceKind kind) throws InterfaceException {
        try {
            handle.deactivatePluginInterface(id, mode, kind);
        } catch (SdkCoreException e) {
            throw new InterfaceException(e.getError(), e);
        }
    }

    /**
     * True while the interface's hardware is on, activated or not.
     */
    public boolean isEnabled(InterfaceKind kind) throws InterfaceException {
        InterfaceStatus status = getStatus(kind);
        // DEACTIVATED counts as enabled because the hardware is still on and only the interface is
        // off. UNKNOWN, which includes a kind never reported, gives false.
        return status == InterfaceStatus.HW_ENABLED || status == InterfaceStatus.ACTIVATED || status == InterfaceStatus.DEACTIVATED;
    }

    public boolean isActivated(InterfaceKind kind) throws InterfaceException {
        return getStatus(kind) == InterfaceStatus.ACTIVATED;
    }

    public boolean isAnyActive() {
        synchronized (states) {
            return states.containsValue(InterfaceStatus.ACTIVATED);
        }
    }

    public void setStatus(InterfaceKind kind, InterfaceStatus status) {
        synchronized (states) {
            // The latest report wins, and no transition check is made.
            states.put(kind, status);
        }
    }

    /**
     * The SDK's state is wiped: activated interfaces count as deactivated, the hardware states stay.
     */
    public void reset() {
        synchronized (states) {
            // Setting the value through the entry changes the map in place without changing its
            // size, so the iteration is not disturbed.
            for (Map.Entry<InterfaceKind, InterfaceStatus> entry : states.entrySet()) {
                if (entry.getValue() == InterfaceStatus.ACTIVATED) {
                    entry.setValue(InterfaceStatus.DEACTIVATED);
                }
            }
        }
    }

    /**
     * A held file changed (its state or activation); the FileManager has configured the plugin.
     */
    public void updateFile(FileRequest file) {
        // While disabled, the change is dropped rather than queued for later.
        if (enabled) {
            handle.onCardRemoved(file);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private InterfaceStatus getStatus(InterfaceKind kind) throws InterfaceException {
        // Null and UNKNOWN are rejected with WRONG_PARAMETER before the cache is read, so
        // isEnabled and isActivated throw for them instead of returning false.
        if (kind == null || kind == InterfaceKind.UNKNOWN) {
            throw new InterfaceException(ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "RF interface not supported"));
        }
        InterfaceStatus status;
        synchronized (states) {
            status = states.get(kind);
        }
        return status != null ? status : InterfaceStatus.UNKNOWN;
    }

    private boolean isRegistered(InterfaceKind kind) throws InterfaceException {
        RfInterfaces registered;
        try {
            registered = handle.getSupportedInterfaces();
        } catch (SdkCoreException e) {
            throw new InterfaceException(e.getError(), e);
        }
        // When no registered interfaces are known, nothing can be activated.
        if (registered == null) {
            return false;
        }
        // Example: HCE is allowed only when isNfcHce is true in the registered set. Any kind other
        // than the three listed gives false.
        switch (kind) {
            case BLE_PERIPHERAL:
                return registered.isBlePeripheral();
            case BLE_CENTRAL:
                return registered.isBleCentral();
            case HCE:
                return registered.isNfcHce();
            default:
                return false;
        }
    }
}
