/*
 * A CipherPayload identified by two ids rather than a label: getLabel always returns an empty
 * string, and getIdentifier joins both encoded ids. Data and key are cloned on entry and on every
 * read, so the stored bytes cannot be altered from outside.
 */
package sdk.provisioning;

import model.CipherPayload;

import sdk.core.ErrorFactory;

public class PairedPayload implements CipherPayload {
    private long id;
    private long secondaryId;
    private byte[] data;
    private byte[] key;

    /**
     * Because of the cloning, a null blob or pin fails here with NullPointerException.
     */
    public PairedPayload(long primaryId, long secondaryId, byte[] blob, byte[] pin) {
        this.id = primaryId;
        this.secondaryId = secondaryId;
        this.data = blob.clone();
        this.key = pin.clone();
    }

    @Override
    public String getLabel() {
        return "";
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
     * Retrieves the identification bytes for the pair
     * @return An array containing the combined identification bytes
     */
    @Override
    public byte[] getIdentifier() {
        try {
            byte[] primaryBytes = ErrorFactory.longToBytes(this.id);
            byte[] secondaryBytes = ErrorFactory.longToBytes(this.secondaryId);
            // The result is the primary bytes followed directly by the secondary bytes, with no
            // separator, so swapping the two ids changes the identifier.
            byte[] result = new byte[primaryBytes.length + secondaryBytes.length];
            System.arraycopy(primaryBytes, 0, result, 0, primaryBytes.length);
            System.arraycopy(secondaryBytes, 0, result, primaryBytes.length, secondaryBytes.length);
            return result;
        }
        catch (Exception e) {
            // A failure in either encoding gives an empty array, so callers see length 0 rather
            // than an exception.
            return new byte[0];
        }
    }

    /**
     * Obtains the secondary identifier
     * @return The secondary ID
     */
    public long getSecondaryId() {
        return this.secondaryId;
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
