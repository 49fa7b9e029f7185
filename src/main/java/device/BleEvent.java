/*
 * Describes one BLE activation by its handle, role and addressing mode, and builds the matching
 * GATT service on demand. The service UUID is derived from those three values alone, so two events
 * with equal values share a UUID and DeviceManager treats them as the same activation. The state
 * starts at Init and is changed only by callers. The built service is cached and reused.
 */
package device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import gatt.status.AddressingMode;
import gatt.status.InterfaceType;

import java.util.UUID;

import state.ServiceState;

/**
 * One activation of a BLE role for a handle (the project id or the mobile app id) and an addressing
 * mode: the GATT service the phone offers readers for it, the BLE counterpart of hce.HceService.
 */
public class BleEvent {

    /**
     * High 32 bits of every service UUID the library builds; the role and the addressing mode fill
     * the low 32 bits of the high half, the handle the low half.
     */
    private static final long UUID_PREFIX = 0xFD170000L << 32;
    private static final UUID WRITE_CHARACTERISTIC = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
    private static final UUID READ_CHARACTERISTIC = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");

    private final long handle;
    private final InterfaceType role;
    private final AddressingMode mode;
    private ServiceState state;
    private BluetoothGattService service;

    public BleEvent(long handle, InterfaceType role, AddressingMode mode) {
        this.handle = handle;
        this.role = role;
        this.mode = mode;
        // Every new event starts in Init; DeviceManager moves it to Added when it offers the event
        // to the server.
        this.state = ServiceState.Init;
    }

    /**
     * The UUID of the service for a handle, role and addressing mode. For example handle 0x2A, BLE
     * central, project id mode gives fd170000-0001-0000-0000-00000000002a.
     */
    public static UUID createUuid(long handle, InterfaceType role, AddressingMode mode) {
        // The role ordinal is shifted into bits 16 and up of the high half, and the mode ordinal
        // fills its low 16 bits. Both ordinals must therefore stay below 65536, and reordering
        // either enum changes every UUID.
        return new UUID(UUID_PREFIX | ((long) role.ordinal() << 16) | mode.ordinal(), handle);
    }

    public UUID getUuid() {
        return createUuid(handle, role, mode);
    }

    public long getHandle() {
        return handle;
    }

    public InterfaceType getRole() {
        return role;
    }

    public AddressingMode getMode() {
        return mode;
    }

    public ServiceState getState() {
        return state;
    }

    public void setState(ServiceState state) {
        this.state = state;
    }

    /**
     * The GATT service of this activation: the reader writes a command to its write characteristic
     * and reads the response from its read characteristic. The same instance serves adding and
     * removing the service.
     */
    public synchronized BluetoothGattService getService() {
        // synchronized so two threads cannot each build an instance. The UUID comes from final
        // fields, so the cached service never goes stale.
        if (service == null) {
            service = new BluetoothGattService(getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE_CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            service.addCharacteristic(new BluetoothGattCharacteristic(READ_CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        }
        return service;
    }
}
