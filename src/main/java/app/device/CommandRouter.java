package app.device;

import app.lc.ConnectionContext;
import app.lc.ReaderStore;
import app.nfc.AddressingMode;
import app.nfc.InterfaceSource;
import handlers.ChallengeHandler;
import handlers.ExternalAuthHandler;
import handlers.FileSelectHandler;
import handlers.GetDataHandler;
import handlers.KeyHandler;
import handlers.ListHandler;
import handlers.ReadBinaryHandler;
import handlers.ReadRecordHandler;
import handlers.ResponseHandler;
import handlers.SecureMessagingHandler;
import handlers.UpdateHandler;
import handlers.VerifyHandler;
import handlers.WriteHandler;
import app.storage.KeyStorage;
import transport.MessageChannel;

import java.util.UUID;

/**
 * Parse command APDUs from client and prepares response to be sent over HCE or BLE.
 */
public class CommandRouter {

    /**
     * Upper level message channel.
     */
    private final MessageChannel listener;
    /**
     * Key storage passed to handlers.
     */
    private final KeyStorage fileStore;
    /**
     * Contains data for all available interfaces.
     */
    private final ReaderStore registry;
    /**
     * Transport manager for interface control.
     */
    private final TransportManager transport;
    /**
     * File Select handler instance.
     */
    private final FileSelectHandler fileSelectHandler;
    /**
     * Challenge handler instance.
     */
    private final ChallengeHandler challengeHandler;
    /**
     * Response handler instance.
     */
    private final ResponseHandler responseHandler;
    /**
     * Read Record handler instance.
     */
    private final ReadRecordHandler readRecordHandler;
    private final UpdateHandler updateHandler;
    /**
     * Verify handler instance.
     */
    private final VerifyHandler verifyHandler;
    /**
     * Get Data handler instance.
     */
    private final GetDataHandler getDataHandler;
    /**
     * Key handler instance.
     */
    private final KeyHandler keyHandler;
    /**
     * Read Binary handler instance.
     */
    private final ReadBinaryHandler readBinaryHandler;
    /**
     * SM handler instance.
     */
    private final SecureMessagingHandler secureMessagingHandler;
    /**
     * List handler instance.
     */
    private final ListHandler listHandler;
    /**
     * Write handler instance.
     */
    private final WriteHandler writeHandler;
    /**
     * External authenticate handler instance.
     */
    private final ExternalAuthHandler externalAuthHandler;

    /**
     * Creates command router instance.
     *
     * @param manager transport manager.
     * @param store key storage instance.
     * @param callback returns high level data to.
     * @param registry device connection data.
     */
    public CommandRouter(TransportManager manager, KeyStorage store, MessageChannel callback, ReaderStore registry) {
        transport = manager;
        fileStore = store;
        listener = callback;
        this.registry = registry;
        //Create command handlers
        fileSelectHandler = new FileSelectHandler();
        challengeHandler = new ChallengeHandler();
        responseHandler = new ResponseHandler();
        readRecordHandler = new ReadRecordHandler();
        updateHandler = new UpdateHandler();
        verifyHandler = new VerifyHandler();
        getDataHandler = new GetDataHandler();
        keyHandler = new KeyHandler();
        readBinaryHandler = new ReadBinaryHandler();
        secureMessagingHandler = new SecureMessagingHandler();
        listHandler = new ListHandler();
        writeHandler = new WriteHandler();
        externalAuthHandler = new ExternalAuthHandler();
    }

    /**
     * Process APDU bytes.
     * @param status device status information.
     * @param data query data to be processed.
     */
    private byte[] processApdu(ConnectionContext status, byte[] data) {
        //Check if data is valid
        byte[] response;
        try {
            // A null frame, a short frame and a length mismatch all end as status 0x01, sent back
            // as {0x02, 0xFF, 0x01}.
            if (data == null) {
                throw new StatusException((byte)0x01);
            }
            if (data.length < 2) {
                throw new StatusException((byte)0x01);
            }
            // Byte 0 counts the bytes that follow it, and byte 1 is the command. Example: {0x02,
            // 0x05, 0x00} has 3 bytes, 2 + 1 = 3, so it passes and goes to Read Record. Because
            // the count is read unsigned, a valid frame holds at most 256 bytes.
            int payloadLength = data[0] & 0xFF;
            //Get the length and compare it to received array size
            if (payloadLength+1 != data.length) {
                throw new StatusException((byte)0x01);
            }
            byte command = data[1];
            //Make handling of the received command.
            switch (command) {
                case 0x01: //File select
                    response = fileSelectHandler.handle(data, transport, registry, listener, status);
                    break;
                case 0x02: //Key
                    response = keyHandler.handle(data, fileStore, registry, status);
                    break;
                case 0x03: //Update
                    response = updateHandler.handle(data, fileStore, registry, listener, status);
                    break;
                case 0x04: //Write
                    response = writeHandler.handle(data, fileStore, registry, listener, status);
                    break;
                case 0x05: //Read Record
                    response = readRecordHandler.handle(data, listener, status);
                    break;
                case 0x06: //Read Binary
                    response = readBinaryHandler.handle(data, fileStore, registry, status);
                    break;
                case 0x07: //Verify
                    response = verifyHandler.handle(data, fileStore, registry, listener, status);
                    break;
                case 0x08: //External authenticate
                    response = externalAuthHandler.handle(data, fileStore, registry, listener, status);
                    break;
                case 0x09: //List
                    response = listHandler.handle(data, listener, status);
                    break;
                case 0x0A: //Get Data
                    response = getDataHandler.handle(data, fileStore, registry, status);
                    break;
                case 0x0B: //Secure messaging
                    response = secureMessagingHandler.handle(data, fileStore, registry, status);
                    break;
                case (byte)0xF0: //Challenge
                    response = challengeHandler.handle(data, fileStore, registry, status);
                    break;
                case (byte)0xF1: //Response
                    response = responseHandler.handle(data, status);
                    break;
                // An unknown command raises no exception, so the lifecycle state is left
                // unchanged.
                default: //Issue unknown status
                    response = buildUnknownResponse(data);
                    break;
            }
        } catch (StatusException ex) {
            //After status is established change state machine accordingly
            if (ex.getSw1() == (byte)0xF1) {
                status.setStateValue(LifecycleState.eLC_State_file_selected);
            } else {
                status.setStateValue(LifecycleState.eLC_State_ready);
            }
            if (ex.getSw1() == (byte)0xFF) { //No data
                response = new byte[3];
                response[0] = 0x02;
                response[1] = ex.getSw1();
                response[2] = ex.getSw2();
            } else {
                // For a three-argument exception, the handler's response bytes are sent as they
                // are, and no status bytes are added here.
                response = ex.getData();
            }

        }
        return response;
    }

