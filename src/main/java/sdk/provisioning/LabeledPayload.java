package sdk.provisioning;

import model.CipherPayload;

import sdk.core.ErrorFactory;

/**
 * A CipherPayload built either from a numeric id with name, suffix and key, or from a label alone.
 * Unused fields hold 0, empty strings or an empty key, never null.
 */
public class LabeledPayload implements CipherPayload {
    private long id;
    private byte[] data;
    private String name;
    private String suffix;
    private byte[] key;
    private String label;

    /**
     * Arrays are cloned on the way in and out, so later changes by the caller do not reach this
     * object. A null payload or key throws NullPointerException here.
     */
    public LabeledPayload(long identifier, byte[] payload, String address, String output, byte[] cipherKey) {
        this.id = identifier;
        this.data = payload.clone();
        this.name = address;
        this.suffix = output;
        this.key = cipherKey.clone();
        this.label = "";
    }

    /**
     * Creates a payload identified by a label
     * @param tag The payload identifier label
     * @param value The payload data
     */
    public LabeledPayload(String tag, byte[] value) {
        this.id = 0L;
        this.data = value.clone();
        this.name = "";
        this.suffix = "";
        this.key = new byte[0];
        this.label = tag;
    }

    @Override
    public String getLabel() {
        return this.label;
    }

    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public byte[] getKey() {
        return this.key.clone();
    }

    /**
     * Retrieves the identifying bytes for the payload
     * @return The id bytes followed by the UTF-8 bytes of name and suffix
     */
    @Override
    public byte[] getIdentifier() {
        // Name and suffix are joined before encoding, so ("ab", "c") and ("a", "bc") give the same
        // bytes. Any failure yields an empty array instead of an exception.
        try {
            byte[] idBytes = ErrorFactory.longToBytes(this.id);
            byte[] nameBytes = SerializationUtil.encodeString(this.name + this.suffix);
            byte[] result = new byte[idBytes.length + nameBytes.length];
            System.arraycopy(idBytes, 0, result, 0, idBytes.length);
            System.arraycopy(nameBytes, 0, result, idBytes.length, nameBytes.length);
            return result;
        }
        catch (Exception e) {
            return new byte[0];
        }
    }

    @Override
    public byte[] getData() {
        return this.data.clone();
    }

    @Override
    public void setData(byte[] value) {
        this.data = value.clone();
    }
}
