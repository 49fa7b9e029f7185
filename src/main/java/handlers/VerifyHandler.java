/*
 * Checks the reader's SHA-256 against a digest of the plain file range, after the same range
 * checks Read Binary uses. A match is reported to the app with the verified file, the main file
 * and whether they are the same. A wrong digest is a soft failure, so the reader may read again
 * without selecting.
 */
package handlers;

import app.device.CommandRouter.LifecycleState;
import app.device.StatusException;
import app.device.TlvStream;
import app.lc.ConnectionContext;
import app.lc.ReaderStore;
import app.model.AppletId;
import app.storage.FileEntry;
import app.storage.KeyStorage;
import transport.MessageChannel;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Verify (07): the reader confirms what it read: the range (offset tag 02, length tag 03) of the
 * selected main file or of its subfile named by tag 01, and the SHA-256 of the plain data it got
 * (tag 04). When the digest matches the file, the app learns the file was read (fileRead);
 * otherwise the failure keeps the file selected. Needs the RO or RW key.
 */
public class VerifyHandler {

    public byte[] handle(byte[] data, KeyStorage keyStorage, ReaderStore store, MessageChannel channel,
                         ConnectionContext context) throws StatusException {
        CommandFrame.requireState(context, LifecycleState.eLC_State_file_ro_authenticated,
                LifecycleState.eLC_State_file_rw_authenticated);
        TlvStream stream = CommandFrame.parse(data);
        AppletId main = CommandFrame.mainFile(context);
        AppletId target = CommandFrame.targetFile(stream, 0x01, context);
        FileEntry entry = CommandFrame.open(keyStorage, target, context, true);
        int offset = CommandFrame.toShort(CommandFrame.value(stream, 0x02));
        int length = CommandFrame.toShort(CommandFrame.value(stream, 0x03));
        byte[] digest = CommandFrame.value(stream, 0x04);
        CommandFrame.checkRange(entry, offset, length);
        byte[] expected;
        try {
            // The digest covers the unencrypted stored data, not the ciphertext that Read Binary
            // sent.
            expected = MessageDigest.getInstance("SHA-256").digest(entry.readData(offset, length));
        } catch (NoSuchAlgorithmException e) {
            throw new StatusException(CommandFrame.STATUS_GENERAL_ERROR, e);
        }
        // A tag 04 of any length other than the 32-byte digest never matches.
        if (!MessageDigest.isEqual(expected, digest)) {
            throw CommandFrame.softFailure(data, CommandFrame.STATUS_AUTHENTICATION_FAILED);
        }
        // target.equals(main) tells the app whether the main file itself or one of its subfiles
        // was verified.
        channel.fileRead(target, main, target.equals(main), context.getInterfaceType(), context.getUuid(),
                offset, length);
        return CommandFrame.reply(data);
    }
}
