/*
 * Tests how ReaderStore arbitrates between interfaces that want one applet. A timed wait for an
 * applet another interface holds must return false and leave the waiter unqueued. Two
 * bindInterface calls forced to interleave on one context must bind it only once.
 */
package app.lc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.device.CommandRouter.LifecycleState;
import app.model.AppletId;
import app.nfc.InterfaceSource;

import org.junit.Test;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Readers on two interfaces that want the same door file: a wait that gives up, and two binds at
 * once.
 */
public class ReaderStoreTest {

    @Test
    public void aWaitThatTimesOutLeavesTheInterfaceUnqueued() throws Exception {
        ReaderStore store = new ReaderStore();
        AppletId door = new AppletId(4, 1);
        // The BLE context holds the door in the challenged state with fresh activity, so the HCE
        // context that wants it cannot be activated within the limit.
        ConnectionContext holder = store.getInterfaceState(InterfaceSource.BLE_PERIPHERAL);
        holder.setPendingItem(door);
        holder.setStateValue(LifecycleState.eLC_State_challenged);
        holder.updateLastActivity();
        ConnectionContext waiter = store.getInterfaceState(InterfaceSource.HCE);
        waiter.setPendingItem(door);

        assertFalse(store.waitForActivation(waiter, 0.3));
        assertFalse(waiter.isQueued());
    }

    @Test
    public void ofTwoReadersBindingAtOnceOnlyOneGetsTheInterface() throws Exception {
        ReaderStore store = new ReaderStore();
        CountDownLatch firstChecking = new CountDownLatch(1);
        CountDownLatch secondDone = new CountDownLatch(1);
        // The first bind pauses after reading the bound flag, until the second one is done.
        ConnectionContext context = new ConnectionContext(InterfaceSource.BLE_PERIPHERAL) {
            @Override
            public boolean isBound() {
                boolean wasBound = super.isBound();
                // Only the first caller pauses; the second caller finds the latch already at zero.
                if (firstChecking.getCount() > 0) {
                    firstChecking.countDown();
                    try {
                        // If bindInterface locks around isBound, the second bind blocks until this
                        // wait expires after one second, so the test ends instead of hanging.
                        secondDone.await(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                return wasBound;
            }
        };
        boolean[] bound = new boolean[2];
        Thread first = new Thread(() -> bound[0] = store.bindInterface(context, UUID.randomUUID()));
        first.start();
        firstChecking.await();
        bound[1] = store.bindInterface(context, UUID.randomUUID());
        secondDone.countDown();
        first.join();

        // Differing results mean exactly one bind won; two trues would mean both calls read the
        // flag as unbound.
        assertTrue(bound[0] != bound[1]);
    }
}
