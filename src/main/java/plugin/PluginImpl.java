/*
 * Builds the LC and transport objects on initialize and passes each SessionTransport call on to
 * ReaderFacade, OperationDispatcher or EventDispatcher. The KeyStorage and ReaderStore are made
 * once and shared by the router, the TransportManager, the facade and the operation dispatcher.
 * TransportManager and EventDispatcher hold references to each other, joined after construction by
 * setHandlers. Every field but context and channel is null until initialize returns, so initialize
 * must run before any other call. LC failures arrive as ReaderException, and toPluginException
 * converts them.
 */
package plugin;

import android.content.Context;

import app.crypto.CipherException;
import app.device.CommandRouter;
import app.device.EventDispatcher;
import app.device.TransportManager;
import app.lc.OperationDispatcher;
import app.lc.ReaderException;
import app.lc.ReaderFacade;
import app.lc.ReaderStore;
import app.model.AppletId;
import app.nfc.AddressingMode;
import app.nfc.InterfaceConfig;
import app.nfc.InterfaceSource;
import app.nfc.ResultCode;
import app.nfc.SecurityCategory;
import app.storage.KeyStorage;

import model.DataBuffer;

import org.json.JSONException;
import org.json.JSONObject;

import plugin.exception.PluginException;

import transport.MessageChannel;
import transport.SessionTransport;

import util.Codec;

import java.util.ArrayList;

/**
 * The plugin: the LC file store, the reader contexts and the BLE and HCE transports behind the
 * SessionTransport calls. initialize builds them; start starts the transports. A failure of the
 * LC layer (ReaderException) comes out as a PluginException whose detail code is its ResultCode.
 */
public class PluginImpl implements SessionTransport {

    /**
     * Application context; KeyStorage and TransportManager are each built on it.
     */
    private final Context context;
    /**
     * Handed to both the EventDispatcher and the CommandRouter, so both answer over the same
     * channel.
     */
    private final MessageChannel channel;
    /**
     * This field and the five below are assigned only in initialize, so a call before it throws
     * NullPointerException.
     */
    private KeyStorage keyStorage;
    private ReaderStore store;
    private TransportManager transportManager;
    private EventDispatcher dispatcher;
    private ReaderFacade facade;
    private OperationDispatcher operations;

    public PluginImpl(Context context, MessageChannel channel) {
        this.context = context;
        this.channel = channel;
    }

    /**
     * Builds the plugin's parts and joins them.
     */
    @Override
    public void initialize() throws PluginException {
        // Both constructors share one try: a CipherException from either becomes GENERAL_ERROR,
        // with the exception's toString (class name and message) as the detail.
        try {
            keyStorage = new KeyStorage(context);
            store = new ReaderStore();
        } catch (CipherException e) {
            throw new PluginException(Codec.fromCodeAndDetails(ResultCode.GENERAL_ERROR, e.toString()), e);
        }
        // The TransportManager comes first because the dispatcher and router take it; setHandlers
        // then gives it the dispatcher, router and store built around it.
        transportManager = new TransportManager(context);
        dispatcher = new EventDispatcher(channel, transportManager);
        CommandRouter router = new CommandRouter(transportManager, keyStorage, channel, store);
        transportManager.setHandlers(dispatcher, router, store);
        // The facade and the operation dispatcher get the same KeyStorage and ReaderStore
        // instances as the router, not copies made here.
        facade = new ReaderFacade(keyStorage, dispatcher, store);
        operations = new OperationDispatcher(keyStorage, store);
    }

    /**
     * Starts the BLE and HCE transports.
     */
    @Override
    public void start() {
        // Uses the TransportManager made by initialize; call initialize first.
        transportManager.init();
    }

    /**
     * Stops the transports.
     */
    @Override
    public void shutdown() throws PluginException {
        // Goes through the EventDispatcher, which holds the TransportManager it was built with.
        dispatcher.shutdown();
    }

