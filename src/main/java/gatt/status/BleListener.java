/*
 * Callback contract through which a BLE-side component reports peer connects and disconnects,
 * written data, interface activation and state, plugin errors and scan results, each tagged with
 * the InterfaceType it came from.
 */
package gatt.status;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public interface BleListener {
    void onPeerConnected(UUID uuid, InterfaceType interfaceType);

    void onPeerDisconnected(UUID uuid, InterfaceType interfaceType);

    void onDataWritten(InterfaceType interfaceType, long id, AddressingMode addressingMode, byte[] data, UUID uuid);

    void onInterfaceDeactivated(InterfaceType interfaceType, long id, AddressingMode addressingMode);

    void onInterfaceActivated(InterfaceType interfaceType, long id, AddressingMode addressingMode);

    void onInterfaceState(InterfaceType interfaceType, LibState libState);

    void onPluginError(PluginConnectionError pluginConnectionError, String message, UUID uuid, InterfaceType interfaceType);

    /**
     * The only callback here that returns data; its byte array goes back to whoever raised the
     * request.
     */
    byte[] onRequest(InterfaceType interfaceType, long id, AddressingMode addressingMode, byte[] data, UUID uuid);

    void onScanResult(InterfaceType interfaceType, byte[] scanRecord, boolean connectable, long id, int rssi, int txPower, UUID uuid, BluetoothDevice bluetoothDevice);
}
