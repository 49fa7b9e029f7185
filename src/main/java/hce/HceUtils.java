/*
 * Static helpers that format bytes as uppercase hex and pack a long into four bytes, the pieces
 * HceService.buildAid combines into an AID.
 */
package hce;

public abstract class HceUtils {
    public static String bytesToHex(byte[] bytes) {
        // Null yields an empty string, as does an empty array.
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte value : bytes) {
            // Each byte becomes two uppercase hex digits, negatives as unsigned, so -1 gives FF.
            sb.append(String.format("%02X", Byte.valueOf(value)));
        }
        return sb.toString();
    }

    // Only the low four bytes, big-endian
    public static byte[] longToBytes(long value) {
        // Example: 0x1000001FF gives 00 00 01 FF, the bits above the low 32 being dropped.
        return new byte[]{(byte) ((value >> 24) & 255), (byte) ((value >> 16) & 255), (byte) ((value >> 8) & 255), (byte) (value & 255)};
    }

    public static void logException(String tag, Throwable throwable) {
        if (throwable != null) {
            throwable.getLocalizedMessage();
        }
    }

    public static void logInfo(String tag, String message) {
    }

    public static String toHexString(byte value) {
        return String.format("%02X", Byte.valueOf(value));
    }
}
