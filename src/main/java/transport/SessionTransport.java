/*
 * Operations a transport plugin offers: lifecycle calls, interface activation and deactivation,
 * connecting with a DataBuffer report and a timeout, per-file entries read back as
 * InterfaceConfig, and a security category setting. Activation takes the same id, mode and source
 * triple that MessageChannel reports in interfaceActivated and interfaceDeactivated.
 */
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
 * Operations a transport plugin exposes. Most may throw PluginException, but start, setDeviceId,
 * setSdkVersion and supports cannot, so callers need no handler for those.
 */
public interface SessionTransport {
    void shutdown() throws PluginException;
    void resetStorage() throws PluginException;
    /**
     * Returns a raw ArrayList, so the element type is not checked at compile time and callers must
     * cast.
     */
    ArrayList listKeys() throws PluginException;
    void initialize() throws PluginException;
    String processLcRequest(String request) throws PluginException;
    void start();
    void setDeviceId(byte[] deviceId);
    boolean isReady() throws PluginException;
    void setSdkVersion(byte[] sdkVersion);
    boolean activateInterface(long id, AddressingMode mode, InterfaceSource s) throws PluginException;

    boolean deactivateInterface(long id, AddressingMode mode, InterfaceSource s) throws PluginException;
    void connect(DataBuffer report, int timeoutMs) throws PluginException;

    InterfaceConfig getEntry(AppletId file) throws PluginException;

    void setSecurity(SecurityCategory category) throws PluginException;

    boolean supports(InterfaceSource source);
    /**
     * Takes three booleans in a row, so swapped arguments still compile without error.
     */
    void addEntry(AppletId file, boolean enabled, boolean active,
                   boolean persistent) throws PluginException;
}
