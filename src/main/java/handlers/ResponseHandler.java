/*
 * Serves the frames Read Binary queued, one per command, with no state check. When nothing waits,
 * the ready flag is cleared and a soft NO_DATA failure is raised.
 */
package handlers;

import app.device.StatusException;
import app.lc.ConnectionContext;

/**
 * Response (F1): the next part of an answer too long for one frame (Read Binary queues them), in
 * the answer form of the command that queued it, with tag 02 counting the bytes that remain.
 * Asking when nothing waits is a failure that keeps the file selected.
 */
public class ResponseHandler {

    public byte[] handle(byte[] data, ConnectionContext context) throws StatusException {
        context.updateLastActivity();
        byte[] part = context.isResponseReady() ? context.pollRawData() : new byte[0];
        if (part.length == 0) {
            context.setResponseReady(false);
            throw CommandFrame.softFailure(data, CommandFrame.STATUS_NO_DATA);
        }
        // Returned as is, since the frame was built complete when it was queued.
        return part;
    }
}
