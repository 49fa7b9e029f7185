/*
 * Reads and encrypts a block range, then splits the ciphertext into MAX_DATA pieces. The first
 * piece goes back at once; the rest are stored as complete Response frames in the raw queue. Each
 * piece carries the count of bytes still to come, so the reader knows how many Response commands
 * to send.
 */
package handlers;

import app.crypto.CipherException;
import app.device.CommandRouter.LifecycleState;
import app.device.StatusException;
import app.device.TlvStream;
import app.lc.ConnectionContext;
import app.lc.ReaderStore;
import app.storage.FileEntry;
import app.storage.KeyStorage;

import java.util.Arrays;

/**
 * Read Binary (06): reads a range of the selected main file, or of its subfile named by tag 01,
 * from the offset (tag 02) for the length (tag 03), whole blocks, encrypted with the session key.
 * Needs the RO or RW key. Answer: tag 01 the first MAX_DATA bytes, tag 02 how many bytes remain;
 * the rest waits in the connection's raw queue for Response commands.
 */
public class ReadBinaryHandler {

    public byte[] handle(byte[] data, KeyStorage keyStorage, ReaderStore store, ConnectionContext context)
            throws StatusException {
        CommandFrame.requireState(context, LifecycleState.eLC_State_file_ro_authenticated,
                LifecycleState.eLC_State_file_rw_authenticated);
        TlvStream stream = CommandFrame.parse(data);
        FileEntry entry = CommandFrame.open(keyStorage, CommandFrame.targetFile(stream, 0x01, context), context, true);
        int offset = CommandFrame.toShort(CommandFrame.value(stream, 0x02));
        int length = CommandFrame.toShort(CommandFrame.value(stream, 0x03));
        CommandFrame.checkRange(entry, offset, length);
        byte[] encrypted;
        try {
            encrypted = context.getSession().encrypt(entry.readData(offset, length));
        } catch (CipherException e) {
            throw new StatusException(CommandFrame.STATUS_GENERAL_ERROR, e);
        }

        // Leftover parts of an earlier read are dropped, so Response returns only this read's
        // parts.
        context.clearRawQueues();
        context.setResponseReady(false);
        // Example: 600 encrypted bytes give this answer bytes 0 to 240 with 360 remaining, then
        // queued parts 240 to 480 (120 remaining) and 480 to 600 (0 remaining); 240 bytes or fewer
        // queue nothing and leave the ready flag false.
        for (int start = CommandFrame.MAX_DATA; start < encrypted.length; start += CommandFrame.MAX_DATA) {
            int end = Math.min(encrypted.length, start + CommandFrame.MAX_DATA);
            // Built with command code F1 so ResponseHandler can return the frame unchanged.
            byte[] chunk = CommandFrame.reply((byte) 0xF1, TlvStream.encodeTlv(0x01, Arrays.copyOfRange(encrypted, start, end)),
                    TlvStream.encodeShortTlv(0x02, encrypted.length - end));
            if (!context.queueRawData(chunk)) {
                // A full queue drops the parts already queued, so the reader never gets part of a
                // read through Response.
                context.clearRawQueues();
                throw new StatusException(CommandFrame.STATUS_QUEUE_FULL);
            }
            context.setResponseReady(true);
        }
        int first = Math.min(encrypted.length, CommandFrame.MAX_DATA);
        return CommandFrame.reply(data, TlvStream.encodeTlv(0x01, Arrays.copyOf(encrypted, first)),
                TlvStream.encodeShortTlv(0x02, encrypted.length - first));
    }
}
