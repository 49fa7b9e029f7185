/*
 * Completes the authentication Challenge started, and only in the challenged state. It reads the
 * reader's random and cryptogram, reopens the selected main file and has the session check the
 * cryptogram with the key of the type Challenge stored. A mismatch is a soft failure, while a
 * cipher error is a hard one. On success the state records that key's rights, sendKeys tells the
 * app the key storage mode, and the phone's cryptogram goes back.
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
import transport.MessageChannel;

/**
 * External Authenticate (08): the reader answers the challenge with its random (tag 01) and its
 * cryptogram (tag 02) made with the file key of the challenge (LcSession.authenticate). On a match
 * the connection is authenticated for that key's rights and the app learns which kind of file keys
 * were used (sendKeys). Answer: tag 01 the phone's cryptogram.
 */
public class ExternalAuthHandler {

    public byte[] handle(byte[] data, KeyStorage keyStorage, ReaderStore store, MessageChannel channel,
                         ConnectionContext context) throws StatusException {
        CommandFrame.requireState(context, LifecycleState.eLC_State_challenged);
        TlvStream stream = CommandFrame.parse(data);
        byte[] readerRandom = CommandFrame.value(stream, 0x01);
        byte[] readerCryptogram = CommandFrame.value(stream, 0x02);
        FileEntry entry = CommandFrame.open(keyStorage, CommandFrame.mainFile(context), context, true);
        byte[] cryptogram;
        try {
            // The key type comes from the context, where Challenge stored it, so this command
            // cannot choose a different key.
            cryptogram = context.getSession().authenticate(CommandFrame.key(entry, context.getKeyType()),
                    readerRandom, readerCryptogram);
        } catch (CipherException e) {
            throw new StatusException(CommandFrame.STATUS_GENERAL_ERROR, e);
        }
        // authenticate signals a mismatch by returning null; no state has changed yet, and the
        // soft failure keeps the selection so the reader can start again with a Challenge.
        if (cryptogram == null) {
            throw CommandFrame.softFailure(data, CommandFrame.STATUS_AUTHENTICATION_FAILED);
        }
        switch (context.getKeyType()) {
            case eLC_KeyType_RW:
                context.setStateValue(LifecycleState.eLC_State_file_rw_authenticated);
                break;
            case eLC_KeyType_RO:
                context.setStateValue(LifecycleState.eLC_State_file_ro_authenticated);
                break;
            // Every key type other than RW and RO lands here; Challenge only lets through a type
            // for which the file has a key.
            default:
                context.setStateValue(LifecycleState.eLC_State_file_wo_authenticated);
                break;
        }
        // Sent only after the state change, so the app hears of the keys once the reader is
        // authenticated.
        channel.sendKeys(CommandFrame.keyMode(entry), context.getInterfaceType(), context.getUuid());
        return CommandFrame.reply(data, TlvStream.encodeTlv(0x01, cryptogram));
    }
}
