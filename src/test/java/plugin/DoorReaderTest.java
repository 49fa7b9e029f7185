package plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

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
        fixture.holdDoorFile();
        fixture.plugin.hasPending(ReaderFixture.PROJECT, PluginAddressingMode.ProjectIdMode, InterfaceKind.BLE_CENTRAL);
        fixture.awaitActivated(InterfaceKind.BLE_CENTRAL);
        BleDoorReader reader = new BleDoorReader("00:11:22:33:44:55", ReaderFixture.PROJECT);
        reader.advertise(0, new byte[]{1}, -30);
        fixture.plugin.setLimit((DataBuffer) fixture.calls("handleMessage").get(0)[2], 2000);
        ReaderFixture.idle();

        assertEquals(0, DoorReaderStandIn.status(reader.select(ReaderFixture.FILE)));
        List<Object[]> started = fixture.calls("onPeerConnected");
        assertEquals(1, started.size());
        assertEquals(ReaderFixture.PROJECT, started.get(0)[2]);
        assertTrue(reader.authenticate(1, ReaderFixture.KEY_RW));
        byte[] data = reader.read(0, ReaderFixture.FILE_SIZE);
        assertEquals(ReaderFixture.FILE_SIZE, data.length);
        assertEquals((byte) 255, data[255]);
        assertEquals(0, DoorReaderStandIn.status(reader.write(16, new byte[16])));
        assertArrayEquals(new byte[16], Arrays.copyOfRange(reader.read(0, 32), 16, 32));
        assertEquals(2, fixture.calls("onCardRead").size());
        assertEquals(1, fixture.calls("onCardTransmitted").size());

        // The reader's first command confirmed the phone's connection, so it does not time out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, fixture.calls("onPeerReady").size());
        reader.disconnect();
        ReaderFixture.idle();
        assertEquals(1, fixture.calls("onPeerLost").size());
    }

    @Test
    public void nfcReaderSelectsAndStartsASession() throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        ReaderFixture fixture = new ReaderFixture();
        fixture.holdDoorFile();
        assertTrue(fixture.plugin.hasPending(ReaderFixture.PROJECT, PluginAddressingMode.ProjectIdMode, InterfaceKind.HCE));
        assertEquals(InterfaceKind.HCE, fixture.calls("onTimeout").get(0)[3]);

        NfcDoorReader reader = new NfcDoorReader(HceApduService.class);
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, reader.selectAid(ReaderFixture.PROJECT, 0));
        assertEquals(0, DoorReaderStandIn.status(reader.select(ReaderFixture.FILE)));
        assertEquals(InterfaceKind.HCE, fixture.calls("onPeerConnected").get(0)[4]);
        reader.leaveField();
        assertEquals(1, fixture.calls("onPeerLost").size());
        assertEquals(1, fixture.lock.availablePermits());
    }
}
