/*
 * GATT server wrapper that hosts services and passes client requests on one read and one write
 * characteristic to a GattRequestHandler. init must run before open, which retries, then clears
 * services; close releases the server. A one-permit semaphore allows only one pending service add
 * or remove, and addService holds the permit until onServiceAdded releases it. A write the handler
 * refuses marks the connection busy, which fails the next read. A read chunk shorter than the MTU
 * ends the read.
 */
package gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import device.BleConnection;
import gatt.status.PluginConnectionError;
import gatt.status.PluginException;
import device.BleEvent;

/**
 * GATT server that forwards client read and write requests to a request handler.
 */
public class GattServerManager extends BluetoothGattServerCallback {

    /**
     * Single permit for service changes, held from a successful addService call until its
     * onServiceAdded callback.
     */
    private final Semaphore semaphore = new Semaphore(1);
    private final Object lock = new Object();
    private BluetoothGattServer gattServer;
    private ConnectionListener connectionListener;
    private Context context;
    private BluetoothManager bluetoothManager;
    private GattRequestHandler requestHandler;
    /**
     * Only writes to this characteristic are accepted; writes to any other get
     * GATT_WRITE_NOT_PERMITTED.
     */
    private final UUID writeCharUuid = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
    /**
     * Only reads of this characteristic are served; any other gets GATT_READ_NOT_PERMITTED.
     */
    private final UUID readCharUuid = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");


    private void sendError(BluetoothDevice device, int requestId, int status) {
        try {
            // Exceptions are swallowed, so a response sent after close, when gattServer is null,
            // has no effect.
            gattServer.sendResponse(device, requestId, status, 0, null);
        } catch (Exception e) {
        }
    }

    private void sendData(BluetoothDevice device, int requestId, int offset, byte[] data) {
        try {
            gattServer.sendResponse(device, requestId, 0, offset, data);
        } catch (Exception e) {
        }
    }


    private void acquirePermit() throws PluginException {
        try {
            // Waits up to one second. A timeout and an interrupt both surface as GeneralError,
            // since the catch also wraps the exception thrown here.
            if (!semaphore.tryAcquire(1000, TimeUnit.MILLISECONDS)) {
                throw new PluginException(PluginConnectionError.GeneralError);
            }
        } catch (Exception e) {
            throw new PluginException(PluginConnectionError.GeneralError);
        }
    }

    private void releasePermit() {
        semaphore.release();
    }

    public void close() {
        synchronized (lock) {
            if (gattServer != null) {
                gattServer.close();
                gattServer = null;
            }
        }
    }

