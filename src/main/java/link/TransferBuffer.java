/*
 * Builds a request from offset writes and serves the response by offset reads. Every method locks
 * the buffer, so writes and reads from different callbacks cannot interleave.
 */
package link;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Carries one command exchange over a GATT connection: the request the reader writes (possibly in
 * several prepared writes) and the response it then reads back in chunks.
 */
public class TransferBuffer {

    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private byte[] response = new byte[0];

    /**
     * Adds written bytes to the request. A write at offset 0 starts a new request; a write at any
     * other offset must continue the request where it ends.
     *
     * @return false when the offset leaves a gap or overlaps the bytes already written.
     */
    public synchronized boolean write(int offset, byte[] value) {
        // Writes of 20 bytes at 0 and then 10 at 20 give a 30-byte request. A later write at 25
        // returns false and leaves the request unchanged.
        if (offset == 0) {
            request.reset();
        } else if (offset != request.size()) {
            return false;
        }
        request.write(value, 0, value.length);
        return true;
    }

    public synchronized byte[] getRequest() {
        return request.toByteArray();
    }

    public synchronized boolean setResponse(byte[] value) {
        // The value is cloned, so later changes to the caller's array do not alter the response.
        response = value.clone();
        return true;
    }

    /**
     * The response chunk starting at offset, at most size bytes long. A chunk shorter than size is
     * the last one; past the end it is empty.
     *
     * @return null when the offset lies beyond the response.
     */
    public synchronized byte[] read(int offset, int size) {
        // For a 50-byte response, read(40, 22) gives 10 bytes, read(50, 22) gives none, and
        // read(51, 22) gives null.
        if (offset < 0 || offset > response.length) {
            return null;
        }
        return Arrays.copyOfRange(response, offset, Math.min(response.length, offset + size));
    }

    /**
     * The whole response.
     */
    public synchronized byte[] getValue() {
        return response.clone();
    }

    public synchronized void clear() {
        // This empties both request and response.
        request.reset();
        response = new byte[0];
    }
}