    /**
     * Deletes the stored files and forgets the device id.
     */
    @Override
    public void resetStorage() throws PluginException {
        try {
            facade.resetStorage();
        } catch (ReaderException e) {
            throw toPluginException(e);
        }
    }

    /**
     * A ReaderException leaves with the LC layer's own ResultCode and message, by way of
     * toPluginException.
     */
    @Override
    public ArrayList listKeys() throws PluginException {
        try {
            return facade.listKeys();
        } catch (ReaderException e) {
            throw toPluginException(e);
        }
    }

    /**
     * Runs one LC request (JSON) and returns its JSON response.
     */
    @Override
    public String processLcRequest(String request) throws PluginException {
        try {
            // A request that is not a JSON object, for example "[1]" or "abc", fails in the
            // JSONObject constructor and comes back as GENERAL_ERROR carrying the parser's
            // message; the response object is turned back into text with toString.
            return operations.dispatch(new JSONObject(request)).toString();
        } catch (JSONException e) {
            throw new PluginException(Codec.fromCodeAndDetails(ResultCode.GENERAL_ERROR, e.getMessage()), e);
        }
    }

    /**
     * Keeps the device id, which the BLE transport uses as its key.
     */
    @Override
    public void setDeviceId(byte[] deviceId) {
        facade.setDeviceId(deviceId);
    }

    @Override
    public boolean isReady() throws PluginException {
        return facade.isReady();
    }

    /**
     * Keeps the SDK version, which the LC is told when its API version does not match.
     */
    @Override
    public void setSdkVersion(byte[] sdkVersion) {
        facade.setSdkVersion(sdkVersion);
    }

    /**
     * Returns the facade's answer as given; only a ReaderException is converted.
     */
    @Override
    public boolean activateInterface(long handle, AddressingMode mode, InterfaceSource source) throws PluginException {
        try {
            return facade.activateInterface(handle, mode, source);
        } catch (ReaderException e) {
            throw toPluginException(e);
        }
    }

    @Override
    public boolean deactivateInterface(long handle, AddressingMode mode, InterfaceSource source) throws PluginException {
        try {
            return facade.deactivateInterface(handle, mode, source);
        } catch (ReaderException e) {
            throw toPluginException(e);
        }
    }

    /**
     * Connects to the reader of a scan report, failing after timeoutMs.
     */
    @Override
    public void connect(DataBuffer report, int timeoutMs) throws PluginException {
        try {
            facade.connect(report, timeoutMs);
        } catch (ReaderException e) {
            throw toPluginException(e);
        }
    }

    @Override
    public InterfaceConfig getEntry(AppletId file) throws PluginException {
        try {
            return facade.getEntry(file);
        } catch (ReaderException e) {
            throw toPluginException(e);
        }
    }

    /**
     * The files are kept in the SDK database, whatever protection the phone offers, so the
     * category changes nothing here.
     */
    @Override
    public void setSecurity(SecurityCategory category) throws PluginException {
    }

    /**
     * Answers from isInterfaceActive, so an interface that is present but not active gives false.
     */
    @Override
    public boolean supports(InterfaceSource source) {
        return facade.isInterfaceActive(source);
    }

    @Override
    public void addEntry(AppletId file, boolean enabled, boolean active, boolean persistent) throws PluginException {
        try {
            facade.addEntry(file, enabled, active, persistent);
        } catch (ReaderException e) {
            throw toPluginException(e);
        }
    }

    /**
     * Keeps the LC error's code and message and wraps them as a PLUGIN_ERROR through Codec, with e
     * as the cause. Example: a ReaderException with ResultCode.GENERAL_ERROR and message "x"
     * becomes a PLUGIN_ERROR whose detail code is GENERAL_ERROR's getCode() and whose detail text
     * is "x".
     */
    private static PluginException toPluginException(ReaderException e) {
        return new PluginException(Codec.fromCodeAndDetails(e.getErrorCode(), e.getErrorMessage()), e);
    }
}
