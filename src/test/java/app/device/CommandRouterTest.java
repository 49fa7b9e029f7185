/*
 * Tests the status answers CommandRouter.processCommand returns to a reader over BLE and over HCE.
 * Robolectric supplies the Application that TransportManager and KeyStorage are built on. Each
 * test builds its own router on a fresh ReaderStore. In the HCE test the transport is wired back
 * to the same router and store, so the test can see whether the HCE interface is still waiting for
 * an answer.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import app.lc.ReaderStore;
import app.nfc.AddressingMode;
import app.nfc.InterfaceSource;
import app.storage.KeyStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.UUID;

/**
 * The status answers CommandRouter gives a reader for a malformed frame and for a command the
 * connection's state does not allow, and an HCE answer given while the HCE stack never started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandRouterTest {

    @Test
    public void badFrameAndCommandInWrongStateGetStatusAnswers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CommandRouter router = new CommandRouter(new TransportManager(app), new KeyStorage(app), null, new ReaderStore());
        UUID reader = UUID.randomUUID();

        // The two-byte frame is refused with one status triple. The well-formed Read Binary below
        // gets a triple that differs only in its last byte, so the two refusals can be told apart.
        assertArrayEquals(new byte[]{0x02, (byte) 0xFF, 0x01},
                router.processCommand(42, AddressingMode.ProjectIdMode, InterfaceSource.BLE_PERIPHERAL, reader, new byte[]{0x05, 0x06}));
        // Read Binary before any file is selected.
        assertArrayEquals(new byte[]{0x02, (byte) 0xFF, 0x02},
                router.processCommand(42, AddressingMode.ProjectIdMode, InterfaceSource.BLE_PERIPHERAL, reader,
                        new byte[]{0x09, 0x06, 0x02, 0x02, 0x00, 0x00, 0x03, 0x02, 0x00, 0x10}));
    }

    @Test
    public void hceAnswerWithoutAStartedStackFinishesTheCommand() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReaderStore store = new ReaderStore();
        TransportManager transport = new TransportManager(app);
        CommandRouter router = new CommandRouter(transport, new KeyStorage(app), null, store);
        // The transport gets the router and the same store that the router writes to, so the
        // interface state read below is the one the HCE answer updates.
        transport.setHandlers(null, router, store);

        // On HCE the answer is not returned as bytes: processCommand yields null instead of a
        // status array.
        assertNull(router.processCommand(42, AddressingMode.ProjectIdMode, InterfaceSource.HCE, UUID.randomUUID(),
                new byte[]{0x05, 0x06}));
        // Even though the HCE stack never started, the pending-answer flag must be cleared, so the
        // interface is not left waiting forever.
        assertFalse(store.getInterfaceState(InterfaceSource.HCE).isPendingAnswer());
    }
}
