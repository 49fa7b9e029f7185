/*
 * Takes an encrypted message in an authenticated state and decrypts it with the session key. It
 * queues the message under the main file's key storage mode for List to hand on, and the answer
 * carries no TLVs.
 */
package handlers;

import app.crypto.CipherException;
import app.device.StatusException;
import app.lc.ConnectionContext;
import app.lc.ReaderStore;
import app.storage.FileEntry;
import app.storage.KeyStorage;

/**
 * Secure Messaging (0B): a message from the reader for the app (tag 01, whole blocks encrypted with
 * the session key). It is decrypted and queued by how the selected file keeps its keys, until List
 * hands the queued messages to the app.
 */
public class SecureMessagingHandler {

    public byte[] handle(byte[] data, KeyStorage keyStorage, ReaderStore store, ConnectionContext context)
            throws StatusException {
        CommandFrame.requireAuthenticated(context);
        byte[] encrypted = CommandFrame.value(CommandFrame.parse(data), 0x01);
        // Empty data is rejected before the file is opened or the cipher runs.
        if (encrypted.length == 0) {
            throw new StatusException(CommandFrame.STATUS_WRONG_DATA);
        }
        FileEntry entry = CommandFrame.open(keyStorage, CommandFrame.mainFile(context), context, true);
        byte[] message;
        try {
            message = context.getSession().decrypt(encrypted);
        } catch (CipherException e) {
            // A decryption failure counts as bad data from the reader, not as a general error.
            throw new StatusException(CommandFrame.STATUS_WRONG_DATA, e);
        }
        if (!context.queueData(CommandFrame.keyMode(entry), message)) {
            throw new StatusException(CommandFrame.STATUS_QUEUE_FULL);
        }
        return CommandFrame.reply(data);
    }
}
