package app.backend;

import app.nfc.InterfaceConfig;

import app.model.AppletId;
import model.DataBuffer;
import common.RfInterfaces;
import common.SecurityCategory;

import plugin.types.InterfaceKind;
import plugin.types.PluginAddressingMode;

import app.files.model.FileRequest;

import sdk.core.DatabaseHandle;

import java.util.ArrayList;

/**
 * Every method except setStorage may throw BackendError.
 */
public interface BackendService {

    void connect() throws BackendError;

    void disconnect() throws BackendError;

    /**
     * @return A list with the pending messages
     */
    ArrayList getPendingMessages() throws BackendError;
    
    void flush() throws BackendError;

    String resolveKey(String message) throws BackendError;

    void clear() throws BackendError;

    void sendBytes(byte[] data) throws BackendError;

    RfInterfaces getStatus() throws BackendError;

    void store(byte[] content) throws BackendError;

    /**
     * Set the limit for the buffer
     * @param buffer DataBuffer
     * @param limit Buffer's size
     */
    void setLimit(DataBuffer buffer, int limit) throws BackendError;

    /**
     * Returns the interface configuration for the given applet.
     * @param applet Applet which is addressed
     */
    InterfaceConfig lookup(AppletId applet) throws BackendError;

    /**
     * Sets the database handle
     * @param databaseHandle Database Handle from SDK Core
     */
    void setStorage(DatabaseHandle databaseHandle);

    /**
     * @return True if ready, otherwise false.
     * @throws BackendError Backend Error
     */
    boolean isReady(long projectId, PluginAddressingMode addressingMode, InterfaceKind interfaceKind) throws BackendError;

    /**
     * @return True if messages are pending, otherwise false.
     * @throws BackendError Backend Error
     */
    boolean hasPending(long projectId, PluginAddressingMode addressingMode, InterfaceKind interfaceKind) throws BackendError;

    /**
     * @throws BackendError Backend Error
     */
    void register(FileRequest request) throws BackendError;

    /**
     * @throws BackendError Backend Error
     */
    void update(SecurityCategory securityCategory) throws BackendError;
}
