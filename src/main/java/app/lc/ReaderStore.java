/*
 * Holds reader-layer state shared between threads. This covers InterfaceConfig entries keyed by
 * AppletId, one ConnectionContext for each of four interface sources, copies of the device id and
 * SDK version, and flags that gate file access. Interface contexts are arbitrated under
 * interfaceLock: waitForActivation polls canActivate until the asking context no longer clashes
 * with another over the same pending item. bindInterface and releaseInterface tie a context to one
 * caller UUID. File access is gated under stateLock, where acquireFileLock waits out a suspension
 * and releaseFileLock clears the flags that checkFileAccess tests.
 */
package app.lc;

import app.device.CommandRouter;
import app.nfc.InterfaceConfig;
import app.nfc.InterfaceSource;
import app.model.AppletId;
import app.crypto.CipherException;
import app.storage.FileAccessException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

public class ReaderStore {
    /**
     * Both locks are static, so every ReaderStore instance shares them even though the fields they
     * guard belong to each instance.
     */
    private final static Object stateLock = new Object();
    private final static Object interfaceLock = new Object();
    /**
     * These arrays are kept and returned only as clones, so callers never hold the internal
     * arrays; they are read and written without a lock.
     */
    private byte[] sdkVersion = new byte[0];
    private byte[] deviceId = new byte[0];
    /**
     * After construction these three flags are read and written only under stateLock.
     */
    private boolean suspended;
    private boolean accessPending;
    private boolean fileLocked;
    private final HashMap entries = new HashMap();
    /**
     * Holds one context per InterfaceSource. The map is filled in the constructor and never
     * changed afterwards, so lookups for those four sources never return null.
     */
    private final HashMap interfaceStates = new HashMap(4);


    public ReaderStore() throws CipherException {
        interfaceStates.put(InterfaceSource.LC, new ConnectionContext(InterfaceSource.LC));
        interfaceStates.put(InterfaceSource.BLE_PERIPHERAL, new ConnectionContext(InterfaceSource.BLE_PERIPHERAL));
        interfaceStates.put(InterfaceSource.BLE_CENTRAL, new ConnectionContext(InterfaceSource.BLE_CENTRAL));
        interfaceStates.put(InterfaceSource.HCE, new ConnectionContext(InterfaceSource.HCE));
        suspended = false;
        accessPending = false;
        fileLocked = false;
    }

    public byte[] getDeviceId() {
        return deviceId.clone();
    }

    public byte[] getSdkVersion() {
        return sdkVersion.clone();
    }

    /**
     * Returns false for null. Another context blocks the asker only when its head pending item is
     * also in the asker's pending items and updateTimeoutState returns true. Because of the
     * short-circuit, updateTimeoutState runs only for such contexts. The check has side effects: a
     * clashing context that has timed out is reset and marked finished.
     */
    private boolean canActivate(ConnectionContext interfaceState) {
        synchronized (interfaceLock) {
            if (interfaceState != null) {
                Iterator it = interfaceStates.values().iterator();
                while (it.hasNext()) {
                    ConnectionContext current = (ConnectionContext) it.next();
                    if (!current.equals(interfaceState) && (interfaceState.getPendingItems().contains(current.peekPendingItem()) && current.updateTimeoutState())) {
                        if (current.isQueued()) {
                            if (!interfaceState.isQueued()) {
                                return false;
                            }
                            // Among queued waiters, the earlier queuedSince goes first. An asker
                            // queued at 1000 against one queued at 900 gets false, while equal
                            // times let both through.
                            if (interfaceState.getQueuedSince() > current.getQueuedSince()) {
                                return false;
                            }
                        } else if (current.getKeyType() != CommandRouter.KeyType.eLC_KeyType_RO || interfaceState.getKeyType() != CommandRouter.KeyType.eLC_KeyType_RO) {
                            // Two read-only users may share; otherwise the other interface must have timed out
                            if (!current.isTimedOut()) {
                                return false;
                            }
                            current.reset();
                            current.markFinished();
                        }
                    }
                }
                return true;
            }
            return false;
        }
    }

    public void removeEntry(AppletId id) {
        this.entries.remove(id);
    }

    /**
     * A null id throws NullPointerException from equals. Only contexts that are in progress and
     * whose head pending item equals id go back to ready.
     */
    public void resetReadyState(AppletId id) {
        synchronized (interfaceLock) {
            Iterator it = this.interfaceStates.values().iterator();
            while (it.hasNext()) {
                ConnectionContext interfaceState = (ConnectionContext) it.next();
                if (interfaceState.isInProgress() && id.equals(interfaceState.peekPendingItem())) {
                    interfaceState.setStateValue(CommandRouter.LifecycleState.eLC_State_ready);
                }
            }
        }
    }

    /**
     * Returns null when id is absent; addEntry never stores null, so null here always means
     * absent.
     */
    public InterfaceConfig getEntry(AppletId id) {
        if (this.entries.containsKey(id)) {
            return (InterfaceConfig) this.entries.get(id);
        }
        return null;
    }

    public void addEntry(AppletId id, boolean enabled, boolean active, boolean persistent) {
        InterfaceConfig config = new InterfaceConfig(id, enabled, active, persistent, true);
        this.entries.put(id, config);
    }

    public void clearEntries() {
        this.entries.clear();
    }

