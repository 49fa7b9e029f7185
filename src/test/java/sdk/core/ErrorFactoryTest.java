/*
 * Tests three groups of ErrorFactory helpers. The first builds a core error that carries its code
 * and a message joined with the cause's message. The second encodes and decodes Base64 and throws
 * EncodingException on bad input. The third converts between int or long and bytes in big-endian
 * order.
 */
package sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import common.ErrorInfo;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ErrorFactoryTest {

    @Test
    public void coreErrorsCarryTheirCodeAndUnknownCodesAreGeneral() {
        ErrorInfo error = ErrorFactory.create(ErrorCode.FILE_NOT_FOUND, "missing", new IllegalStateException("cause"));
        assertEquals(ErrorInfo.ErrorType.CORE_ERROR, error.getType());
        assertEquals(ErrorCode.FILE_NOT_FOUND, ErrorCode.fromCode(error.getDetail().getCode()));
        // The message is the given text, a colon and a space, then the cause's message.
        assertEquals("missing: cause", error.getDetail().getMessage());
        // A code with no match, such as 9999, maps to GENERAL_ERROR instead of failing.
        assertEquals(ErrorCode.GENERAL_ERROR, ErrorCode.fromCode(9999));
    }

    @Test
    public void base64HelpersEncodeDecodeAndRefuseGarbage() throws Exception {
        assertArrayEquals(new byte[8], ErrorFactory.decodeBase64("AAAAAAAAAAA="));
        assertEquals("My4yLjAuMA==", new String(ErrorFactory.encodeBase64("3.2.0.0"), StandardCharsets.US_ASCII));
        assertThrows(EncodingException.class, () -> ErrorFactory.decodeBase64("not base64!"));
    }

    @Test
    public void byteHelpersAreBigEndianAndRoundTrip() {
        // Big-endian: 0x01020304 gives 01 02 03 04, the most significant byte first.
        assertArrayEquals(new byte[]{0x01, 0x02, 0x03, 0x04}, ErrorFactory.intToBytes(0x01020304));
        // A negative value round-trips, so the sign survives conversion in both directions.
        assertEquals(-2, ErrorFactory.bytesToInt(ErrorFactory.intToBytes(-2)));
        assertEquals(0x0102030405060708L, ErrorFactory.bytesToLong(ErrorFactory.longToBytes(0x0102030405060708L)));
        // Four bytes are too few for a long, so bytesToLong throws.
        assertThrows(RuntimeException.class, () -> ErrorFactory.bytesToLong(new byte[4]));
    }
}