    /**
     * Must come before open, which uses the stored context and manager, and before any callback,
     * which uses the request handler.
     */
    public void init(Context context, BluetoothManager bluetoothManager, GattRequestHandler requestHandler) {
        this.context = context;
        this.requestHandler = requestHandler;
        this.bluetoothManager = bluetoothManager;
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public boolean cancelConnection(BleConnection connection) {
        synchronized (lock) {
            try {
                gattServer.cancelConnection(connection.getDevice());
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    public boolean addService(BleEvent event) {
        synchronized (lock) {
            boolean ret = false;
            boolean held = false;
            try {
                // Blocks for up to one second if another add or remove is still pending.
                acquirePermit();
                held = true;
                ret = gattServer.addService(event.getService());
            } catch (Exception e) {
                // a permit taken is released below
            } finally {
                // On a true result the permit stays taken for onServiceAdded to release. On a
                // false result or an exception it is released here.
                if (held && !ret) {
                    releasePermit();
                }
            }
            return ret;
        }
    }

    public boolean connect(BleConnection connection) {
        synchronized (lock) {
            try {
                return gattServer.connect(connection.getDevice(), false);
            } catch (Exception e) {
                return false;
            }
        }
    }

    public boolean removeService(BleEvent event) {
        synchronized (lock) {
            boolean held = false;
            try {
                // Taking the permit makes removal wait for a pending add to report back.
                acquirePermit();
                held = true;
                return gattServer.removeService(event.getService());
            } catch (Exception e) {
                return false;
            } finally {
                // Unlike add, removal completes at once, so a permit taken is released here.
                if (held) {
                    releasePermit();
                }
            }
        }
    }

    public boolean isOpen(){
        return gattServer!=null;
    }


    public boolean open() {
        synchronized (lock) {
            // The loop stops as soon as a server exists, and with an already open server it makes
            // no attempt. When every attempt fails: attempt 1, count 2, sleep; attempt 2, count 3,
            // sleep; attempt 3, count 4, stop.
            int count = 1;
            // up to three attempts, 100 ms apart
            while (gattServer == null
                    && (gattServer = bluetoothManager.openGattServer(context, this)) == null
                    && ++count < 4) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // nothing to do here
                }
            }

            if (gattServer != null) {
                // Runs on every successful open, including on a server that was already open, so
                // any services it hosted are removed.
                gattServer.clearServices();
                return true;
            }
            return false;
        }
    }

    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
        if (!characteristic.getUuid().equals(readCharUuid)) {
            sendError(device, requestId, BluetoothGatt.GATT_READ_NOT_PERMITTED);
            return;
        }
        UUID serviceUuid = characteristic.getService().getUuid();
        // A device without a connection gets no response at all.
        BleConnection connection = requestHandler.getConnection(device);
        if (connection == null) {
            return;
        }
        connection.setServiceUuid(serviceUuid);
        // The busy flag is consumed here. A read right after a refused write is rejected and
        // clears the flag, so the following read is served.
        boolean busy = connection.isBusy();
        connection.setBusy(false);
        if (busy) {
            sendError(connection.getDevice(), requestId, BluetoothGatt.GATT_READ_NOT_PERMITTED);
            return;
        }

        byte[] value = requestHandler.readValue(connection, offset);
        if (value == null) {
            sendError(connection.getDevice(), requestId, BluetoothGatt.GATT_READ_NOT_PERMITTED);
            return;
        }
        sendData(connection.getDevice(), requestId, 0, value);
        // A chunk shorter than the MTU marks the end. With an MTU of 185, a 185-byte chunk expects
        // more reads, while a 40-byte chunk completes the read.
        if (value.length < connection.getMtu()) {
            requestHandler.completeRead(connection);
        }
    }

    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        // A prepared write is one part of a longer write that finishes in onExecuteWrite; a plain
        // write is complete by itself.
        boolean complete = !preparedWrite;
        UUID serviceId = characteristic.getService().getUuid();
        if (!characteristic.getUuid().equals(writeCharUuid)) {
            sendError(device, requestId, BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
            return;
        }
        BleConnection connection = requestHandler.getConnection(device);
        if (connection == null) {
            return;
        }
        connection.setServiceUuid(serviceId);
        if (responseNeeded) {
            // The response echoes the written bytes at offset 0 and is sent before the handler
            // sees the data.
            sendData(device, requestId, 0, value);
        }
        // A refusal marks the connection busy, so the next read request is rejected.
        if (!requestHandler.writeValue(connection, offset, value, complete)) {
            connection.setBusy(true);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        // Transitions reported with a failure status never reach the listener.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }

        if (connectionListener != null) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionListener.onDeviceConnected(device);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionListener.onDeviceDisconnected(device);
            }
        }
    }

    @Override
    public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
        // A cancelled prepared write gets no response, and the handler is not told.
        if (!execute) {
            return;
        }
        // Acknowledged first; then the handler gets a null value with complete set to true, which
        // finishes the prepared write.
        sendData(device, requestId, 0, null);
        BleConnection connection = requestHandler.getConnection(device);
        if (connection == null) {
            return;
        }
        if (!requestHandler.writeValue(connection, 0, null, true)) {
            connection.setBusy(true);
        }
    }

    @Override
    public void onMtuChanged(BluetoothDevice device, int mtu) {
        requestHandler.onMtuChanged(device, mtu);
    }

    @Override
    public void onServiceAdded(int status, BluetoothGattService service) {
        // Releases the permit that addService kept, before reporting, so the next add or remove
        // can go ahead whatever the status.
        releasePermit();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            requestHandler.onServiceAdded(service.getUuid(), true);
        } else {
            requestHandler.onServiceAdded(service.getUuid(), false);
        }
    }
}
