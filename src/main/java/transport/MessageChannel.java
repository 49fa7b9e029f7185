/*
 * Callback interface for transport events: interface activation and deactivation, connection
 * failures and lost peers, incoming packets and LC messages, file reads and writes, session
 * starts, state changes, encrypted data and key sending, and found readers. Most events carry the
 * InterfaceSource and, where a peer is involved, its UUID.
 */
package transport;

import app.nfc.AddressingMode;
import app.nfc.InterfaceSource;
import app.nfc.InterfaceState;
import app.nfc.KeyStorageMode;

import app.model.AppletId;
import model.DataBuffer;
import common.ErrorInfo;

import java.util.UUID;

public interface MessageChannel {
    void interfaceActivated(long id, AddressingMode mode, InterfaceSource source);
    void interfaceDeactivated(long id, AddressingMode mode, InterfaceSource source);
    /**
     * Parameter order varies between callbacks: here peerId comes before source, while
     * receivePacket takes source before peerId.
     */
    void connectionFailed(ErrorInfo error, UUID peerId, InterfaceSource source);
    void receivePacket(byte[] data, InterfaceSource source, UUID peerId);
    /**
     * This is the only callback with a return value; the boolean goes back to the code that raised
     * the event.
     */
    boolean storeLcMessage(byte[] message, InterfaceSource source, AppletId mainFile, UUID peerId);
    /**
     * fileRead and fileWritten take the same parameters in the same order, so one handler
     * can serve both directions.
     */
    void fileRead(AppletId file, AppletId mainFile, boolean isMainFile, InterfaceSource source, UUID peerId, long offset, long length);
    void fileWritten(AppletId file, AppletId mainFile, boolean isMainFile, InterfaceSource s, UUID peerId, long offset, long length);
    void sessionStarted(UUID peerId, long id, AddressingMode mode, int sequence, InterfaceSource s);
    void updateState(InterfaceSource s, InterfaceState state);
    void peerLost(UUID peerId, InterfaceSource s);
    void sendEncrypted(byte[] data, KeyStorageMode keyMode, InterfaceSource s, UUID peerId);
    void sendKeys(KeyStorageMode keyMode, InterfaceSource s, UUID peerId);
    void readerFound(InterfaceSource s, DataBuffer report);
}
