package app.device;

import model.DataBuffer;
import common.ErrorInfo;
import app.lc.ReaderException;
import app.nfc.InterfaceSource;
import app.nfc.InterfaceState;
import transport.MessageChannel;

import android.bluetooth.BluetoothDevice;

import java.util.Arrays;
import java.util.UUID;

import app.nfc.AddressingMode;

/**
 * Handles events from transport level and passes them to upper level.
 */
public class EventDispatcher {
    /**
     * listener may be null, and then every notification is skipped silently. transport is used
     * without a check.
     */
    private final MessageChannel listener;
    private TransportManager transport;

    /**
     * Sets dependencies.
     *
     * @param callback     used to send internal signal.
     * @param transport used to notify interface manager about data.
     */
    public EventDispatcher(MessageChannel callback, TransportManager transport) {
        this.listener = callback;
        this.transport = transport;
    }

    /**
     * @param source interface type.
     * @param state  interface state.
     */
    public void notifyState(InterfaceSource source, InterfaceState state) {
        if (listener != null) {
            listener.updateState(source, state);
        }
    }

    /**
     * @param source       interface type.
     * @param interfaceUid interface uid.
     */
    public void notifyPeerLost(InterfaceSource source, UUID interfaceUid) {
        if (listener != null) {
            listener.peerLost(interfaceUid, source);
        }
    }

    /**
     * @param error        connection error.
     * @param source       interface type.
     * @param interfaceUid interface uid.
     */
    public void notifyError(ErrorInfo error, InterfaceSource source, UUID interfaceUid) {
        if (listener != null) {
            listener.connectionFailed(error, interfaceUid, source);
        }
    }

    /**
     * Handle packet from some interface.
     *
     * @param packet        received packet payload.
     * @param isConnectable whether the packet carries the TLV blob.
     * @param counter       data exchange counter.
     * @param rssi          signal strength indicator.
     * @param txPower       transmission power.
     * @param deviceAddress device address.
     * @param device        bluetooth device.
     * @param source        interface type.
     */
    public void handleIncomingPacket(byte[] packet, boolean isConnectable, long counter, int rssi, int txPower, UUID deviceAddress, BluetoothDevice device, InterfaceSource source) {
        // When connectable, byte 0 must be format 0 and TLV entries with a one-byte tag and a
        // one-byte length follow. Tag 0 holds a one-byte mode (0 connectable, 1 sleep), and tag 1
        // holds 1 to 8 payload bytes. Example: {0, 0,1,1, 1,2,0xAB,0xCD} gives SLEEP with payload
        // {0xAB,0xCD}.
        if (device != null) {
            try {
                DataBuffer.PacketMode mode;
                TlvStream stream = new TlvStream();
                byte[] payload;
                if (isConnectable) {
                    // An empty or null packet throws here and is ignored by the catch below, like
                    // any other malformed input.
                    if (packet[0] != 0) {
                        //Only blob format 0 is supported
                        throw new Exception();
                    }
                    // findEntry rewinds to the start for each lookup, so the tags may appear in
                    // any order. A missing tag throws TlvException, and the packet is dropped.
                    stream.load(Arrays.copyOfRange(packet, 1, packet.length));

                    //Tag 0 holds the packet mode
                    TlvEntry entry = stream.findEntry(0);
                    //Check if tag length is correct
                    if (entry.getLength() != 1) {
                        // A wrong length drops the packet silently, the same outcome as an
                        // exception.
                        return;
                    }
                    byte[] array = entry.getValue();
                    switch (array[0]) {
                        case (byte) 0:
                            mode = DataBuffer.PacketMode.CONNECTABLE;
                            break;
                        case (byte) 1:
                            mode = DataBuffer.PacketMode.SLEEP;
                            break;
                        default:
                            //Any other mode reports problem
                            throw new Exception();
                    }

                    TlvEntry serviceDataEntry = stream.findEntry(1);
                    //Check if tag length is correct
                    if (serviceDataEntry.getLength() > 8 || serviceDataEntry.getLength() < 1) {
                        return;
                    }
                    payload = serviceDataEntry.getValue();

                } else {
                    // A non-connectable report is not parsed: the buffer gets CONNECTABLE mode and
                    // an empty payload.
                    mode = DataBuffer.PacketMode.CONNECTABLE;
                    payload = new byte[0];
                }
                DataBuffer buffer = new DataBuffer(mode, payload, rssi, txPower, counter, deviceAddress, device);
                if (listener != null) {
                    // With no listener, a parsed packet is dropped.
                    listener.readerFound(source, buffer);
                }
            } catch (Exception ex) {
                //Invalid packets are ignored
            }
        } else {
            try {
                throw new Exception();
            } catch (Exception ex) {
                //Packets without a device are ignored
            }
        }
    }

    /**
     * Returns BLE state.
     *
     * @return started state.
     */
    public boolean isStarted() {
        return transport.isBleStarted();
    }

    /**
     * Checks if the interface is ready for usage.
     */
    public boolean checkInterface(long informationGid, AddressingMode addressMode, InterfaceSource interfaceType) throws ReaderException {
        return transport.checkActivation(informationGid, addressMode, interfaceType);
    }

    /**
     * Returns whether the interface is active.
     *
     * @param interfaceType interface type.
     */
    public boolean isInterfaceActive(InterfaceSource interfaceType) {
        return transport.isActive(interfaceType);
    }

    /**
     * Connects to the reader of a scan report.
     *
     * @param buffer scan report of the reader.
     * @param timeout timeout passed to the transport.
     */
    public boolean connect(DataBuffer buffer, int timeout) {
        return transport.connect(buffer, timeout);
    }

    public void shutdown() {
        transport.shutdown();
    }

    /**
     * Delegates to deactivateHce, which acts only on HCE and returns false for both BLE types.
     */
    public boolean finishHceDeactivation(long counter, AddressingMode mode, InterfaceSource source) {
        return transport.deactivateHce(counter, mode, source);
    }

    public boolean activateInterface(long informationGid, AddressingMode addressMode, InterfaceSource deviceType) throws ReaderException {
        return transport.activateInterface(informationGid, addressMode, deviceType);
    }

    public void notifyDeactivated(long counter, AddressingMode addressing, InterfaceSource source) {
        if (listener != null) {
            listener.interfaceDeactivated(counter, addressing, source);
        }
    }

    public void notifyActivated(long counter, AddressingMode addressing, InterfaceSource source) {
        if (listener != null) {
            listener.interfaceActivated(counter, addressing, source);
        }
    }

    public boolean deactivateInterface(long counter, AddressingMode addressMode, InterfaceSource interfaceType) {

        return transport.deactivateInterface(counter, addressMode, interfaceType);
    }
}
