/*
 * Runs whole door reader sessions against the plugin, with ReaderFixture acting as the SDK core
 * and recording each event it receives. The BLE test activates the central role, lets a
 * BleDoorReader advertise, and connects with the report from onReaderFound. It then selects,
 * authenticates, reads and writes the door file, checks each event, and checks that no connect
 * failure follows. The NFC test turns on host card emulation and exchanges APDUs through
 * HceApduService. The last test drives a ConnectionTracker directly to check that a confirmed
 * connection reports its end only once.
 */
package plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import ble.connection.ConnectionTracker;
import ble.connection.ConnectionTrackerCallback;

import blelib.FailureReason;

import device.BleConnection;

import gatt.GattServerManager;

import hce.HceApduService;

import model.DataBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import plugin.types.InterfaceKind;
import plugin.types.PluginAddressingMode;

import stubs.BleDoorReader;
import stubs.DoorReaderStandIn;
import stubs.NfcDoorReader;
import stubs.ShadowGattServerLink;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * S7 and S8: a door reader opens a session on the phone's door file, over BLE after the phone
 * connected to it, and over NFC host card emulation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowGattServerLink.class)
public class DoorReaderTest {

    @Test
    public void bleReaderReadsAndWritesTheDoorFile() throws Exception {
        ReaderFixture fixture = new ReaderFixture();
        // The door file is deployed and registered before the reader selects it.
        fixture.holdDoorFile();
        fixture.plugin.activateInterface(ReaderFixture.PROJECT, PluginAddressingMode.ProjectIdMode, InterfaceKind.BLE_CENTRAL);
        // A BLE role finishes activating on another thread, so one idle is not enough and the
        // fixture polls instead.
        fixture.awaitActivated(InterfaceKind.BLE_CENTRAL);
        BleDoorReader reader = new BleDoorReader("00:11:22:33:44:55", ReaderFixture.PROJECT);
        reader.advertise(0, new byte[]{1}, -30);
        // Index 2 of the first onReaderFound record is the DataBuffer report; the 2000 given to
        // connect is the span that the three-second idle further down runs past.
        fixture.plugin.connect((DataBuffer) fixture.calls("onReaderFound").get(0)[2], 2000);
        ReaderFixture.idle();

        // The select must return status 0, and as the reader's first command it starts the session
        // that the core sees as onReaderConnectedByProjectId.
        assertEquals(0, DoorReaderStandIn.status(reader.select(ReaderFixture.FILE)));
        List<Object[]> started = fixture.calls("onReaderConnectedByProjectId");
        assertEquals(1, started.size());
        // Index 0 of a record is the method name, so index 2 is the second argument: the project
        // id.
        assertEquals(ReaderFixture.PROJECT, started.get(0)[2]);
        // Authenticates with KEY_RW, the same key that holdDoorFile deploys as keyK2RW.
        assertTrue(reader.authenticate(1, ReaderFixture.KEY_RW));
        byte[] data = reader.read(0, ReaderFixture.FILE_SIZE);
        assertEquals(ReaderFixture.FILE_SIZE, data.length);
        // holdDoorFile stores (byte) i at position i, so position 255 holds (byte) 255.
        assertEquals((byte) 255, data[255]);
        assertEquals(0, DoorReaderStandIn.status(reader.write(16, new byte[16])));
        // After 16 zero bytes are written at offset 16, bytes 16 to 31 of a fresh read are zero.
        assertArrayEquals(new byte[16], Arrays.copyOfRange(reader.read(0, 32), 16, 32));
        // The full read and the read just above give two onCardRead events; the single write gives
        // one onCardTransmitted.
        assertEquals(2, fixture.calls("onCardRead").size());
        assertEquals(1, fixture.calls("onCardTransmitted").size());

        // The reader's first command confirmed the phone's connection, so it does not time out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds is longer than the 2000 passed to connect, so a failure would already have
        // been recorded.
        assertEquals(0, fixture.calls("onReaderConnectFailed").size());
        reader.disconnect();
        ReaderFixture.idle();
        // The reader's disconnect ends the session, and the core sees exactly one onPeerLost.
        assertEquals(1, fixture.calls("onPeerLost").size());
    }

    @Test
    public void nfcReaderSelectsAndStartsASession() throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // These lines turn on NFC, host card emulation and NFC hardware so that the HCE interface
        // can be activated.
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        ReaderFixture fixture = new ReaderFixture();
        fixture.holdDoorFile();
        assertTrue(fixture.plugin.activateInterface(ReaderFixture.PROJECT, PluginAddressingMode.ProjectIdMode, InterfaceKind.HCE));
        // HCE activation is reported before activateInterface returns, with no idling; index 3
        // holds the interface kind.
        assertEquals(InterfaceKind.HCE, fixture.calls("onInterfaceActivated").get(0)[3]);

        NfcDoorReader reader = new NfcDoorReader(HceApduService.class);
        // Selecting the project's application must answer 90 00, the ISO 7816 success status word.
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, reader.selectAid(ReaderFixture.PROJECT, 0));
        assertEquals(0, DoorReaderStandIn.status(reader.select(ReaderFixture.FILE)));
        // In onReaderConnectedByProjectId the interface kind is at index 4.
        assertEquals(InterfaceKind.HCE, fixture.calls("onReaderConnectedByProjectId").get(0)[4]);
        reader.leaveField();
        assertEquals(1, fixture.calls("onPeerLost").size());
        // Leaving the field must also hand back the plugin lock, so its single permit is free
        // again.
        assertEquals(1, fixture.lock.availablePermits());
    }

    @Test
    public void confirmedBleConnectionEndsOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothManager bluetooth = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // The server is opened the same way as in GattServerManagerTest, and the tracker below
        // runs on it.
        GattServerManager server = new GattServerManager();
        server.init(app, bluetooth, null);
        assertTrue(server.open());
        List<BleConnection> ended = new ArrayList<>();
        // Only onDisconnected records anything, so the list counts how often the connection's end
        // is reported.
        ConnectionTracker tracker = new ConnectionTracker(server, ReaderFixture.KEY_RW, new ConnectionTrackerCallback() {
            @Override
            public void onConnected(BleConnection connection) {
            }

            @Override
            public void onFailed(BleConnection connection, FailureReason failureReason, String errorDesc) {
            }

            @Override
            public void onDisconnected(BleConnection connection) {
                ended.add(connection);
            }
        });
        BluetoothDevice reader = bluetooth.getAdapter().getRemoteDevice("00:11:22:33:44:55");

        // The phone connects to the reader, the connection comes up, the reader's first command
        // confirms it, and then the reader leaves.
        assertTrue(tracker.connect(reader, 2000));
        tracker.onDeviceConnected(reader);
        // stopActive, called with the id the tracker holds for this device, confirms the
        // connection here and must return true.
        assertTrue(tracker.stopActive(tracker.findDevice(reader).getId()));
        tracker.onDeviceDisconnected(reader);

        // A connection that was confirmed and then lost must be reported as ended exactly once.
        assertEquals(1, ended.size());
    }
}
