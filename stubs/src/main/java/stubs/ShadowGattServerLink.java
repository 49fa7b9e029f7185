package stubs;

/*
 * Stands in for the radio side of the phone's GATT server, which Robolectric's shadow leaves out:
 * the Bluetooth stack confirms an added service (onServiceAdded) from a thread of its own, as a
 * phone's binder thread does, and a connection the phone opens to a reader (connect) comes up
 * when that reader is in range. Tests name it in @Config(shadows = ...).
 */

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.util.HashSet;
import java.util.Set;

@Implements(BluetoothGattServer.class)
public class ShadowGattServerLink extends ShadowBluetoothGattServer {

    private static ShadowGattServerLink current;
    private static final Set<String> inRange = new HashSet<>();

    @RealObject
    private BluetoothGattServer server;

    /**
     * The phone's GATT server a reader talks to: the last one that added a service or connected.
     */
    static ShadowGattServerLink current() {
        return current;
    }

    static void setInRange(BluetoothDevice reader, boolean present) {
        if (present) {
            inRange.add(reader.getAddress());
        } else {
            inRange.remove(reader.getAddress());
        }
    }

    BluetoothGattServer getServer() {
        return server;
    }

    @Implementation
    @Override
    protected boolean addService(BluetoothGattService service) {
        current = this;
        boolean added = super.addService(service);
        if (added) {
            final BluetoothGattServerCallback callback = getGattServerCallback();
            new Thread(() -> callback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, service)).start();
        }
        return added;
    }

    @Implementation
    protected boolean connect(BluetoothDevice device, boolean autoConnect) {
        current = this;
        // autoConnect is ignored: a reader out of range at this call never connects later, whereas
        // Android with autoConnect true connects once the device becomes available.
        if (inRange.contains(device.getAddress())) {
            new Handler(Looper.getMainLooper()).post(() -> notifyConnection(device));
        }
        return true;
    }

    @Resetter
    public static void reset() {
        current = null;
        inRange.clear();
    }
}
