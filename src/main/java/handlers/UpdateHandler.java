/*
 * Needs the RW or WO key. Unlike Write, the reader must name a file in tag 01, so leaving it out
 * is WRONG_DATA instead of a write to the main file. The write itself, with the parsed stream and
 * the resolved file, is done by WriteHandler.write.
 */
package handlers;

import app.device.CommandRouter.LifecycleState;
import app.device.StatusException;
import app.device.TlvStream;
import app.lc.ConnectionContext;
import app.lc.ReaderStore;
import app.storage.KeyStorage;
import transport.MessageChannel;

/**
 * Update (03): writes a subfile of the selected main file, named by tag 01, as Write does the main
 * file: data (tag 03) at the offset (tag 02). Answer: tag 01 the subfile's new precondition.
 */
public class UpdateHandler {

    public byte[] handle(byte[] data, KeyStorage keyStorage, ReaderStore store, MessageChannel channel,
                         ConnectionContext context) throws StatusException {
        CommandFrame.requireState(context, LifecycleState.eLC_State_file_rw_authenticated,
                LifecycleState.eLC_State_file_wo_authenticated);
        TlvStream stream = CommandFrame.parse(data);
        if (CommandFrame.optionalValue(stream, 0x01) == null) {
            throw new StatusException(CommandFrame.STATUS_WRONG_DATA);
        }
        // Passes the already parsed stream, so WriteHandler.write reads the offset and data tags
        // from the same TLVs.
        return WriteHandler.write(data, CommandFrame.targetFile(stream, 0x01, context), stream, keyStorage, store,
                channel, context);
    }
}
