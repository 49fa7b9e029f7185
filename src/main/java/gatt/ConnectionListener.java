/*
 * Receives devices connecting to or disconnecting from the GATT server; GattServerManager calls it
 * only for transitions with a success status.
 */
package gatt;

import android.bluetooth.BluetoothDevice;

public interface ConnectionListener {

    void onDeviceDisconnected(BluetoothDevice device);

    void onDeviceConnected(BluetoothDevice device);
}
