/*
 * Tests the plugin's interface lifecycle as the SDK core sees it through ReaderFixture. The tests
 * activate and deactivate the BLE peripheral and central roles, check the recorded events, and
 * check that the plugin lock is free afterwards. They check that a reader's advertisement arrives
 * as onReaderFound with its report. They also check that the lock is handed back when the core's
 * handler throws during HCE activation or deactivation. The last test calls BleController directly
 * and checks that calls waiting for a lock held by init give up with PluginException.
 */
package plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import ble.controller.BleController;

import gatt.status.BleListener;
import gatt.status.PluginException;

import model.DataBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import plugin.types.InterfaceKind;
import plugin.types.InterfaceStatus;
import plugin.types.PluginAddressingMode;

import stubs.BleDoorReader;
import stubs.ShadowGattServerLink;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * S6: the SDK core activates and deactivates the BLE interfaces through the plugin, and a reader's
 * advertisement in the phone's scan reaches it as a reader found.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowGattServerLink.class)
public class PluginInterfacesTest {

    @Test
    public void bleRolesActivateThenDeactivate() throws Exception {
        ReaderFixture fixture = new ReaderFixture();

        assertTrue(fixture.plugin.activateInterface(ReaderFixture.PROJECT, PluginAddressingMode.ProjectIdMode, InterfaceKind.BLE_PERIPHERAL));
        // Idles the main looper so that pending work from the peripheral activation runs before
        // the central role is requested.
        ReaderFixture.idle();
        assertTrue(fixture.plugin.activateInterface(ReaderFixture.PROJECT, PluginAddressingMode.ProjectIdMode, InterfaceKind.BLE_CENTRAL));
        // Only the central role is awaited, but by then both activations must have been reported,
        // peripheral first.
        fixture.awaitActivated(InterfaceKind.BLE_CENTRAL);
        List<Object[]> activated = fixture.calls("onInterfaceActivated");
        assertEquals(2, activated.size());
        assertEquals(InterfaceKind.BLE_PERIPHERAL, activated.get(0)[3]);
        assertEquals(InterfaceKind.BLE_CENTRAL, activated.get(1)[3]);
        // Index 2 of a setInterfaceStatus record is the status, and at least one record must be
        // ACTIVATED.
        assertTrue(fixture.calls("setInterfaceStatus").stream().anyMatch(call -> call[2] == InterfaceStatus.ACTIVATED));

        assertTrue(fixture.plugin.deactivateInterface(ReaderFixture.PROJECT, PluginAddressingMode.ProjectIdMode, InterfaceKind.BLE_PERIPHERAL));
        assertTrue(fixture.plugin.deactivateInterface(ReaderFixture.PROJECT, PluginAddressingMode.ProjectIdMode, InterfaceKind.BLE_CENTRAL));
        // Both deactivations are recorded without idling, so they are reported before
        // deactivateInterface returns.
        assertEquals(2, fixture.calls("onInterfaceDeactivated").size());
        // A free permit shows that every acquireLock was matched by a releaseLock.
        assertEquals(1, fixture.lock.availablePermits());
    }

    @Test
    public void advertisingReaderIsFound() throws Exception {
        ReaderFixture fixture = new ReaderFixture();
        fixture.plugin.activateInterface(ReaderFixture.PROJECT, PluginAddressingMode.ProjectIdMode, InterfaceKind.BLE_CENTRAL);
        fixture.awaitActivated(InterfaceKind.BLE_CENTRAL);

        // The advertisement carries 1, the payload AB CD and -30; the checks below expect the 1 to
        // arrive as PacketMode.SLEEP.
        new BleDoorReader("00:11:22:33:44:55", ReaderFixture.PROJECT).advertise(1, new byte[]{(byte) 0xAB, (byte) 0xCD}, -30);

        List<Object[]> found = fixture.calls("onReaderFound");
        assertEquals(1, found.size());
        // In onReaderFound, index 1 is the interface kind and index 2 is the report.
        assertEquals(InterfaceKind.BLE_CENTRAL, found.get(0)[1]);
        DataBuffer report = (DataBuffer) found.get(0)[2];
        assertEquals(DataBuffer.PacketMode.SLEEP, report.getMode());
        assertArrayEquals(new byte[]{(byte) 0xAB, (byte) 0xCD}, report.getPayload());
        assertEquals(-30, report.getRssi());
        // The report's UUID is not fixed here; it only has to be present.
        assertNotNull(report.getUuid());
    }

    @Test
    public void lockIsReleasedWhenTheCoreFailsOnAnActivationOrDeactivation() throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        ReaderFixture fixture = new ReaderFixture();

        // From now on the core's onInterfaceDeactivated handler throws, while activation is
        // unaffected, so the next line still succeeds.
        fixture.failing = "onInterfaceDeactivated";
        assertTrue(fixture.plugin.activateInterface(ReaderFixture.PROJECT, PluginAddressingMode.ProjectIdMode, InterfaceKind.HCE));
        // The core's exception reaches the caller of deactivateInterface unchanged, even though
        // the call was already recorded.
        assertThrows(IllegalStateException.class,
                () -> fixture.plugin.deactivateInterface(ReaderFixture.PROJECT, PluginAddressingMode.ProjectIdMode, InterfaceKind.HCE));
        assertEquals(1, fixture.calls("onInterfaceDeactivated").size());
        assertEquals(1, fixture.lock.availablePermits());

        // Now activation throws; the count of 2 below includes the successful activation at the
        // start of the test.
        fixture.failing = "onInterfaceActivated";
        assertThrows(IllegalStateException.class,
                () -> fixture.plugin.activateInterface(ReaderFixture.PROJECT, PluginAddressingMode.ProjectIdMode, InterfaceKind.HCE));
        assertEquals(2, fixture.calls("onInterfaceActivated").size());
        // The lock is free after either failure, so the plugin releases it even when the core
        // throws.
        assertEquals(1, fixture.lock.availablePermits());
    }

    @Test
    public void bleCallsStayExcludedAfterWaitingInVain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // init below runs with the adapter in STATE_ON.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setState(BluetoothAdapter.STATE_ON);
        BleController controller = new BleController();
        List<Boolean> timedOut = new CopyOnWriteArrayList<>();
        // While init holds the lock and reports the first role state, two calls from another thread
        // wait for it in turn.
        BleListener listener = (BleListener) Proxy.newProxyInstance(BleListener.class.getClassLoader(),
                new Class[]{BleListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onInterfaceState") && timedOut.isEmpty()) {
                        Thread other = new Thread(() -> {
                            for (int i = 0; i < 2; i++) {
                                try {
                                    // Each call is expected to give up and throw PluginException,
                                    // which is recorded as true; a call that returned would record
                                    // false.
                                    controller.confirmConnection(UUID.randomUUID());
                                    timedOut.add(false);
                                } catch (PluginException e) {
                                    timedOut.add(true);
                                }
                            }
                        });
                        other.start();
                        other.join();
                    }
                    return null;
                });

        // The listener is invoked from inside init, so the two waits happen while init holds the
        // lock.
        controller.init(app, listener, new byte[16]);

        // Both waits must give up, and the second shows that the first failed wait did not let the
        // next call through.
        assertEquals(Arrays.asList(true, true), timedOut);
    }
}
