/*
 * Converts byte arrays to and from standard Base64 text, and turns any runtime failure of the JDK
 * encoder or decoder into a checked CodecException.
 */
package app.codec;

import java.util.Base64;

/**
 * Base64 form of the binary values in the LC JSON (data, preconditions, key hashes).
 */
public abstract class Codec {

    public static String encode(byte[] data) throws CodecException {
        try {
            return Base64.getEncoder().encodeToString(data);
        } catch (RuntimeException e) {
            throw new CodecException(e);
        }
    }

    /**
     * An empty string gives an empty array.
     */
    public static byte[] decode(String text) throws CodecException {
        try {
            // Only the standard alphabet is accepted; malformed text or a null value raises a
            // runtime exception, which is wrapped here.
            return Base64.getDecoder().decode(text);
        } catch (RuntimeException e) {
            throw new CodecException(e);
        }
    }
}
