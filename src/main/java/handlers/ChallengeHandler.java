/*
 * Starts reader authentication after the selection check. It maps tag 01 to a KeyType and opens
 * the selected main file read-only. A key type the file has no key for is refused with a soft
 * failure, so the reader may try another. Otherwise it draws a fresh challenge from the session,
 * stores the key type for External Authenticate and moves the connection to the challenged state.
 */
package handlers;

import app.device.CommandRouter.KeyType;
import app.device.CommandRouter.LifecycleState;
import app.device.StatusException;
import app.device.TlvStream;
import app.lc.ConnectionContext;
import app.lc.ReaderStore;
import app.storage.FileEntry;
import app.storage.KeyStorage;

/**
 * Challenge (F0): starts the authentication of the reader with one key of the selected main file,
 * named by tag 01 (1 RW, 2 RO, 3 WO). Any earlier session ends. Answer: tag 01 the challenge.
 */
public class ChallengeHandler {

    public byte[] handle(byte[] data, KeyStorage keyStorage, ReaderStore store, ConnectionContext context)
            throws StatusException {
        CommandFrame.requireSelected(context);
        TlvStream stream = CommandFrame.parse(data);
        byte[] type = CommandFrame.value(stream, 0x01);
        // The byte is a KeyType ordinal: 0 and anything at or beyond the number of constants are
        // rejected, so 1 maps to values()[1].
        if (type.length != 1 || type[0] < 1 || type[0] >= KeyType.values().length) {
            throw new StatusException(CommandFrame.STATUS_WRONG_DATA);
        }
        KeyType keyType = KeyType.values()[type[0]];
        FileEntry entry = CommandFrame.open(keyStorage, CommandFrame.mainFile(context), context, true);
        if (CommandFrame.key(entry, keyType).length == 0) {
            throw CommandFrame.softFailure(data, CommandFrame.STATUS_ACCESS_DENIED);
        }
        byte[] challenge = context.getSession().newChallenge();
        context.setKeyType(keyType);
        context.setStateValue(LifecycleState.eLC_State_challenged);
        return CommandFrame.reply(data, TlvStream.encodeTlv(0x01, challenge));
    }
}
