/*
 * Tracks which device attributes the backend has yet to learn. A flush takes the queued snapshot,
 * or else a fresh reading, and diffs it against the stored values. Any difference is handed to the
 * core and stays pending until markSent gets that same object or reset clears it. Every
 * state-changing method is synchronized on the instance, so store, flush and markSent never
 * interleave.
 */
package app.deviceinfo;

import android.os.Build;

import app.common.DeviceInfo;
import app.files.model.OsType;

import common.RfInterfaces;

import sdk.core.DatabaseHandle;
import sdk.core.SdkCoreException;

/**
 * The device information the SDK reports to the backend. The current values come from the device
 * and the SDK; the values the backend knows are the ones in the SDK storage. A flush sends the
 * fields that differ (the others left unset), one send at a time: its result reaches the core's
 * applyDeviceInfos, which stores the sent values or marks the send as over.
 */
public class DeviceInfoManager {

    private final DatabaseHandle handle;
    /** Stored by the core, sent by the next flush. */
    private DeviceInfo queued;
    /** The changes being sent. */
    private DeviceInfo pending;

    public DeviceInfoManager(DatabaseHandle handle) {
        this.handle = handle;
    }

    /**
     * The device's own values, without the push data. Reads no storage: the storage calls it while
     * it creates its tables.
     */
    public DeviceInfo getDeviceInfo() throws DeviceInfoException {
        // The OS version, manufacturer and model come from the Android Build constants, and OsType
        // is always ANDROID. The SDK version, interfaces and security category come from the
        // handle, which may fail.
        try {
            return new DeviceInfo(handle.getSdkVersion(), Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL,
                    null, null, handle.loadInterfaces(), OsType.ANDROID, handle.getSecurityCategory());
        } catch (SdkCoreException e) {
            throw new DeviceInfoException(e.getError(), e);
        }
    }

    /**
     * The device's values with the push data of the registration.
     */
    public DeviceInfo getCurrentDeviceInfo() throws DeviceInfoException {
        DeviceInfo device = getDeviceInfo();
        try {
            return new DeviceInfo(device.getSdkVersion(), device.getOsVersion(), device.getManufacturer(), device.getModel(),
                    handle.getPushKind(), handle.getPushToken(), device.getSupportedInterfaces(), device.getOsType(),
                    device.getSecurityCategory());
        } catch (SdkCoreException e) {
            throw new DeviceInfoException(e.getError(), e);
        }
    }

    /**
     * This replaces any earlier queued snapshot, so only the last one stored before a flush is
     * sent.
     */
    public synchronized void store(DeviceInfo deviceInfo) {
        queued = deviceInfo;
    }

    /**
     * Sends the fields of the stored (or else the current) device information that differ from
     * the values in storage. Nothing is sent while the SDK is not registered or nothing differs.
     */
    public synchronized void flushDeviceInfos() throws DeviceInfoException {
        // This returns before the queue is touched, so a snapshot stored before registration is
        // still there for the first flush after it.
        if (!handle.isRegistered()) {
            return;
        }
        // A queued snapshot is used up even if the send below fails, so the next flush falls back
        // to a fresh reading.
        DeviceInfo current = queued != null ? queued : getCurrentDeviceInfo();
        queued = null;
        // Example: if only the current model differs from the stored model, changes has the model
        // set and every other field null.
        DeviceInfo changes = changes(current, getStoredDeviceInfo());
        if (!changes.isValid()) {
            pending = null;
            return;
        }
        // The change set is recorded before the call, so it is already pending while
        // syncDeviceInfos runs. A failed call clears it again.
        pending = changes;
        try {
            handle.syncDeviceInfos(changes);
        } catch (SdkCoreException e) {
            pending = null;
            throw new DeviceInfoException(e.getError(), e);
        }
    }

    public synchronized DeviceInfo getPendingDeviceInfo() throws DeviceInfoException {
        return pending;
    }

    /**
     * The send of these changes is over; a later flush compares again.
     */
    public synchronized void markSent(DeviceInfo deviceInfo) throws DeviceInfoException {
        // The check is on identity, not equality. Only the exact object a flush made pending
        // clears it, so a result for an older send leaves a newer pending set in place.
        if (pending == deviceInfo) {
            pending = null;
        }
    }

    public synchronized void reset() {
        // Both the queue and the pending set are dropped, so a result that arrives later for the
        // old pending set no longer matches in markSent.
        queued = null;
        pending = null;
    }

    private DeviceInfo getStoredDeviceInfo() throws DeviceInfoException {
        try {
            return new DeviceInfo(handle.getStoredSdkVersion(), handle.getOsVersion(), handle.getManufacturer(),
                    handle.getModel(), handle.getPushKind(), handle.getPushToken(), handle.getSupportedInterfaces(),
                    handle.getOsType(), handle.getStoredSecurityCategory());
        } catch (SdkCoreException e) {
            throw new DeviceInfoException(e.getError(), e);
        }
    }

    /**
     * The fields of current that are set and differ from stored; the others are left unset.
     */
    private static DeviceInfo changes(DeviceInfo current, DeviceInfo stored) {
        return new DeviceInfo(
                changed(current.getSdkVersion(), stored.getSdkVersion()),
                changed(current.getOsVersion(), stored.getOsVersion()),
                changed(current.getManufacturer(), stored.getManufacturer()),
                changed(current.getModel(), stored.getModel()),
                changed(current.getPushKind(), stored.getPushKind()),
                changed(current.getPushToken(), stored.getPushToken()),
                sameInterfaces(current.getSupportedInterfaces(), stored.getSupportedInterfaces()) ? null : current.getSupportedInterfaces(),
                changed(current.getOsType(), stored.getOsType()),
                changed(current.getSecurityCategory(), stored.getSecurityCategory()));
    }

    private static <T> T changed(T current, T stored) {
        // Example: current ANDROID with stored null gives ANDROID. A null current gives null,
        // whatever is stored.
        return current != null && !current.equals(stored) ? current : null;
    }

    private static boolean sameInterfaces(RfInterfaces current, RfInterfaces stored) {
        // When either side is null, the two count as the same only if current is null. This
        // matches changed: an unset current value is never sent.
        if (current == null || stored == null) {
            return current == null;
        }
        return current.isBlePeripheral() == stored.isBlePeripheral() && current.isBleCentral() == stored.isBleCentral()
                && current.isNfcHce() == stored.isNfcHce();
    }
}
