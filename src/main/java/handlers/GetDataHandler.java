/*
 * Reports the size and precondition of the selected main file or a subfile. It needs only a
 * selection, not authentication, and opens the file read-only through CommandFrame, which rejects
 * files of another main file.
 */
package handlers;

import app.device.StatusException;
import app.device.TlvStream;
import app.lc.ConnectionContext;
import app.lc.ReaderStore;
import app.storage.FileEntry;
import app.storage.KeyStorage;

/**
 * Get Data (0A): the size and the precondition (the version of its last change) of the selected
 * main file, or of its subfile named by tag 01. Answer: tag 01 the size, tag 02 the precondition.
 */
public class GetDataHandler {

    public byte[] handle(byte[] data, KeyStorage keyStorage, ReaderStore store, ConnectionContext context)
            throws StatusException {
        CommandFrame.requireSelected(context);
        TlvStream stream = CommandFrame.parse(data);
        FileEntry entry = CommandFrame.open(keyStorage, CommandFrame.targetFile(stream, 0x01, context), context, true);
        return CommandFrame.reply(data, TlvStream.encodeShortTlv(0x01, (int) entry.getFileSize()),
                TlvStream.encodeTlv(0x02, entry.getPrecondition()));
    }
}
