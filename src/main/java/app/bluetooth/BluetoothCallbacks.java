package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;

import device.BleEvent;

import gatt.status.InterfaceType;

import java.util.UUID;

import blelib.FailureReason;
import state.LibraryStatus;

public interface BluetoothCallbacks {

	void onServiceRemoved(BleEvent device);

	void onResponseRead(BleEvent device, byte[] buffer, UUID cuuid);

	/**
	 * The returned bytes become the reply to a write that asks for a response. Returning null
	 * makes that write fail.
	 */
	byte[] onRequest(BleEvent device, byte[] buffer, UUID cuuid);

	void onErrorOccurred(UUID suuid, InterfaceType interfaceType, FailureReason status, String message);

	void onRoleStateChanged(InterfaceType interfaceType, LibraryStatus state);

	/**
	 * data, isConnectable, txPower and signalStrength come straight from the scan result; timeMs is
	 * the wall-clock time in milliseconds when it arrived.
	 */
	void onDeviceScanned(InterfaceType roleId, SparseArray data, boolean isConnectable, long timeMs, int signalStrength, int txPower, UUID mainServiceId, BluetoothDevice device);

	void onServiceAdded(BleEvent device, boolean success);

	void onPeerConnected(UUID cuuid, InterfaceType role);

	void onPeerDisconnected(UUID cuuid, InterfaceType role);
}
