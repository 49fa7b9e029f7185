/*
 * Needs an authenticated connection. It drains each KeyStorageMode queue in enum order, passing
 * every message to sendEncrypted with its mode, then passes the optional plain data to
 * receivePacket. The count in the answer covers queued messages only, not the plain data.
 */
package handlers;

import app.device.StatusException;
import app.device.TlvStream;
import app.lc.ConnectionContext;
import app.nfc.KeyStorageMode;
import transport.MessageChannel;

/**
 * List (09): hands the app the messages Secure Messaging queued, each with how the file keeps its
 * keys (sendEncrypted), and the plain data the command may carry (tag 01, receivePacket). Answer:
 * tag 01 how many queued messages were handed on.
 */
public class ListHandler {

    public byte[] handle(byte[] data, MessageChannel channel, ConnectionContext context) throws StatusException {
        CommandFrame.requireAuthenticated(context);
        byte[] plain = CommandFrame.optionalValue(CommandFrame.parse(data), 0x01);
        int count = 0;
        for (KeyStorageMode mode : KeyStorageMode.values()) {
            byte[] message = context.pollQueuedData(mode);
            // pollQueuedData returns an empty array when the queue is empty, which ends the loop
            // for that mode.
            while (message.length > 0) {
                channel.sendEncrypted(message, mode, context.getInterfaceType(), context.getUuid());
                count++;
                message = context.pollQueuedData(mode);
            }
        }
        if (plain != null) {
            channel.receivePacket(plain, context.getInterfaceType(), context.getUuid());
        }
        return CommandFrame.reply(data, TlvStream.encodeShortTlv(0x01, count));
    }
}
