/*
 * Holds the per-interface state of one connection: lifecycle state, key type, timing flags,
 * pending applet items and an LcSession. Each context is bound to one InterfaceSource. That source
 * selects a raw queue plus a plain and an encrypted queue for BLE peripheral, BLE central and HCE,
 * while an LC context has no queues. Data flows in through queueData or queueRawData and out
 * through pollQueuedData or pollRawData. The lock covers the fields named in its comment. reset
 * returns a context to ready and empties its buffers; equality and hashing depend on the interface
 * type alone.
 */
package app.lc;

import app.device.CommandRouter.KeyType;
import app.device.CommandRouter.LifecycleState;
import app.nfc.AddressingMode;
import app.nfc.InterfaceSource;
import app.nfc.KeyStorageMode;
import app.nfc.ResultCode;
import app.session.LcSession;
import app.model.AppletId;
import app.crypto.CipherException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ConnectionContext
{
    /**
     * Most entries one queue holds.
     */
    private static final int QUEUE_LIMIT = 50;

    /**
     * Fixed for the life of the context; it selects the queues, the timeout rule in
     * updateTimeoutState, and the value equals compares.
     */
    private final InterfaceSource interfaceType;

    /**
     * Wall-clock millis of the last updateLastActivity call, and 0 after reset.
     */
    private long lastActivity;
    private boolean queued;
    private long queuedSince;
    private boolean responseReady;

    private boolean finished;
    private boolean timedOut;

    /**
     * The plain and encrypted queues are chosen by KeyStorageMode, and the unprefixed one per
     * interface is the raw queue. All are ConcurrentLinkedQueue, so reset clears them outside the
     * lock.
     */
    private final Queue plainPeripheralQueue;
    private final Queue encryptedPeripheralQueue;
    private final Queue peripheralQueue;
    private final Queue plainCentralQueue;
    private final Queue encryptedCentralQueue;
    private final Queue centralQueue;
    private final Queue plainHceQueue;
    private final Queue encryptedHceQueue;
    private final Queue hceQueue;

    /**
     * Starts at 200 bytes and may grow up to 5120 bytes, the cap that appendTag1Data enforces.
     */
    private final ByteArrayOutputStream tag1Buffer;

    /**
     * Replaced with a new list by reset, setPendingItem and setPendingItems rather than modified
     * in place, so a list obtained earlier from getPendingItems stays as it was.
     */
    private LinkedList pendingItems;
    private boolean waitingForResponse;
    private boolean aborted;

    private byte[] header;
    private UUID uuid;
    private long counter;
    private int sequence;
    private LcSession session = null;
    private LifecycleState state;
    private KeyType keyType;
    private AddressingMode addressingMode;
    /**
     * Set by the dispatcher while it handles an LC request; updateTimeoutState returns it for the
     * LC interface.
     */
    private boolean pendingAnswer;
    private boolean bound;

    /**
     * Guards state, keyType, finished, timedOut, queued, queuedSince, pendingItems and
     * lastActivity. The remaining flags are read and written without it.
     */
    private final Object lock;

    public ConnectionContext(InterfaceSource interfaceType) throws CipherException
    {
        this.interfaceType = interfaceType;

        lock = new Object();

        counter = 0;
        uuid = new UUID(0, 0);
        addressingMode = AddressingMode.Unknown;
        pendingAnswer = false;
        bound = false;

        // Created before reset() so that reset can also reset this fresh session.
        session = new LcSession();

        // BLE peripheral queues
        plainPeripheralQueue = new ConcurrentLinkedQueue();
        encryptedPeripheralQueue = new ConcurrentLinkedQueue();

        peripheralQueue = new ConcurrentLinkedQueue();

        /* BLE central queues */
        plainCentralQueue = new ConcurrentLinkedQueue();
        encryptedCentralQueue = new ConcurrentLinkedQueue();

        centralQueue = new ConcurrentLinkedQueue();

        /* Host Card Emulation */
        plainHceQueue = new ConcurrentLinkedQueue();
        encryptedHceQueue = new ConcurrentLinkedQueue();
        hceQueue = new ConcurrentLinkedQueue();

        /* Buffer for Tag 1 data */
        tag1Buffer = new ByteArrayOutputStream(200);

        responseReady = false;
        aborted = false;

        // Brings every state flag, the queues and the pending list into their ready defaults.
        reset();
    }

    public void clearBound()
    {
        bound = false;
    }

    public void setPendingAnswer(boolean enabled)
    {
        pendingAnswer = enabled;
    }

    /**
     * Only finished is set here. A later setStateValue or setStateAndReset clears the flag again.
     */
    public void markFinished()
    {
        synchronized (lock)
        {
            finished = true;
        }
    }

    public void setWaitingForResponse(boolean value)
    {
        waitingForResponse = value;
    }

    public long getCounter()
    {
        return counter;
    }

    public AddressingMode getAddressingMode()
    {
        return addressingMode;
    }

    public long getQueuedSince()
    {
        synchronized (lock)
        {
            return queuedSince;
        }
    }

    public LcSession getSession()
    {
        synchronized (lock)
        {
            return session;
        }
    }

    public KeyType getKeyType()
    {
        synchronized (lock)
        {
            return keyType;
        }
    }

    public LifecycleState getState()
    {
        synchronized (lock)
        {
            return state;
        }
    }

    public InterfaceSource getInterfaceType()
    {
        return interfaceType;
    }

    public long getTimeSinceLastActivity()
    {
        synchronized (lock)
        {
            return (System.currentTimeMillis() - lastActivity);
        }
    }

    public byte[] getTag1Bytes()
    {
        return tag1Buffer.toByteArray();
    }

    public boolean isResponseReady()
    {
        return responseReady;
    }

    public boolean isPendingAnswer()
    {
        return pendingAnswer;
    }

    public boolean isWaitingForResponse()
    {
        return waitingForResponse;
    }

    public int getSequence()
    {
        return sequence;
    }

    public UUID getUuid()
    {
        return uuid;
    }

    public AppletId peekPendingItem()
    {
        synchronized (lock)
        {
            if (pendingItems.size() <= 0)
            {
                return null;
            }
            return (AppletId) pendingItems.getFirst();
        }
    }

    public LinkedList getPendingItems()
    {
        synchronized (lock)
        {
            // Returns the live list held by the context, not a copy.
            return pendingItems;
        }
    }

    public boolean isBound()
    {
        return bound;
    }

    public boolean isQueued()
    {
        synchronized (lock)
        {
            return queued;
        }
    }

    public boolean isInProgress()
    {
        synchronized (lock)
        {
            // Any state other than file_selected or ready counts as in progress. The nested
            // getState call locks again on the same thread, which Java's reentrant monitors allow.
            return !(getState() == LifecycleState.eLC_State_file_selected || getState() == LifecycleState.eLC_State_ready);
        }
    }

    public boolean isFinished()
    {
        synchronized (lock)
        {
            return finished;
        }
    }

    public boolean isTimedOut()
    {
        synchronized (lock)
        {
            return timedOut;
        }
    }

    public boolean isNonLcInterface()
    {
        return !interfaceType.equals(InterfaceSource.LC);
    }

    /**
     * For BLE and HCE contexts, it marks an in-progress context timed out after more than 2000 ms
     * without activity, and returns whether the context is in progress. Because lastActivity is 0
     * after reset, an in-progress context that never called updateLastActivity measures "now minus
     * 0", far above 2000, and times out on the first check. For the LC interface it reports only
     * the pending-answer flag.
     */
    public boolean updateTimeoutState()
    {
        if (isNonLcInterface())
        {
            boolean contextInProgress = isInProgress();
            if (contextInProgress)
            {
                if (getTimeSinceLastActivity() > 2000L)
                {
                    setTimedOut(true);
                }
                else
                {
                    // Clearing here lets a context that saw new activity recover from an earlier
                    // timeout.
                    setTimedOut(false);
                }
            }
            return contextInProgress;
        }
        else
        {
            return isPendingAnswer();
        }
    }

    /**
     * Returns the context to ready and empties all nine queues, the Tag 1 buffer and the pending
     * items. counter, uuid, addressingMode, keyType, pendingAnswer and bound are kept.
     */
    public void reset()
    {
        // Set status values to default values
        setStateValue(LifecycleState.eLC_State_ready);
        // This guard matters because the constructor assigns session only once and setStateValue
        // runs first.
        if (session != null)
        {
            session.reset();
        }

        Collection[] allQueues = new Collection[] { plainPeripheralQueue, encryptedPeripheralQueue, peripheralQueue, plainCentralQueue, encryptedCentralQueue, centralQueue, plainHceQueue, encryptedHceQueue, hceQueue };
        for (Collection queue : allQueues)
        {
            if (queue != null)
            {
                queue.clear();
            }
        }

        if (tag1Buffer != null)
        {
            tag1Buffer.reset();
        }

        synchronized (lock)
        {
            pendingItems = new LinkedList();
            waitingForResponse = false;
            timedOut = false;
            finished = false;
            queued = false;
            queuedSince = 0;
            sequence = 0;
            header = null;
            // State is written again under the lock. setStateValue above also cleared finished and
            // timedOut.
            state = LifecycleState.eLC_State_ready;
            responseReady = false;
            aborted = false;

            lastActivity = 0;
        }
    }

    /**
     * Only the peripheral and HCE raw queues are cleared; the central raw queue and all the plain
     * and encrypted queues keep their contents.
     */
    public void clearRawQueues()
    {
        synchronized (lock)
        {
            peripheralQueue.clear();
            hceQueue.clear();
        }
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (other == null || getClass() != other.getClass())
        {
            return false;
        }

        // Two contexts are equal exactly when their interface types match, whatever their state.
        return matchesContext(other);
    }

    public void resetTag1Buffer()
    {
        synchronized (lock)
        {
            tag1Buffer.reset();
        }
    }

    @Override
    public int hashCode()
    {
        // Uses only interfaceType, matching equals; the multiply by 31 does not change which
        // contexts collide.
        int result = interfaceType.hashCode();
        result = 31 * result;
        return result;
    }

    public void setHeader(byte h1, byte h2, byte h3, byte h4)
    {
        header = new byte[4];
        header[0] = h1;
        header[1] = h2;
        header[2] = h3;
        header[3] = h4;
    }

    public void setSequence(int sequence)
    {
        this.sequence = sequence;
    }

    public void setCounter(long counter)
    {
        this.counter = counter;
    }

    public void setAddressingMode(AddressingMode mode)
    {
        addressingMode = mode;
    }

    public void setPendingItem(AppletId item)
    {
        synchronized (lock)
        {
            // Replaces the whole pending list with a single-item list, so earlier items are
            // dropped.
            pendingItems = new LinkedList();
            pendingItems.addFirst(item);
        }
    }

    public void setKeyType(KeyType keyType)
    {
        synchronized (lock)
        {
            this.keyType = keyType;
        }
    }

    public void setStateValue(LifecycleState state)
    {
        setStateAndReset(state);
    }

    public void setPendingItems(LinkedList items)
    {
        synchronized (lock)
        {
            // Copies into a fresh list, so later changes to the caller's list do not show up here.
            pendingItems = new LinkedList();
            pendingItems.addAll(items);
        }
    }

    public void setUuid(UUID uuid)
    {
        this.uuid = uuid;
    }

    public void setQueued(boolean isQueued)
    {
        synchronized (lock)
        {
            queued = isQueued;
            if (isQueued)
            {
                // The queue start time doubles as the "ticket nr" printed by toString, and it is 0
                // while not queued.
                queuedSince = System.currentTimeMillis();
            }
            else
            {
                queuedSince = 0;
            }
        }
    }

    public void appendTag1Data(byte[] tag1Data) throws ContextException
    {
        try
        {
            // Data is written before the size is checked. For example, with 5000 bytes held,
            // appending 200 gives 5200, which exceeds 5120; the whole buffer, including the
            // earlier 5000 bytes, is then discarded and the exception thrown.
            tag1Buffer.write(tag1Data);
        }
        catch (IOException err)
        {
            tag1Buffer.reset();
            throw new ContextException(ResultCode.GENERAL_ERROR, "Error when writing to Tag 1 buffer, " + err.toString());
        }
        // Limit the buffer size
        if (tag1Buffer.size() > 5120)
        {
            tag1Buffer.reset();
            throw new ContextException(ResultCode.GENERAL_ERROR, "Lc Service Tag 1 buffer full");
        }
    }

    @Override
    public String toString()
    {
        String result;
        switch (interfaceType)
        {
            case BLE_PERIPHERAL:
                result = "BLE Peripheral";
                break;
            case BLE_CENTRAL:
                result = "BLE Central";
                break;
            case HCE:
                result = "HCE";
                break;
            case LC:
                result = "LC";
                break;
            default:
                result = "Unknown";
                break;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(String.format(Locale.getDefault(), "Connection Context with interface: %s, pending answer:%s ", result, pendingAnswer));

        if (isQueued())
        {
            builder.append(String.format(Locale.getDefault(), " context is queued, with ticket nr %d ", getQueuedSince()));
        }

        return builder.toString();
    }

    /**
     * Returns an empty array both when the interface or mode has no queue and when the queue is
     * empty. Callers therefore cannot tell these cases from a queued empty payload.
     */
    public byte[] pollQueuedData(KeyStorageMode mode)
    {
        Queue queue = getQueue(getInterfaceType(), mode);
        if (queue == null)
        {
            return new byte[0];
        }

        if (queue.isEmpty())
        {
            return new byte[0];
        }

        return (byte[]) queue.remove();
    }

    public void updateLastActivity()
    {
        synchronized (lock)
        {
            lastActivity = System.currentTimeMillis();
        }
    }

    public void setStateAndReset(LifecycleState state)
    {
        synchronized (lock)
        {
            // Any state change also clears finished and timedOut, so a new state starts with
            // neither flag set.
            this.state = state;
            this.finished = false;
            this.timedOut = false;
        }
    }

    public void setTimedOut(boolean value)
    {
        synchronized (lock)
        {
            this.timedOut = value;
        }
    }

    public void setBound()
    {
        bound = true;
    }

    public void setResponseReady(boolean value)
    {
        responseReady = value;
    }

    /**
     * Adds data at the end of the queue of this interface for the mode; each queue holds at most
     * QUEUE_LIMIT entries.
     *
     * @return false when there is no such queue or it is full.
     */
    public boolean queueData(KeyStorageMode mode, byte[] data)
    {
        return offer(getQueue(getInterfaceType(), mode), data);
    }

    /**
     * Adds data at the end of the raw queue of this interface, which holds at most QUEUE_LIMIT
     * entries.
     *
     * @return false when this interface has no raw queue or it is full.
     */
    public boolean queueRawData(byte[] data)
    {
        return offer(getRawQueue(getInterfaceType()), data);
    }

    private boolean offer(Queue queue, byte[] data)
    {
        // The size check and the offer are two separate steps, so concurrent producers can each
        // pass the check at 49 entries and push the queue past QUEUE_LIMIT.
        if (queue == null || queue.size() >= QUEUE_LIMIT)
        {
            return false;
        }
        return queue.offer(data);
    }

    public byte[] pollRawData()
    {
        Queue queue = getRawQueue(getInterfaceType());
        if (queue == null)
        {
            return new byte[0];
        }

        if (queue.isEmpty())
        {
            return new byte[0];
        }

        return (byte[]) queue.remove();
    }

    private Queue getRawQueue(InterfaceSource interfaceType)
    {
        Queue queue;
        switch (interfaceType)
        {
            case BLE_PERIPHERAL:
            {
                queue = peripheralQueue;
                break;
            }
            case BLE_CENTRAL:
            {
                queue = centralQueue;
                break;
            }
            case HCE:
            {
                queue = hceQueue;
                break;
            }
            default:
            {
                // The LC interface, and any other source, has no raw queue.
                return null;
            }
        }

        return queue;
    }

    private Queue getQueue(InterfaceSource ifSource, KeyStorageMode keyStorageMode)
    {
        Queue queue;

        if (keyStorageMode == KeyStorageMode.PLAIN)
        {
            switch (ifSource)
            {
                case BLE_PERIPHERAL:
                    queue = plainPeripheralQueue;
                    break;
                case BLE_CENTRAL:
                    queue = plainCentralQueue;
                    break;
                case HCE:
                    queue = plainHceQueue;
                    break;
                default:
                    return null;
            }
        }
        else if (keyStorageMode == KeyStorageMode.ENCRYPTED_MACED_FILE_KEYS)
        {
            switch (ifSource)
            {
                case BLE_PERIPHERAL:
                    queue = encryptedPeripheralQueue;
                    break;
                case BLE_CENTRAL:
                    queue = encryptedCentralQueue;
                    break;
                case HCE:
                    queue = encryptedHceQueue;
                    break;
                default:
                    return null;
            }
        }
        else
        {
            // Modes other than PLAIN and ENCRYPTED_MACED_FILE_KEYS have no queue, so queueing
            // fails and polling yields an empty array.
            return null;
        }

        return queue;
    }

    private boolean matchesContext(Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (other == null || getClass() != other.getClass())
        {
            return false;
        }

        ConnectionContext that = (ConnectionContext) other;

        return this.interfaceType == that.getInterfaceType();

    }
}
