/*
 * Answers with the key derivation info and file type of the selected main file, opened read-only,
 * in any selected state and before any authentication. The file type is sent as a single byte, the
 * same value keyMode reads.
 */
package handlers;

import app.device.StatusException;
import app.device.TlvStream;
import app.lc.ConnectionContext;
import app.lc.ReaderStore;
import app.storage.FileEntry;
import app.storage.KeyStorage;

/**
 * Key (02): what the reader needs to derive the keys of the selected main file. Answer: tag 01 the
 * key derivation info, tag 02 the file type (how the file keeps its keys).
 */
public class KeyHandler {

    public byte[] handle(byte[] data, KeyStorage keyStorage, ReaderStore store, ConnectionContext context)
            throws StatusException {
        CommandFrame.requireSelected(context);
        FileEntry entry = CommandFrame.open(keyStorage, CommandFrame.mainFile(context), context, true);
        return CommandFrame.reply(data, TlvStream.encodeTlv(0x01, entry.getKeyDeriveInfo()),
                TlvStream.encodeTlv(0x02, new byte[]{(byte) entry.getFileType()}));
    }
}
