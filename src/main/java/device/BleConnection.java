/*
 * Holds the state of one GATT link: the remote device, a derived id, the role, the service the
 * reader last used, busy and connected flags, the negotiated MTU and a transfer buffer. equals and
 * hashCode use only the device address, so a hash-based collection treats two connections to the
 * same address as one even when their roles differ. The id is a name-based UUID over the address
 * bytes followed by the key, so it stays the same for a given address and key.
 */
package device;

import android.bluetooth.BluetoothDevice;

import gatt.status.InterfaceType;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import link.TransferBuffer;

/**
 * One GATT link between the phone and a reader. Two connections are equal when they are to the same
 * device address, whatever their role. The id reported for the reader depends only on its address
 * and the library key, so the reader keeps its id from the scan to the connection.
 */
public class BleConnection {

    /**
     * ATT MTU of a link that has not negotiated another one.
     */
    private static final int DEFAULT_MTU = 23;

    private final BluetoothDevice device;
    private final UUID id;
    /**
     * Created together with the connection and never replaced, so the buffer lives exactly as long
     * as this link object.
     */
    private final TransferBuffer buffer = new TransferBuffer();
    private InterfaceType role;
    private UUID serviceUuid;
    private boolean busy;
    private boolean connected;
    private int mtu = DEFAULT_MTU;

    public BleConnection(BluetoothDevice device, byte[] key, InterfaceType role) {
        this.device = device;
        this.role = role;
        // The UTF-8 bytes of the address string come first, followed by the key bytes. Changing
        // this order or the encoding changes every id.
        byte[] address = device.getAddress().getBytes(StandardCharsets.UTF_8);
        byte[] name = new byte[address.length + key.length];
        System.arraycopy(address, 0, name, 0, address.length);
        System.arraycopy(key, 0, name, address.length, key.length);
        // nameUUIDFromBytes builds a version 3 UUID from an MD5 hash of the bytes, so the same
        // address and key always give the same id.
        this.id = UUID.nameUUIDFromBytes(name);
    }

    public UUID getId() {
        return id;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Marks a connection the phone started as confirmed by the reader.
     */
    public void setConnected() {
        connected = true;
    }

    /**
     * @param serviceUuid the phone's GATT service the reader last accessed.
     */
    public void setServiceUuid(UUID serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    /**
     * @return the phone's GATT service the reader last accessed, which identifies the activation.
     */
    public UUID getDeviceId() {
        return serviceUuid;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * @return the most bytes one read response carries on this link: the ATT MTU less the opcode.
     */
    public int getMtu() {
        // With the default MTU of 23 this returns 22; after setMtu(185) it returns 184.
        return mtu - 1;
    }

    /**
     * @param mtu the ATT MTU the link negotiated.
     */
    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public TransferBuffer getBuffer() {
        return buffer;
    }

    public InterfaceType getRole() {
        return role;
    }

    public void setRole(InterfaceType role) {
        this.role = role;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BleConnection)) {
            return false;
        }
        return device.getAddress().equals(((BleConnection) other).device.getAddress());
    }

    @Override
    public int hashCode() {
        return device.getAddress().hashCode();
    }
}
