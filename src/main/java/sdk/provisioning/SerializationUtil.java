package sdk.provisioning;

import common.ErrorInfo;

import sdk.core.ErrorCode;
import sdk.core.ErrorFactory;

/**
 * Static helpers only, abstract so it is not instantiated directly. Every encoder and decoder
 * wraps any failure in a SerializationException with GENERAL_ERROR, so callers handle a single
 * exception type.
 */
public abstract class SerializationUtil {
    /**
     * Encode an integer into an array.
     *
     * @param value Integer-type value
     * @return encoded byte array
     */
    public static byte[] encodeInt(int value) throws SerializationException {
        try {
            return ErrorFactory.intToBytes(value);
        }
        catch (Exception e) {
            // throw exception
            ErrorInfo error = ErrorFactory.create(ErrorCode.GENERAL_ERROR,
                    "Serialization error", e);
            throw new SerializationException(error);
        }
    }

    /**
     * Encode a long into an array.
     *
     * @param value Long-type value
     * @return encoded byte array
     */
    public static byte[] encodeLong(long value) throws SerializationException {
        try {
            return ErrorFactory.longToBytes(value);
        }
        catch (Exception e) {
            // throw exception
            ErrorInfo error = ErrorFactory.create(ErrorCode.GENERAL_ERROR,
                    "Serialization error", e);
            throw new SerializationException(error);
        }
    }

    /**
     * Encode a string into an array.
     *
     * @param value String-type value
     * @return encoded byte array
     */
    public static byte[] encodeString(String value) throws SerializationException {
        try {
            // The charset is named by string, so an unsupported-charset exception is possible; it
            // is caught below. A null value also ends here as a SerializationException.
            return value.getBytes("UTF-8");
        }
        catch (Exception e) {
            // throw exception
            ErrorInfo error = ErrorFactory.create(ErrorCode.GENERAL_ERROR,
                    "Serialization error", e);
            throw new SerializationException(error);
        }
    }

    /**
     * Encode a bool into an array.
     *
     * @param value Bool-type value
     * @return encoded byte array
     */
    public static byte[] encodeBoolean(boolean value) throws SerializationException {
        try {
            byte[] buffer;
            // Only 1 or 0 is ever produced, matching decodeBoolean, which reads just the first
            // byte.
            if (value)
                buffer = new byte[]{1};
            else
                buffer = new byte[]{0};
            return buffer;
        }
        catch (Exception e) {
            // throw exception
            ErrorInfo error = ErrorFactory.create(ErrorCode.GENERAL_ERROR,
                    "Serialization error", e);
            throw new SerializationException(error);
        }
    }

    /**
     * Decode an integer from an array.
     *
     * @param buffer Byte array
     * @return decoded value
     */
    public static int decodeInt(byte[] buffer) throws SerializationException {
        try {
            return ErrorFactory.bytesToInt(buffer);
        }
        catch (Exception e) {
            // throw exception
            ErrorInfo error = ErrorFactory.create(ErrorCode.GENERAL_ERROR,
                    "Serialization error", e);
            throw new SerializationException(error);
        }
    }

    /**
     * Decode a long from an array.
     *
     * @param buffer Byte array
     * @return decoded value
     */
    public static long decodeLong(byte[] buffer) throws SerializationException {
        try {
            return ErrorFactory.bytesToLong(buffer);
        }
        catch (Exception e) {
            // throw exception
            ErrorInfo error = ErrorFactory.create(ErrorCode.GENERAL_ERROR,
                    "Serialization error", e);
            throw new SerializationException(error);
        }
    }

    /**
     * Decode a String from an array.
     *
     * @param buffer Byte array
     * @return decoded value
     */
    public static String decodeString(byte[] buffer) throws SerializationException {
        try {
            // A null buffer throws here and is reported as a SerializationException.
            return new String(buffer, "UTF-8");
        }
        catch (Exception e) {
            // throw exception
            ErrorInfo error = ErrorFactory.create(ErrorCode.GENERAL_ERROR,
                    "Serialization error", e);
            throw new SerializationException(error);
        }
    }

    /**
     * Decode a Boolean from an array.
     *
     * @param buffer Byte array
     * @return decoded value
     */
    public static boolean decodeBoolean(byte[] buffer) throws SerializationException {
        // Null decodes as false, whereas decodeString fails on null. Only a first byte equal to 1
        // is true: 2 or -1 decode as false, and any bytes after the first are ignored.
        if (buffer == null)
            return false;

        try {
            // An empty array throws ArrayIndexOutOfBoundsException, reported as a
            // SerializationException.
            return (buffer[0] == 1);
        }
        catch (Exception e) {
            // throw exception
            ErrorInfo error = ErrorFactory.create(ErrorCode.GENERAL_ERROR,
                    "Serialization error", e);
            throw new SerializationException(error);
        }
    }
}
