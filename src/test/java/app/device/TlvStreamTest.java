/*
 * Round-trips TlvStream entries. encodeTlv and encodeShortTlv build the entries, and load parses
 * their concatenation. findEntry then finds each entry by tag in any order and throws TlvException
 * for a tag it lacks or an entry whose value runs past the data.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class TlvStreamTest {

    @Test
    public void encodedEntriesParseBackByTag() throws Exception {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(TlvStream.encodeTlv(0x01, new byte[]{1, 2, 3}));
        // Only the low two bytes of the value are kept: 0x12345 reads back as {0x23, 0x45}.
        frame.write(TlvStream.encodeShortTlv(0x10, 0x12345));
        TlvStream stream = new TlvStream();
        stream.load(frame.toByteArray());

        assertArrayEquals(new byte[]{0x23, 0x45}, stream.findEntry(0x10).getValue());
        assertArrayEquals(new byte[]{1, 2, 3}, stream.findEntry(0x01).getValue());
        assertEquals(0x01, stream.findEntry(0x01).getTag());
    }

    @Test
    public void missingTagAndTruncatedEntryAreRefused() throws Exception {
        TlvStream stream = new TlvStream();
        // Before anything is loaded, every lookup fails.
        assertThrows(TlvException.class, () -> stream.findEntry(1));
        // The entry declares five value bytes but carries one, so lookup must fail instead of
        // returning a short value.
        stream.load(new byte[]{0x01, 0x05, 0x00});
        assertThrows(TlvException.class, () -> stream.findEntry(0x01));
        stream.load(TlvStream.encodeTlv(0x02, new byte[]{7}));
        assertThrows(TlvException.class, () -> stream.findEntry(0x03));
    }
}
