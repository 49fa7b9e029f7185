/*
 * Runs the Write command, and through write also Update, on the file the session has opened. The
 * order is fixed: check the session state, decrypt the payload, check the range, write under the
 * store's file lock, tell the app, then answer. Any failure before the write ends the command with
 * a status, and no event is sent.
 */
package handlers;

import app.crypto.CipherException;
import app.device.CommandRouter.LifecycleState;
import app.device.StatusException;
import app.device.TlvStream;
import app.lc.ConnectionContext;
import app.lc.ReaderStore;
import app.model.AppletId;
import app.storage.FileEntry;
import app.storage.KeyStorage;
import app.storage.StorageException;
import transport.MessageChannel;

/**
 * Write (04): writes data (tag 03, whole blocks encrypted with the session key) into the selected
 * main file at the offset (tag 02). Needs the RW or WO key, and the file lock, which the LC's
 * deploy and delete respect. The app learns the file was written (fileWritten). Answer: tag 01
 * the file's new precondition.
 */
public class WriteHandler {

    public byte[] handle(byte[] data, KeyStorage keyStorage, ReaderStore store, MessageChannel channel,
                         ConnectionContext context) throws StatusException {
        // Only a session authenticated with the RW or WO key may write; any other lifecycle state
        // is refused here.
        CommandFrame.requireState(context, LifecycleState.eLC_State_file_rw_authenticated,
                LifecycleState.eLC_State_file_wo_authenticated);
        // For Write the target is the main file itself, so the event below reports the write as
        // one to the main file.
        return write(data, CommandFrame.mainFile(context), CommandFrame.parse(data), keyStorage, store, channel, context);
    }

    /**
     * Writes into a file of the selected main file; Update (03) writes a subfile the same way.
     */
    static byte[] write(byte[] data, AppletId target, TlvStream stream, KeyStorage keyStorage, ReaderStore store,
                        MessageChannel channel, ConnectionContext context) throws StatusException {
        AppletId main = CommandFrame.mainFile(context);
        FileEntry entry = CommandFrame.open(keyStorage, target, context, false);
        // The offset is the value of tag 02 read as a short, and it is counted in bytes from the
        // start of the file.
        int offset = CommandFrame.toShort(CommandFrame.value(stream, 0x02));
        byte[] plain;
        try {
            // A payload that the session cipher cannot decrypt becomes a wrong-data status, so the
            // file is never touched.
            plain = context.getSession().decrypt(CommandFrame.value(stream, 0x03));
        } catch (CipherException e) {
            throw new StatusException(CommandFrame.STATUS_WRONG_DATA, e);
        }
        // The range is checked before the lock is taken, so an out-of-range write never contends
        // for the lock.
        CommandFrame.checkRange(entry, offset, plain.length);
        try {
            if (!store.acquireFileLock()) {
                throw new StatusException(CommandFrame.STATUS_FILE_BUSY);
            }
            // Storage failures become a general-error status, and the lock is released in finally
            // either way.
            keyStorage.writeData(entry, offset, plain);
        } catch (StorageException e) {
            throw new StatusException(CommandFrame.STATUS_GENERAL_ERROR, e);
        } finally {
            store.releaseFileLock();
        }
        // The flag tells the app whether the target was the main file (Write) or a subfile
        // (Update).
        channel.fileWritten(target, main, target.equals(main), context.getInterfaceType(), context.getUuid(),
                offset, plain.length);
        // The reply is built from the request frame and carries tag 01, the file's precondition
        // after the write.
        return CommandFrame.reply(data, TlvStream.encodeTlv(0x01, entry.getPrecondition()));
    }
}
