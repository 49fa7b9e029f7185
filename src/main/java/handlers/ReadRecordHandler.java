/*
 * Collects record parts across commands in the Tag 1 buffer, which File Select resets. Once a part
 * is marked last, the joined record goes to storeLcMessage. Every part, last or not, gets an empty
 * success answer unless the buffer or the store is full.
 */
package handlers;

import app.device.StatusException;
import app.device.TlvStream;
import app.lc.ContextException;
import app.lc.ConnectionContext;
import transport.MessageChannel;

/**
 * Read Record (05): takes an LC message record from the reader for the project of the selected
 * main file, in parts: each part (tag 01) is added to the connection's Tag 1 buffer, and the last
 * (tag 02 set to 1, or left out) hands the whole record to the SDK (storeLcMessage), which keeps it
 * for the backend.
 */
public class ReadRecordHandler {

    public byte[] handle(byte[] data, MessageChannel channel, ConnectionContext context) throws StatusException {
        CommandFrame.requireSelected(context);
        TlvStream stream = CommandFrame.parse(data);
        byte[] part = CommandFrame.value(stream, 0x01);
        byte[] last = CommandFrame.optionalValue(stream, 0x02);
        try {
            context.appendTag1Data(part);
        } catch (ContextException e) {
            throw new StatusException(CommandFrame.STATUS_QUEUE_FULL, e);
        }
        // Tag 02 with any value other than a single byte 1 means more parts follow.
        if (last == null || (last.length == 1 && last[0] == 1)) {
            byte[] record = context.getTag1Bytes();
            // The buffer is cleared before storing, so a record the channel refuses is lost and
            // must be sent again from its first part.
            context.resetTag1Buffer();
            if (!channel.storeLcMessage(record, context.getInterfaceType(), CommandFrame.mainFile(context),
                    context.getUuid())) {
                throw new StatusException(CommandFrame.STATUS_QUEUE_FULL);
            }
        }
        return CommandFrame.reply(data);
    }
}
