package app.device;

/**
 * TLV entry object.
 */
public class TlvEntry {
    /**
     * Tag associated with the block of data.
     */
    private int tag;
    /**
     * Contains only the payload of the entry (no tag and length fields).
     */
    private byte[] value;

    /**
     * Extracts data from the buffer.
     *
     * @param tag       tag associated with the block of data.
     * @param value byte array containing entire data.
     */
    public TlvEntry(int tag, byte[] value) {
        this.tag = tag;

        //Fulfil buffers
        byte[] buffer = new byte[value.length + 2];
        // The value is copied, so later changes to the caller's array do not affect the entry. A
        // null value throws NullPointerException.
        this.value = new byte[value.length];

        System.arraycopy(value, 0, this.value, 0, value.length);

        //Fill the Tag/length/value (TLV) buffer with content
        buffer[0] = (byte) (this.tag & 0xFF);
        buffer[1] = (byte) (this.value.length & 0xFF);
        System.arraycopy(value, 0, buffer, 2, value.length);

    }

    /**
     * Returns tag.
     */
    public int getTag() {
        return tag;
    }

    /**
     * @return payload buffer of the entry.
     */
    public byte[] getValue() {
        // Returns a copy, while getLength gives the size without copying.
        return value.clone();
    }

    /**
     * @return length of the value buffer.
     */
    public int getLength() {
        return value.length;
    }
}
