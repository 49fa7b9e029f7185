/*
 * Selects the main file and starts a session. The file comes from tag 01 or, only in mobile app id
 * mode, from the store's active entry, and in project id mode its project is checked. Next it
 * clears what the connection held, makes the file the pending item and waits for the file to be
 * free. Only after the wait succeeds does the state become file selected; then a BLE central
 * connection is confirmed, the sequence rises and the app is told.
 */
package handlers;

import app.device.CommandRouter.KeyType;
import app.device.CommandRouter.LifecycleState;
import app.device.StatusException;
import app.device.TlvStream;
import app.device.TransportManager;
import app.lc.ConnectionContext;
import app.lc.ReaderStore;
import app.model.AppletId;
import app.nfc.AddressingMode;
import app.nfc.InterfaceConfig;
import app.nfc.InterfaceSource;
import transport.MessageChannel;

/**
 * File Select (01): selects the main file a session works on and starts the session.
 * <p>
 * In project id mode the reader names the file with its file id (tag 01) within the project the
 * interface was activated for; in mobile app id mode it may leave it out, and the active file is
 * selected. Either way only an activated file is found. The file must not be in use by another
 * interface or the LC (waited for at most ACTIVATION_WAIT seconds). A connection the phone made to
 * the reader is confirmed here; the app learns of the session through sessionStarted. Answer:
 * tag 01 the file id, tag 02 the project id.
 */
public class FileSelectHandler {

    /**
     * Seconds to wait for another interface or the LC to let go of the file.
     */
    private static final double ACTIVATION_WAIT = 1.0;

    public byte[] handle(byte[] data, TransportManager transport, ReaderStore store, MessageChannel channel,
                         ConnectionContext context) throws StatusException {
        // There is no requireState, so File Select is accepted in any lifecycle state.
        context.updateLastActivity();
        TlvStream stream = CommandFrame.parse(data);
        byte[] fileId = CommandFrame.optionalValue(stream, 0x01);
        InterfaceConfig config;
        // A file id in tag 01 wins in both addressing modes; only without it does mobile app id
        // mode fall back to the active entry.
        if (fileId != null) {
            config = store.findEntryById(CommandFrame.toLong(fileId));
        } else if (context.getAddressingMode() == AddressingMode.MobileAppIdMode) {
            config = store.getActiveEntry();
        } else {
            throw new StatusException(CommandFrame.STATUS_WRONG_DATA);
        }
        if (config == null) {
            throw new StatusException(CommandFrame.STATUS_FILE_NOT_FOUND);
        }
        AppletId file = config.getTarget();
        // A file outside the project given by the connection's counter is reported as not found,
        // not as wrong data.
        if (context.getAddressingMode() == AddressingMode.ProjectIdMode && file.getProjectId() != context.getCounter()) {
            throw new StatusException(CommandFrame.STATUS_FILE_NOT_FOUND);
        }

        // A new selection ends whatever the reader did before on this connection.
        context.getSession().reset();
        context.clearRawQueues();
        context.setResponseReady(false);
        context.resetTag1Buffer();
        context.setKeyType(KeyType.eLC_KeyType_Unknown);
        // From here on mainFile returns this file, even if the wait below fails.
        context.setPendingItem(file);
        if (!store.waitForActivation(context, ACTIVATION_WAIT)) {
            // On timeout the connection leaves the wait queue, and the reset above stays in
            // effect.
            context.setQueued(false);
            throw new StatusException(CommandFrame.STATUS_FILE_BUSY);
        }
        context.setStateValue(LifecycleState.eLC_State_file_selected);
        // Recorded again because the wait may have taken up to ACTIVATION_WAIT seconds.
        context.updateLastActivity();

        if (context.getInterfaceType() == InterfaceSource.BLE_CENTRAL) {
            transport.confirmConnection(context.getUuid());
        }
        // The sequence rises by one for each successful selection on this context and is passed to
        // sessionStarted.
        context.setSequence(context.getSequence() + 1);
        channel.sessionStarted(context.getUuid(), context.getCounter(), context.getAddressingMode(),
                context.getSequence(), context.getInterfaceType());
        return CommandFrame.reply(data, TlvStream.encodeTlv(0x01, CommandFrame.fromLong(file.getApplicationId())),
                TlvStream.encodeTlv(0x02, CommandFrame.fromLong(file.getProjectId())));
    }
}
