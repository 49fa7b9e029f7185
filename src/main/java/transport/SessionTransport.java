package transport;

import app.nfc.AddressingMode;
import app.nfc.InterfaceConfig;
import app.nfc.InterfaceSource;
import app.nfc.SecurityCategory;

import app.model.AppletId;
import model.DataBuffer;

import plugin.exception.PluginException;

import java.util.ArrayList;

/**
 * Operations a transport plugin exposes. Most may throw PluginException, but reset, writeData,
 * notifyData and supports cannot, so callers need no handler for those.
 */
public interface SessionTransport {
    void connect() throws PluginException;
    void disconnect() throws PluginException;
    /**
     * Raw ArrayList: this signature does not fix the element type, so callers must cast.
     */
    ArrayList listDevices() throws PluginException;
    void startScan() throws PluginException;
    String readCharacteristic(String uuid) throws PluginException;
    void reset();
    void writeData(byte[] context);
    boolean isReady() throws PluginException;
    void notifyData(byte[] uuid);
    boolean subscribe(long address, AddressingMode mode, InterfaceSource s) throws PluginException;

    boolean unsubscribe(long address, AddressingMode mode, InterfaceSource s) throws PluginException;
    void setMode(DataBuffer data, int option) throws PluginException;

    InterfaceConfig createConfig(AppletId nodeId) throws PluginException;

    void setSecurity(SecurityCategory category) throws PluginException;

    boolean supports(InterfaceSource source);
    void configure(AppletId nodeId, boolean disconnect, boolean unsubscribe,
                   boolean subscribe) throws PluginException;
}