    /**
     * HashMap iteration order is unspecified, so when several configs report secure, which one is
     * returned is not defined; returns null when none does.
     */
    public InterfaceConfig getActiveEntry() {
        Iterator it = this.entries.values().iterator();
        while (it.hasNext()) {
            InterfaceConfig config = (InterfaceConfig) it.next();
            if (config.isSecure()) {
                return config;
            }
        }
        return null;
    }

    /**
     * Matches only persistent configs, with the same ordering caveat when several targets share
     * the id.
     */
    public InterfaceConfig findEntryById(long aid) {
        Iterator it = this.entries.values().iterator();
        while (it.hasNext()) {
            InterfaceConfig config = (InterfaceConfig) it.next();
            if (config.isPersistent() && config.getTarget().getId() == aid) {
                return config;
            }
        }
        return null;
    }

    public ConnectionContext getInterfaceState(InterfaceSource interfaceType) {
        ConnectionContext connectionContext;
        synchronized (interfaceLock) {
            connectionContext = (ConnectionContext) interfaceStates.get(interfaceType);
        }
        return connectionContext;
    }

    public void setSdkVersion(byte[] sdkVersion) {
        this.sdkVersion = sdkVersion.clone();
    }

    public void setSuspended(boolean suspended) {
        synchronized (stateLock) {
            this.suspended = suspended;
        }
    }

    public void setDeviceId(byte[] deviceId) {
        this.deviceId = deviceId.clone();
    }

    /**
     * Polls canActivate every 200 ms, keeping the context marked queued meanwhile so other askers
     * see it in their ordering. With timeoutSeconds 1.5 the limit is 1500 ms. Elapsed time is
     * checked after each sleep, so the loop gives up after the eighth sleep, at about 1600 ms, and
     * returns false. A negative timeout gives up after the first sleep.
     */
    public boolean waitForActivation(ConnectionContext interfaceState, double timeoutSeconds) {
        // A timeout of zero waits without limit
        boolean timeoutless = false;
        long time = System.currentTimeMillis();
        if (timeoutSeconds == 0.0d) {
            timeoutless = true;
        }
        boolean status = canActivate(interfaceState);
        if (!status) {
            interfaceState.setQueued(true);
        }
        while (!status) {
            try {
                // An interrupt only cuts one sleep short: sleep clears the interrupt flag when it
                // throws, and the wait goes on.
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            if (System.currentTimeMillis() - time > (long) (1000.0d * timeoutSeconds) && !timeoutless) {
                break;
            }
            status = canActivate(interfaceState);
        }
        // The queued mark is removed on both outcomes, whether the context got through or gave up.
        if (interfaceState.isQueued()) {
            interfaceState.setQueued(false);
        }
        return status;
    }

    /**
     * Succeeds only when the state already has a UUID. If it is not bound, the caller takes
     * ownership and marks it bound; if it is already bound, only the same caller succeeds.
     */
    public boolean bindInterface(ConnectionContext interfaceState, UUID callerId) {
        if (interfaceState == null) {
            return false;
        }
        synchronized (interfaceLock) {
            if (interfaceState.getUuid() == null) {
                return false;
            }
            if (interfaceState.isBound()) {
                if (interfaceState.getUuid().equals(callerId)) {
                    return true;
                }
                return false;
            }
            interfaceState.setUuid(callerId);
            interfaceState.setBound();
            return true;
        }
    }

    public boolean releaseInterface(InterfaceSource interfaceType, UUID callerId) {
        // Only the UUID holder of a bound state may release it. The nested lock in
        // getInterfaceState re-enters the same monitor.
        synchronized (interfaceLock) {
            ConnectionContext interfaceState = getInterfaceState(interfaceType);
            if (interfaceState == null || !interfaceState.isBound()) {
                return false;
            } else if (interfaceState.getUuid().equals(callerId)) {
                interfaceState.clearBound();
                interfaceState.reset();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns true or throws; it never returns false. The flags are only a snapshot taken under
     * the lock, so they can change as soon as the check passes.
     */
    public boolean checkFileAccess() throws FileAccessException {
        boolean isLocked;
        synchronized (stateLock) {
            isLocked = this.fileLocked || this.accessPending;
        }
        if (isLocked) {
            throw new FileAccessException("Concurrent file access");
        }
        return true;
    }

    /**
     * Tries 21 times, for loopCounter 0 through 20, sleeping 10 ms after each suspended check, so
     * it gives up after about 210 ms. Every suspended round sets accessPending, which makes
     * checkFileAccess throw until releaseFileLock runs, even if this method returns false.
     */
    public boolean acquireFileLock() {
        boolean ready = false;
        int loopCounter = 0;
        while (loopCounter <= 20) {
            synchronized (stateLock) {
                if (!this.suspended) {
                    this.fileLocked = true;
                    ready = true;
                    break;
                }
                this.accessPending = true;
            }
            try {
                Thread.sleep(10);
                // The increment comes after the sleep inside the try, so an interrupted sleep does
                // not count as a round.
                loopCounter++;
            } catch (InterruptedException e) {
            }
        }
        return ready;
    }

    public void releaseFileLock() {
        synchronized (stateLock) {
            this.fileLocked = false;
            this.accessPending = false;
        }
    }
}
