package transport;

import app.nfc.AddressingMode;
import app.nfc.InterfaceSource;
import app.nfc.InterfaceState;
import app.nfc.KeyStorageMode;

import app.model.AppletId;
import model.DataBuffer;
import common.ErrorInfo;

import java.util.UUID;

/**
 * Every method takes an InterfaceSource, so one implementation can serve several interfaces and
 * has to tell them apart by that argument.
 */
public interface MessageChannel {
    void sendHandshake(long nodeAddress, AddressingMode mode, InterfaceSource source);
    void sendDisconnect(long nodeAddress, AddressingMode mode, InterfaceSource source);
    void sendPacket(ErrorInfo data, UUID requestId, InterfaceSource source);
    void receivePacket(byte[] data, InterfaceSource source, UUID requestId);
    boolean verifyPacket(byte[] data, InterfaceSource source, AppletId nodeId, UUID requestId);
    /**
     * sendEnvelope and receiveEnvelope take the same parameters in the same order, so one handler
     * can serve both directions.
     */
    void sendEnvelope(AppletId data, AppletId nodeId, boolean signed, InterfaceSource source, UUID exceptionName, long position, long size);
    void receiveEnvelope(AppletId data, AppletId nodeId, boolean signed, InterfaceSource s, UUID requestId, long position, long size);
    void requestRetry(UUID parentId, long value, AddressingMode mode, int count, InterfaceSource s);
    void updateState(InterfaceSource s, InterfaceState state);
    void cancelRequest(UUID requestId, InterfaceSource s);
    void sendEncrypted(byte[] data, KeyStorageMode nodeId, InterfaceSource s, UUID requestId);
    void sendKeys(KeyStorageMode nodeId, InterfaceSource s, UUID requestId);
    void reportError(InterfaceSource s, DataBuffer data);
}
