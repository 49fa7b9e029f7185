/*
 * Backend that GattServerManager consults on each GATT request. It maps a device to a connection
 * and supplies read chunks by offset. It takes written data and returns false to mark the
 * connection busy. It also hears of MTU changes, added services and finished reads.
 */
package gatt;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

import device.BleConnection;

public interface GattRequestHandler {

    BleConnection getConnection(BluetoothDevice device);

    byte[] readValue(BleConnection connection, int offset);

    void onServiceAdded(UUID service, boolean success);

    boolean writeValue(BleConnection connection, int offset, byte[] value, boolean complete);

    void onMtuChanged(BluetoothDevice device, int mtu);

    void completeRead(BleConnection connection);
}
