package app.device;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Implements TLV stream.
 */
public class TlvStream {
    /**
     * Stream buffer content.
     */
    private ByteBuffer buffer = null;

    /**
     * Reads TLV entry from provided buffer.
     *
     * @return entry object.
     */
    private TlvEntry readEntry() throws TlvException {
        int tag, len;
        byte[] value;
        try {
            // Tag and length are each one unsigned byte, so a value holds 0 to 255 bytes. A
            // truncated entry underflows and becomes TlvException.
            tag = buffer.get() & 0xFF;
            len = buffer.get() & 0xFF;
            value = new byte[len];
            buffer.get(value, 0, len);
        } catch (BufferUnderflowException ex) {
            throw new TlvException(ex);
        }
        return new TlvEntry(tag, value);
    }

    /**
     * Produce a TLV entry with a two byte value.
     *
     * @param tag   tag of the TLV entry.
     * @param value value whose two low bytes are stored, most significant first.
     * @return appended value as a TLV entry in byte array.
     */
    public static byte[] encodeShortTlv(int tag, int value) {
        // Only the low 16 bits are kept. Example: tag 0x10 with value 0x1234 gives {0x10, 0x02,
        // 0x12, 0x34}, and 0x12345 gives {0x10, 0x02, 0x23, 0x45}.
        byte MSB = (byte) ((value >> 8) & 0x00FF);
        byte LSB = (byte) (value & 0x00FF);
        return new byte[]{(byte) (tag & 0xFF), (byte) 2, MSB, LSB};
    }

    /**
     * Creates TLV field as byte array.
     *
     * @param tag        tlv tag value.
     * @param value byte array containing value.
     * @return tlv field as a byte array.
     */
    public static byte[] encodeTlv(int tag, byte[] value) {
        byte[] buffer = new byte[value.length + 2];
        buffer[0] = (byte) (tag & 0xFF);
        // Callers keep value at 255 bytes or fewer, because the length byte holds only the low
        // eight bits of value.length.
        buffer[1] = (byte) (value.length & 0xFF);
        System.arraycopy(value, 0, buffer, 2, value.length);
        return buffer;
    }

    /**
     * Creates TLV object based on matching tag value.
     *
     * @param tag tag of the requested entry.
     * @return a TLV object instance.
     */
    public TlvEntry findEntry(int tag) throws TlvException {
        // Each call scans from the start and returns the first entry with the tag. If none
        // matches, reading runs past the end and throws TlvException.
        if (buffer == null) {
            throw new TlvException("TlvStream not initialized.");
        }
        ((Buffer) buffer).rewind();
        try {
            TlvEntry entry;
            do {
                entry = readEntry();
            } while (entry.getTag() != tag);
            return entry;
        } catch (BufferUnderflowException ex) {
            throw new TlvException(ex);
        }
    }

    /**
     * Loads TLV stream object in memory.
     *
     * @param stream byte array data for loading.
     */
    public void load(byte[] stream) throws TlvException {
        //Make a copy of stream
        if (stream == null) {
            throw new TlvException("Stream is not valid");
        }
        // put leaves the position at the end and the limit at stream.length. The rewind in
        // findEntry is what makes the content readable, and reads stop at that limit.
        buffer = ByteBuffer.allocateDirect(stream.length);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.put(stream);
    }
}
