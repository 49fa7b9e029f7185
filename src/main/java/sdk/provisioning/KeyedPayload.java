/*
 * A CipherPayload carrying an id, data, a key and a label; arrays are cloned on the way in and on
 * the way out, so callers never share the internal buffers.
 */
package sdk.provisioning;

import model.CipherPayload;

import sdk.core.ErrorFactory;

public class KeyedPayload implements CipherPayload {
    private long id;
    private byte[] data;
    private byte[] key;
    private String label;

    /**
     * Id-based form: the label is empty; a null payload or key throws NullPointerException from
     * clone.
     */
    public KeyedPayload(long identifier, byte[] payload, byte[] cipherKey) {
        this.id = identifier;
        this.data = payload.clone();
        this.key = cipherKey.clone();
        this.label = "";
    }

    /**
     * Label-based form: the id is 0 and the key is an empty array.
     */
    public KeyedPayload(String tag, byte[] value) {
        this.id = 0L;
        this.data = value.clone();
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

    @Override
    public byte[] getIdentifier() {
        try {
            // The identifier is only the encoded id; any exception yields an empty array instead
            // of propagating.
            return ErrorFactory.longToBytes(this.id);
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
    public void setData(byte[] payload) {
        this.data = payload.clone();
    }
}
