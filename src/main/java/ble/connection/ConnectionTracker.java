/*
 * Tracks BLE links reported by the GATT server manager and runs at most one outgoing connection
 * attempt at a time. connect creates a central connection, aborts any other pending attempt, and
 * arms a timeout on the main looper. stopActive confirms the attempt and parks it as
 * disconnect_device, and cancelAll or the next connect tears that parked link down. Connected
 * devices live in a map keyed by Bluetooth address and guarded by lock. Connect, disconnect and
 * failure outcomes are reported to the callback.
 */
package ble.connection;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.UUID;

import device.BleConnection;

import blelib.FailureReason;

import gatt.ConnectionListener;
import gatt.GattServerManager;

import gatt.status.InterfaceType;

public class ConnectionTracker implements ConnectionListener {
    private final GattServerManager connector;
    private final byte[]               key;
    private final HashMap              devices;
    private final ConnectionTrackerCallback callback;
    private final Object               lock   = new Object();
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the timeout of the latest startConnection call in milliseconds. It is read only to
     * build the timeout failure text.
     */
    private int timeout_value;
    /**
     * Holds the attempt waiting for confirmation by stopActive, or null when none is pending.
     */
    private BleConnection active_device;
    /**
     * Holds the confirmed attempt, whose link is cancelled by the next connect, by cancelAll, or
     * by a disconnect event for that same connection.
     */
    private BleConnection disconnect_device;

    public ConnectionTracker(GattServerManager connector,
                             byte[]                key,
                             ConnectionTrackerCallback callback) {
        this.connector = connector;
        this.callback = callback;

        this.devices = new HashMap(10);
        // The key is cloned, so later changes to the caller's array do not reach connections built
        // here.
        this.key = key.clone();

        // Registering here routes the manager's connect and disconnect events into
        // onDeviceConnected and onDeviceDisconnected.
        this.connector.setConnectionListener(this);

        timeout_value       = 0;
        active_device       = null;
        disconnect_device   = null;
    }

    private BleConnection findByUuid(UUID uuid)
    {
        if (uuid == null)
        {
            return null;
        }

        synchronized (lock)
        {
            // Scans the map values in order, and the first connection whose id equals uuid is
            // returned.
            for (Object entry : devices.values())
            {
                BleConnection el = (BleConnection) entry;

                if (el.getId().equals(uuid))
                {
                    return el;
                }
            }
        }

        return null;
    }

    private void cancelTimeout()
    {
        handler.removeCallbacks(timeoutTask);
    }

