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

    void shutdown() throws BackendError;

    void resetStorage() throws BackendError;

    /**
     * @return A list with the ids of the stored files
     */
    ArrayList listKeys() throws BackendError;
    
    void initialize() throws BackendError;

    String processLcRequest(String message) throws BackendError;

    void start() throws BackendError;

    void setDeviceId(byte[] data) throws BackendError;

    RfInterfaces getStatus() throws BackendError;

    void setSdkVersion(byte[] content) throws BackendError;

    /**
     * Connects to the reader of a scan report
     * @param report DataBuffer
     * @param timeoutMs Connection timeout in milliseconds
     */
    void connect(DataBuffer report, int timeoutMs) throws BackendError;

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
     * @return True if the deactivation was started, otherwise false.
     * @throws BackendError Backend Error
     */
    boolean deactivateInterface(long projectId, PluginAddressingMode addressingMode, InterfaceKind interfaceKind) throws BackendError;

    /**
     * @return True if the activation was started, otherwise false.
     * @throws BackendError Backend Error
     */
    boolean activateInterface(long projectId, PluginAddressingMode addressingMode, InterfaceKind interfaceKind) throws BackendError;

    /**
     * @throws BackendError Backend Error
     */
    void register(FileRequest request) throws BackendError;

    /**
     * @throws BackendError Backend Error
     */
    void update(SecurityCategory securityCategory) throws BackendError;
}
