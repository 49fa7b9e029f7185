package app.buffer;

import common.ErrorInfo;

import app.files.model.LcMessage;
import app.model.Destination;
import app.model.Source;
import app.files.model.FileInfo;

import plugin.types.InterfaceKind;

import sdk.core.DatabaseHandle;
import sdk.core.ErrorCode;
import sdk.core.ErrorFactory;
import sdk.core.SdkCoreException;

import org.json.JSONArray;

/**
 * A class to manage the number of pending messages
 */
public class MessageBuffer {

    private DatabaseHandle backend;
    private int pendingCount;
    private int lastCount;
    /**
     * Every counter update and storage call below holds this one monitor, so the size check in
     * enqueue and the append that follows it act as one step.
     */
    private final Object lock;

    public MessageBuffer(DatabaseHandle backend) {

        this.backend = backend;
        this.pendingCount = 0;
        this.lastCount = 0;

        lock = new Object();
    }

    /**
     * Removes the marked messages and takes them off the count.
     * @throws BufferFullException  The storage access failed
     */
    public void removeMarkedMessages() throws BufferFullException {
        synchronized(lock) {
            try {
                // deleteMarkedLcMessages returns how many messages it deleted, and that many are
                // removed from the pending count. For example, 10 pending with 4 handled leaves 6.
                lastCount = backend.deleteMarkedLcMessages();
                pendingCount = pendingCount - lastCount;
            } catch (SdkCoreException e) {
                throw new BufferFullException(e.getError());
            }
        }
    }

    /**
     * Add a message to the buffer.
     *
     * @throws BufferFullException The Message Buffer is full or the storage access failed
     */
    public void enqueue(Source source,
                        Destination destination,
                        FileInfo fileInfo,
                        long mobileAppId,
                        String instanceId,
                        InterfaceKind interfaceKind,
                        byte[] payload) throws BufferFullException {

        synchronized (lock) {
            try {
                // The limit is checked against the in-memory count, so the 50000th pending message
                // already blocks the next one before anything is written.
                if (size() >= 50000) {
                    ErrorInfo error = ErrorFactory.create(ErrorCode.LC_MESSAGE_TO_BACKEND_QUEUE_FULL, "LC Message Buffer for Backend is full");
                    throw new BufferFullException(error);
                }

                LcMessage m = new LcMessage(1, 1, source, destination, fileInfo, mobileAppId, instanceId, interfaceKind, payload);
                backend.saveLcMessage(m);

                // This runs only after saveLcMessage returns, so a failed save leaves the count
                // unchanged.
                pendingCount++;
            } catch (SdkCoreException e) {
                // SDK storage failures are rethrown with the same ErrorInfo, so callers handle one
                // exception type.
                throw new BufferFullException(e.getError());
            }
        }
    }

    /**
     * Returns the messages from the buffer.
     * @return A collection of messages from the buffer.
     * @throws BufferFullException The storage access failed
     */
    public JSONArray getMarkedMessages() throws BufferFullException {
        synchronized (lock) {
            try {
                // Reading does not touch pendingCount. The count changes only through
                // removeMarkedMessages, reloadCount or enqueue.
                return backend.getMarkedLcMessages();
            } catch (SdkCoreException e) {
                throw new BufferFullException(e.getError());
            }
        }
    }

    /**
     * @return the number of pending message
     */
    public int size() {
        synchronized(lock) {
            return pendingCount;
        }
    }

    /**
     * Reload the pending message count.
     * @throws BufferFullException The storage access failed
     */
    public void reloadCount() throws BufferFullException {
        synchronized(lock) {
            try {
                // This replaces the in-memory count with the stored one and discards any
                // increments or decrements made since.
                pendingCount = backend.getLcMessageCounter();
            } catch (SdkCoreException e) {
                throw new BufferFullException(e.getError());
            }
        }
    }

    /**
      * Marks stored messages for sending, up to a limit of 800KB.
      */
    public void markMessages() throws BufferFullException {
        synchronized(lock) {
            try {
                // 800 * 1024 = 819200, the 800 KB limit.
                backend.markLcMessages(800 * 1024);
            } catch (SdkCoreException e) {
                throw new BufferFullException(e.getError());
            }
        }
    }
}