    /**
     * One shared Runnable lets cancelTimeout remove exactly the callback that scheduleTimeout
     * posted.
     */
    final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };

    private void scheduleTimeout(int a_timeoutMs)
    {
        handler.postDelayed(timeoutTask, a_timeoutMs);
    }

    private void finishActive(FailureReason reason)
    {
        if (active_device == null)
        {
            return;
        }

        cancelTimeout();

        // The attempt is cleared before disconnecting, so a repeated finishActive call returns
        // early.
        final BleConnection finished = active_device;

        active_device       = null;

        disconnectConnection(finished);

        String error_desc;

        // For example, connect(device, 5000) followed by the timeout gives the text "timeout of
        // 5000 milliseconds reached".
        if (reason == FailureReason.Timeout)
        {
            error_desc      = "timeout of " + timeout_value + " milliseconds reached";
        }
        else if (reason == FailureReason.AbortByApp)
        {
            error_desc      = "aborted by app";
        }
        else
        {
            error_desc      = "Unknown error";
        }

        callback.onFailed(finished, reason, error_desc);
    }

    private boolean putDevice(BluetoothDevice entry,
                              InterfaceType role)
    {
        if (entry == null)
        {
            return false;
        }

        synchronized (lock)
        {
            BleConnection dev = newConnection(entry, role);
            // A device that connects again under the same address replaces its earlier entry.
            devices.put(entry.getAddress(), dev);

            return true;
        }
    }

    private boolean disconnectConnection(BleConnection connection)
    {
        if (connection == null)
        {
            return false;
        }

        boolean res         = connector.cancelConnection(connection);

        // Only a successful cancel runs the disconnect handling. That handling removes the map
        // entry and notifies the callback if the device was tracked.
        if (res)
        {
            onDeviceDisconnected(connection.getDevice());
        }

        return res;
    }

    private boolean startConnection(BleConnection connection,
                                    int timeoutMs)
    {
        if (connection == null)
        {
            return false;
        }

        // The value is stored before connecting, so a failure message reports the timeout of this
        // attempt.
        timeout_value       = timeoutMs;

        if (!connector.connect(connection))
        {
            return false;
        }

        // The timeout is armed only after the manager accepts the attempt, so a refused attempt
        // returns false with no timer running.
        scheduleTimeout(timeoutMs);

        return true;
    }

    private void onTimeout()
    {
        finishActive(FailureReason.Timeout);
    }

    private BleConnection createCentralConnection(BluetoothDevice device)
    {
        return new BleConnection(device,
                key,
                InterfaceType.BLE_Central
        );
    }

    private BleConnection newConnection(BluetoothDevice dev,
                                        InterfaceType role)
    {
        return new BleConnection(dev, key, role);
    }

    private BleConnection getDevice(BluetoothDevice device)
    {
        if (device == null)
        {
            return null;
        }

        synchronized (lock) {
            return (BleConnection) devices.get(device.getAddress());
        }
    }

    private boolean removeDevice(BluetoothDevice device)
    {
        if (device == null)
        {
            return false;
        }

        synchronized (lock) {
            return devices.remove(device.getAddress()) != null;
        }
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        // Devices not in the map, such as ones never reported as connected, are ignored.
        BleConnection disconnect = findDevice(device);

        if (disconnect == null) {
            return;
        }

        if (active_device != null && disconnect.equals(active_device))
        {
            // a pending connection attempt is left to its timeout
        }

        // A disconnect event for the parked confirmed link clears that slot and also cancels the
        // link through the manager.
        if (disconnect_device != null && disconnect.equals(disconnect_device))
        {
            BleConnection target = disconnect_device;
            disconnect_device = null;
            disconnectConnection(target);
        }

        // The callback fires only when this call removed the entry, so duplicate disconnect events
        // notify once.
        if (!removeDevice(device))
        {
            return;
        }

        callback.onDisconnected(disconnect);
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) { if (!putDevice(device, InterfaceType.BLE_Unknown)) {
        return;
    }

        BleConnection connection = findDevice(device);

        callback.onConnected(connection);
    }
	
	public boolean connect(BluetoothDevice device,
                           int timeoutValueMs)
	{
        if (connector == null) {
            return false;
        }

        BleConnection target = createCentralConnection(device);

        // A target equal to the pending attempt returns true without restarting the attempt or its
        // timeout.
        if (active_device != null) {
            if (target.equals(active_device)) {
                return true;
            }

            // A different pending attempt is failed with AbortByApp, which cancels it and reports
            // onFailed before the new attempt starts.
            finishActive(FailureReason.AbortByApp);
        }

        // Any parked confirmed link is cancelled before the new attempt begins.
        if (disconnect_device != null) {
            BleConnection tmp_connection = disconnect_device;
            disconnect_device = null;
            disconnectConnection(tmp_connection);
        }

        // Set before startConnection, so a refused start can be reported through finishActive with
        // this target.
        active_device = target;
		boolean res = startConnection(target, timeoutValueMs);
		
		if (!res)
		{
			// A refused start clears the attempt and reports GeneralError with the text "Unknown
			// error".
			finishActive(FailureReason.GeneralError);
		}
		
		return res;
	}

    public BleConnection createConnection(BluetoothDevice device,
                                          InterfaceType role)
    {
        return newConnection(device, role);
    }
	
	public boolean stopActive(UUID device_id)
	{
        if (active_device == null)
        {
            return false;
        }

        // The id is looked up only among connected devices, so the pending target must already be
        // in the map for confirmation to succeed.
        BleConnection disconnect = findByUuid(device_id);

        if (disconnect == null)
        {
            return false;
        }

        if (!active_device.equals(disconnect))
        {
            return false;
        }

        // Marks the connection as connected and stops its timeout, then moves it from the pending
        // slot to the parked one.
        disconnect.setConnected();

        cancelTimeout();

        disconnect_device   = active_device;
        active_device       = null;

		return true;
	}
	
	public void cancelAll()
	{
        // Any pending attempt fails as AbortByApp. The parked link is then cancelled without a
        // failure callback.
        if (active_device != null)
        {
            finishActive(FailureReason.AbortByApp);
        }

        if (disconnect_device != null)
        {
            BleConnection tmp_connection = disconnect_device;
            disconnect_device = null;
            disconnectConnection(tmp_connection);
        }
	}
	
	public BleConnection findDevice(BluetoothDevice device)
	{
		return getDevice(device);
	}
	
	public boolean isActive(BluetoothDevice device)
	{
        if (active_device == null)
        {
            return false;
        }

        // Compares the Bluetooth device of the pending attempt with the given one. Returns false
        // when nothing is pending.
        BluetoothDevice dev = active_device.getDevice();

        return dev.equals(device);
	}
	
	public void refresh(BluetoothDevice device) {
        if (active_device == null) {
            return;
        }

        // Only a device matching the pending attempt is reconnected, and the timeout keeps running
        // from the original connect. A refused reconnect fails the attempt with GeneralError.
        BleConnection target = createCentralConnection(device);

        if (!active_device.equals(target)) {
            return;
        }

        if (!connector.connect(target))
        {
            finishActive(FailureReason.GeneralError);
        }
	}
}
