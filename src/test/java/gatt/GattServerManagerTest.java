/*
 * Checks that GattServerManager allows only one pending service change at a time. Each test opens
 * a server on the Robolectric Bluetooth manager with BLUETOOTH_CONNECT granted, then adds a first
 * service that the stack never confirms. Later adds, and a remove of that same service, must then
 * return false, and each refusal must leave the first add pending so that it stays exclusive.
 */
package gatt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import device.BleEvent;

import gatt.status.AddressingMode;
import gatt.status.InterfaceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Service adds and removes on the phone's GATT server, one at a time; here the Bluetooth stack has
 * not yet confirmed the first added service, so its add is still pending.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GattServerManagerTest {

    private static GattServerManager openServer() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        GattServerManager server = new GattServerManager();
        // The server is initialised with the application and its Bluetooth manager, and open must
        // succeed before any service is added.
        server.init(app, (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE), null);
        assertTrue(server.open());
        return server;
    }

    private static BleEvent role(long handle) {
        return new BleEvent(handle, InterfaceType.BLE_Peripheral, AddressingMode.ProjectIdMode);
    }

    @Test
    public void addThatWaitedInVainLeavesThePendingAddExclusive() {
        GattServerManager server = openServer();
        // This add succeeds because nothing else is pending; from here on it waits for a
        // confirmation that never arrives.
        assertTrue(server.addService(role(1)));

        assertFalse(server.addService(role(2)));
        // A second refused add shows the first refusal did not clear the pending add.
        assertFalse(server.addService(role(3)));
    }

    @Test
    public void removeThatWaitedInVainLeavesThePendingAddExclusive() {
        GattServerManager server = openServer();
        BleEvent first = role(1);
        assertTrue(server.addService(first));

        // Even a remove of the pending service itself is refused, and the following refused add
        // shows it did not clear the pending state either.
        assertFalse(server.removeService(first));
        assertFalse(server.addService(role(2)));
    }
}