    /**
     * Build response with unknown code.
     * @param request received APDU.
     */
    private byte[] buildUnknownResponse(byte[] request) {
        // Reply is {0x02, command, 0x05}, e.g. command 0x0C gives {0x02, 0x0C, 0x05}. processApdu
        // has already ensured the request holds at least two bytes.
        byte[] responseData = new byte[3];
        responseData[0] = 2;
        responseData[1] = request[1];
        responseData[2] = 5;
        return responseData;
    }

    /**
     * Currently has no effect.
     */
    public void reset() {

    }

    /**
     * Checks if connection is ready for processing.
     * @param nfcCounter  data transfer identifier.
     * @param mode         identification mode.
     * @param devAddr address of the interface.
     * @return             ready state.
     */
    public boolean isReady(long nfcCounter, AddressingMode mode, InterfaceSource devType, UUID devAddr) {
        //Check if interface information exists
        ConnectionContext interfaceInfo = registry.getInterfaceState(devType);
        // Counter, mode and address are not checked, so any interface with registry state is
        // reported ready.
        return interfaceInfo != null;
    }

    /**
     * Processes remote request.
     * @param nfcCounter nfc counter value.
     * @param mode identification mode.
     * @param devAddr device address.
     * @param request request from remote application.
     * @return response for the remote application.
     */
    public byte[] processCommand(long nfcCounter, AddressingMode mode, InterfaceSource devType, UUID devAddr, byte[] request) {
        // Returns null without touching any state when the interface has no state or the address
        // cannot be bound.
        ConnectionContext interfaceInfo = registry.getInterfaceState(devType);
        if (interfaceInfo == null) {
            //No state for this interface
            return null;
        }
        if (!registry.bindInterface(interfaceInfo, devAddr)) {
            //Address could not be bound to the interface
            return null;
        }
        // Counter, mode and the pending flag are stored before parsing because the handlers
        // receive this context. finishCommand later reads counter and mode back to deactivate.
        interfaceInfo.setCounter(nfcCounter);
        interfaceInfo.setAddressingMode(mode);
        interfaceInfo.setPendingAnswer(true);
        //Do the parsing of the APDUs
        byte[] response = processApdu(interfaceInfo, request);

        // For HCE the response goes to the stack and null is returned, so onRequest also yields
        // null for HCE.
        if (devType == InterfaceSource.HCE) {
            //HCE responses are passed to the HCE stack
            transport.handleHceData(devType, nfcCounter, mode, devAddr, response);
            return null;
        } else {
            //Other interfaces get the response as return value
            return response;
        }
    }

    /**
     * Updates information about command processing completion.
     * @param nfcCounter nfc counter value.
     * @param addressMode addressing mode identifier.
     * @param interfaceType interface type.
     * @param address address of the interface.
     * @param response response APDU.
     */
    public void finishCommand(long nfcCounter, AddressingMode addressMode, InterfaceSource interfaceType, UUID address, byte[] response) {
        //Check if interface information exists
        ConnectionContext interfaceInfo = registry.getInterfaceState(interfaceType);
        if (interfaceInfo == null) {
            //No state for this interface
            return;
        }
        // Deactivation uses the counter and mode stored by processCommand, not the arguments
        // passed here. The waiting flag is cleared afterwards, so a second finish does not
        // deactivate again.
        interfaceInfo.setPendingAnswer(false);
        if (interfaceInfo.isWaitingForResponse()) {
            if (interfaceType == InterfaceSource.HCE) {
                transport.deactivateHce(interfaceInfo.getCounter(), interfaceInfo.getAddressingMode(), interfaceType);
            } else {
                transport.deactivateInterface(interfaceInfo.getCounter(), interfaceInfo.getAddressingMode(), interfaceType);
            }
            interfaceInfo.setWaitingForResponse(false);
        }
    }

    /**
     * Lifecycle state constants.
     */
    public enum LifecycleState {
        /**
         * Default lifecycle state.
         */
        eLC_State_ready,
        /**
         * File selected.
         */
        eLC_State_file_selected,
        /**
         * Challenge received.
         */
        eLC_State_challenged,
        /**
         * File authenticated for R/W operations.
         */
        eLC_State_file_rw_authenticated,
        /**
         * File authenticated for RO operations.
         */
        eLC_State_file_ro_authenticated,
        /**
         * File authenticated for WO operations.
         */
        eLC_State_file_wo_authenticated
    }


    /**
     * Key types constants.
     */
    public enum KeyType {
        eLC_KeyType_Unknown,
        eLC_KeyType_RW,
        eLC_KeyType_RO,
        eLC_KeyType_WO
    }

}
