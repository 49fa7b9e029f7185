package app.device;

import app.lc.ReaderException;
import app.lc.ReaderStore;
import app.nfc.InterfaceSource;
import app.nfc.InterfaceState;
import app.nfc.ResultCode;
import ble.controller.BleController;
import gatt.status.BleListener;
import gatt.status.ConnectionListener;
import gatt.status.InterfaceType;
import gatt.status.LibSource;
import gatt.status.LibState;
import gatt.status.PluginConnectionError;
import gatt.status.PluginException;
import hce.HceException;
import hce.HceStack;
import model.DataBuffer;
import common.ErrorInfo;
import util.Codec;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.UUID;

/**
 * Handles all communication to BLE and HCE interface library.
 */
public class TransportManager implements ConnectionListener, BleListener {
    /**
     * The stacks are created on first use by initBle and initHce, not in the constructor, so
     * bleStack and hceStack stay null until init or one of the public methods has run.
     */
    private BleController bleStack;
    private HceStack hceStack;
    private final Context context;
    /**
     * These flags, not the stack fields, decide whether a stack is usable. Most public methods
     * call the init method again and then check the flag, so a failed start is retried on the next
     * call.
     */
    private boolean bleInitialized = false;
    private boolean hceInitialized = false;
    /**
     * deviceRegistry, dispatcher and commandRouter are set only by setHandlers, which has to run
     * before init and before either stack delivers callbacks. initBle and every callback below
     * dereference them without a null check.
     */
    private ReaderStore deviceRegistry;
    private EventDispatcher dispatcher;
    private CommandRouter commandRouter;

    /**
     * Sets dependencies.
     *
     * @param androidContext used to create the interface stacks.
     */
    public TransportManager(Context androidContext) {
        context = androidContext;
    }

    /**
     * Initialize HCE stack if not already done.
     */
    private void initHce() {
        // Any exception from construction, setListener, start or reset lands in the catch and
        // leaves the flag false, so a later call builds a new HceStack.
        try {
            //Ensure HCE stack is initialized only once
            if (!hceInitialized) {
                hceStack = new HceStack(context);
                hceStack.setListener(this);
                hceStack.start();
                // The flag is raised before reset, so an exception from reset still clears it
                // through the catch.
                hceInitialized = true;
                if (hceStack != null) {
                    hceStack.reset();
                }
            }
        } catch (Exception ex) {
            hceInitialized = false;
        }

    }

    /**
     * Converts library addressing mode to application addressing mode.
     *
     * @param mode gatt addressing mode
     * @return application addressing mode
     */
    private app.nfc.AddressingMode toIdMode(gatt.status.AddressingMode mode) {
        // A null mode throws NullPointerException from the switch. Any unlisted library mode
        // becomes Unknown.
        switch (mode) {
            case ProjectIdMode:
                return app.nfc.AddressingMode.ProjectIdMode;
            case MobileAppIdMode:
                return app.nfc.AddressingMode.MobileAppIdMode;
        }
        return app.nfc.AddressingMode.Unknown;
    }

    /**
     * Converts library interface type to interface source.
     *
     * @param type ble interface type.
     * @return interface subsystem type.
     */
    private InterfaceSource toDeviceType(InterfaceType type) {
        switch (type) {
            case BLE_Peripheral:
                return InterfaceSource.BLE_PERIPHERAL;
            case BLE_Central:
                return InterfaceSource.BLE_CENTRAL;
            case NFC_HCE:
                return InterfaceSource.HCE;
        }
        return InterfaceSource.UNKNOWN;
    }

    /**
     * Converts library source to interface source.
     *
     * @param source library source.
     * @return interface source.
     */
    private InterfaceSource toSourceDeviceType(LibSource source) {
        // LibSourceBle always maps to BLE_PERIPHERAL, never to BLE_CENTRAL. Only the InterfaceType
        // callbacks, through toDeviceType, can yield BLE_CENTRAL.
        switch (source) {
            case LibSourceBle:
                return InterfaceSource.BLE_PERIPHERAL;
            case LibSourceHce:
                return InterfaceSource.HCE;
        }
        return InterfaceSource.UNKNOWN;
    }

    /**
     * Converts library states to interface state constants
     * @param state library state
     * @return state constant for further comparison
     */
    private InterfaceState toInterfaceState(LibState state) {
        // Each listed library state maps one to one. Only a state missing from this list falls
        // back to InterfaceStateUnknown.
        switch (state) {
            case LibStateUnknown:
                return InterfaceState.InterfaceStateUnknown;
            case LibStateInitDone:
                return InterfaceState.InterfaceStateInitDone;
            case LibStateDisabled:
                return InterfaceState.InterfaceStateDisabled;
            case LibStateEnabled:
                return InterfaceState.InterfaceStateEnabled;
            case LibStateConnected:
                return InterfaceState.InterfaceStateConnected;
            case LibStateDisconnected:
                return InterfaceState.InterfaceStateDisconnected;
            case LibStateErrorNotSupported:
                return InterfaceState.InterfaceStateErrorNotSupported;
            case LibStateErrorNotActivated:
                return InterfaceState.InterfaceStateErrorNotActivated;
            case LibStateErrorGeneral:
                return InterfaceState.InterfaceStateErrorGeneral;
        }
        return InterfaceState.InterfaceStateUnknown;
    }

    /**
     * Converts application addressing mode to library addressing mode.
     *
     * @param mode application addressing mode
     * @return library addressing mode
     */
    private gatt.status.AddressingMode toLibIdMode(app.nfc.AddressingMode mode) {
        // This mapping does not round-trip for Unknown: toIdMode(toLibIdMode(Unknown)) yields
        // MobileAppIdMode.
        switch (mode) {
            case ProjectIdMode:
                return gatt.status.AddressingMode.ProjectIdMode;
            case MobileAppIdMode:
                return gatt.status.AddressingMode.MobileAppIdMode;
        }
        //Other modes fall back to mobile app id mode
        return gatt.status.AddressingMode.MobileAppIdMode;
    }

    /**
     * Initializes BLE interface.
     */
    private void initBle() {
        try {
            //Ensure the interface is initialized only once
            if (!bleInitialized) {
                bleStack = new BleController();
                // If setHandlers has not run yet, deviceRegistry is null here. The
                // NullPointerException is caught below, and BLE stays uninitialized until a later
                // call.
                bleStack.init(context, this, deviceRegistry.getDeviceId());
                bleInitialized = true;
            }
        } catch (Exception ex) {
            bleInitialized = false;
        }
    }

    /**
     * Connects to the reader of a scan report.
     *
     * @param data scan report of the reader.
     * @param timeout timeout passed to the BLE stack.
     * @return operation state.
     */
    public boolean connect(DataBuffer data, int timeout) {
        try {
            // Unlike most methods here, this does not call initBle first. Only PluginException is
            // turned into false; other exceptions propagate.
            return bleStack.connect(data.getTarget(), timeout);
        } catch (PluginException ex) {
            return false;
        }
    }

    /**
     * Passes the address to the BLE stack.
     *
     * @param address connection address.
     * @return result of the BLE stack, false on error.
     */
    public boolean confirmConnection(UUID address) {
        try {
            // Does not call initBle. Only PluginException is turned into false.
            return bleStack.confirmConnection(address);
        } catch (PluginException ex) {
            return false;
        }
    }

    /**
     * Finishes deactivation of the HCE interface.
     *
     * @param nfcCounter  nfc counter
     * @param addressMode addressing mode
     * @param devType     interface type
     */
    public boolean deactivateHce(long nfcCounter, app.nfc.AddressingMode addressMode, InterfaceSource devType) {
        gatt.status.AddressingMode libMode = toLibIdMode(addressMode);

        // Only HCE does any work, and both BLE types return false. Unlike deactivateInterface,
        // this does not initialize HCE, so it returns false until HCE has been started elsewhere.
        switch (devType) {
            case BLE_PERIPHERAL:
                //Not handled for BLE interfaces
                break;
            case BLE_CENTRAL:
                //Not handled for BLE interfaces
                break;
            case HCE:
                if (!hceInitialized) {
                    return false;
                }
                try {
                    return hceStack.finishDeactivation(nfcCounter, libMode);
                } catch (HceException ex) {
                    return false;
                }
        }
        return false;
    }

    /**
     * Initializes BLE and HCE interfaces.
     */
    public void init() {
        // BLE starts first, and its failure does not stop HCE from starting. Both init methods
        // swallow their errors, so the outcome shows only through the flags, for example via
        // isActive.
        initBle();
        initHce();
    }

    /**
     * Activates the given interface.
     *
     * @param nfcCounter  data indexer.
     * @param addressMode data identifier.
     * @param devType     destination interface type.
     */
    public boolean activateInterface(long nfcCounter, app.nfc.AddressingMode addressMode, InterfaceSource devType) throws ReaderException {
        gatt.status.AddressingMode libMode = toLibIdMode(addressMode);

        // BLE failures are reported as ReaderException, while HCE failures only return false.
        // Callers have to handle both outcomes.
        switch (devType) {
            case BLE_CENTRAL:
                // Calling initBle again does nothing once BLE is initialized, and it retries after
                // an earlier failure.
                initBle();
                if (!bleInitialized) {
                    throw new ReaderException(ResultCode.ACTIVATE_INTERFACE_ERROR, "Unable to init BLE interface");
                }
                try {
                    return bleStack.activate(nfcCounter, InterfaceType.BLE_Central, libMode);
                } catch (PluginException ex) {
                    //Overload is reported separately from other activation errors
                    if (ex.getError() == PluginConnectionError.InterfaceOverload) {
                        throw new ReaderException(ResultCode.INTERFACE_OVERLOAD, "BLE Central interface is started too frequently");
                    }
                    throw new ReaderException(ResultCode.ACTIVATE_INTERFACE_ERROR, "Activation on BLE Central interface failed");
                }
            case BLE_PERIPHERAL:
                initBle();
                if (!bleInitialized) {
                    throw new ReaderException(ResultCode.ACTIVATE_INTERFACE_ERROR, "Unable to init BLE interface");
                }
                try {
                    return bleStack.activate(nfcCounter, InterfaceType.BLE_Peripheral, libMode);
                } catch (PluginException ex) {
                    //Overload is reported separately from other activation errors
                    if (ex.getError() == PluginConnectionError.InterfaceOverload) {
                        throw new ReaderException(ResultCode.INTERFACE_OVERLOAD, "BLE Peripheral interface is started too frequently");
                    }
                    throw new ReaderException(ResultCode.ACTIVATE_INTERFACE_ERROR, "Activation on BLE Peripheral interface failed");
                }
            case HCE:
                initHce();
                // Failure to initialize or activate HCE returns false instead of throwing, unlike
                // the BLE branches above.
                if (!hceInitialized) {
                    return false;
                }
                try {
                    return hceStack.activate(nfcCounter, libMode);
                } catch (HceException ex) {
                    return false;
                }
        }
        return false;
    }

    /**
     * Checks if BLE is started.
     */
    public boolean isBleStarted() {
        // This call can create and start the BLE stack as a side effect.
        initBle();
        if (!bleInitialized) {
            return false;
        }
        return bleStack.isSupported();
    }

    /**
     * Stop BLE or NFC interface.
     *
     * @param nfcCounter  current data exchange instance.
     * @param addressMode data identifier.
     * @param devType     destination interface type.
     */
    public boolean deactivateInterface(long nfcCounter, app.nfc.AddressingMode addressMode, InterfaceSource devType) {
        gatt.status.AddressingMode libMode = toLibIdMode(addressMode);

        // Each branch first tries to initialize its stack. Every failure, including a library
        // exception, returns false, and nothing is thrown.
        switch (devType) {
            case BLE_CENTRAL:
                initBle();
                if (!bleInitialized) {
                    return false;
                }
                try {
                    return bleStack.deactivate(nfcCounter, InterfaceType.BLE_Central, libMode);
                } catch (PluginException ex) {
                    return false;
                }
            case BLE_PERIPHERAL:
                initBle();
                if (!bleInitialized) {
                    return false;
                }
                try {
                    return bleStack.deactivate(nfcCounter, InterfaceType.BLE_Peripheral, libMode);
                } catch (PluginException ex) {
                    return false;
                }
            case HCE:
                initHce();
                if (!hceInitialized) {
                    return false;
                }
                try {
                    return hceStack.deactivate(nfcCounter, libMode);
                } catch (HceException ex) {
                    return false;
                }
        }
        return false;
    }

    /**
     * Shutdown BLE and HCE interfaces.
     */
    public void shutdown() {
        // The two stacks are stopped in separate try blocks, so a failure stopping BLE still lets
        // HCE be reset. Both drop every activation and stay usable, so the initialized flags are
        // left set and later calls reuse these stack objects.
        try {
            if (bleStack != null) {
                bleStack.stop();
            }
        } catch (Exception ex) {
            //Errors during shutdown are ignored
        }
        try {
            if (hceStack != null) {
                hceStack.reset();
            }
        } catch (Exception ex) {
            //Errors during shutdown are ignored
        }

    }

    //region BleListener implementation

    /**
     * A reader connected over the interface.
     *
     * @param device        device address.
     * @param interfaceType interface type.
     */
    @Override
    public void onPeerConnected(UUID device, InterfaceType interfaceType) {

    }

    /**
     * A reader disconnected from the interface.
     *
     * @param device          device address.
     * @param interfaceType interface type.
     */
    @Override
    public void onPeerDisconnected(UUID device, InterfaceType interfaceType) {
        // The dispatcher is notified only when the registry reports that the interface for this
        // device was released.
        InterfaceSource interfaceSource = toDeviceType(interfaceType);
        if (deviceRegistry.releaseInterface(interfaceSource, device)) {
            dispatcher.notifyPeerLost(interfaceSource, device);
        }
    }

    /**
     * Report error in connection.
     *
     * @param error         error id.
     * @param address       connection address.
     * @param deviceAddress device address (interface bound).
     * @param interfaceType interface type.
     */
    @Override
    public void onPluginError(PluginConnectionError error, String address, UUID deviceAddress, InterfaceType interfaceType) {
        ErrorInfo errorBuffer;
        InterfaceSource deviceType = toDeviceType(interfaceType);
        // Only a timeout or an abort by the app carries the connection address as detail. Every
        // other error becomes a general error without it.
        if (error == PluginConnectionError.Timeout) {
            errorBuffer = Codec.fromCodeAndDetails(ResultCode.CONNECTION_FAILED_TIMEOUT, address);
        } else if (error == PluginConnectionError.AbortedByApp) {
            errorBuffer = Codec.fromCodeAndDetails(ResultCode.CONNECTION_FAILED_ABORTED_BY_APP, address);
        } else {
            errorBuffer = Codec.fromCode(ResultCode.GENERAL_ERROR);
        }
        dispatcher.notifyError(errorBuffer, deviceType, deviceAddress);
    }

    /**
     * Notify upper levels that the interface was deactivated.
     *
     * @param source      data source.
     * @param nfcCounter  transaction counter.
     * @param addressMode addressing mode.
     */
    @Override
    public void onInterfaceDeactivated(LibSource source, long nfcCounter, gatt.status.AddressingMode addressMode) {
        InterfaceSource deviceType = toSourceDeviceType(source);
        app.nfc.AddressingMode appAddressMode = toIdMode(addressMode);

        dispatcher.notifyDeactivated(nfcCounter, appAddressMode, deviceType);
    }

    /**
     * Change state of library source.
     *
     * @param source stack instance.
     * @param state  new state.
     */
    @Override
    public void onLibStateChanged(LibSource source, LibState state) {
        InterfaceSource deviceType = toSourceDeviceType(source);
        InterfaceState ifState = toInterfaceState(state);
        dispatcher.notifyState(deviceType, ifState);
    }

    /**
     * Pass received data to command router.
     *
     * @param source         data source.
     * @param informationGid current data exchange instance.
     * @param addressMode    addressing mode.
     * @param data           received data as byte array.
     * @param address        application address.
     */
    @Override
    public void onDataReceived(LibSource source, long informationGid, gatt.status.AddressingMode addressMode, byte[] data, UUID address) {
        InterfaceSource deviceType = toSourceDeviceType(source);
        app.nfc.AddressingMode appAddressMode = toIdMode(addressMode);
        // The return value of processCommand is discarded here. For HCE, processCommand passes the
        // response on through handleHceData instead.
        commandRouter.processCommand(informationGid, appAddressMode, deviceType, address, data);
    }

    /**
     * @param type          interface type.
     * @param newState      interface state.
     */
    @Override
    public void onInterfaceState(InterfaceType type, LibState newState) {
        InterfaceSource deviceType = toDeviceType(type);
        InterfaceState ifState = toInterfaceState(newState);
        dispatcher.notifyState(deviceType, ifState);
    }

    /**
     * Notify dispatcher that the interface was activated.
     *
     * @param source      data source.
     * @param nfcCounter  transaction counter.
     * @param addressMode addressing mode.
     */
    @Override
    public void onInterfaceActivated(LibSource source, long nfcCounter, gatt.status.AddressingMode addressMode) {
        InterfaceSource deviceType = toSourceDeviceType(source);
        app.nfc.AddressingMode appAddressMode = toIdMode(addressMode);
        dispatcher.notifyActivated(nfcCounter, appAddressMode, deviceType);
    }

    /**
     * Asks command router whether incoming message can be processed.
     *
     * @param source         data source.
     * @param informationGid current data exchange instance.
     * @param addressMode    addressing mode.
     * @param address        application address.
     */
    @Override
    public boolean onAuthorize(LibSource source, long informationGid, gatt.status.AddressingMode addressMode, UUID address) {
        InterfaceSource deviceType = toSourceDeviceType(source);
        app.nfc.AddressingMode appAddressMode = toIdMode(addressMode);
        return commandRouter.isReady(informationGid, appAddressMode, deviceType, address);
    }

    /**
     * Pass request from bluetooth stack to command router.
     *
     * @param source         source interface type.
     * @param informationGid current data exchange instance.
     * @param addressMode    addressing mode.
     * @param data           request data as byte array.
     * @param address        application address.
     * @return response payload as byte array.
     */
    @Override
    public byte[] onRequest(InterfaceType source, long informationGid, gatt.status.AddressingMode addressMode, byte[] data, UUID address) {
        InterfaceSource deviceType = toDeviceType(source);
        app.nfc.AddressingMode appAddressMode = toIdMode(addressMode);
        // For an HCE source, processCommand hands the response to handleHceData and returns null,
        // so this returns null. It also returns null when the interface has no state or the
        // address cannot be bound.
        return commandRouter.processCommand(informationGid, appAddressMode, deviceType, address, data);
    }

    /**
     * Notify command router that response is sent.
     *
     * @param source         data source.
     * @param informationGid current data exchange instance.
     * @param addressMode    addressing mode.
     * @param data           response data.
     * @param address        application address.
     */
    @Override
    public void onDataSent(LibSource source, long informationGid, gatt.status.AddressingMode addressMode, byte[] data, UUID address) {
        InterfaceSource deviceType = toSourceDeviceType(source);
        app.nfc.AddressingMode appAddressMode = toIdMode(addressMode);
        commandRouter.finishCommand(informationGid, appAddressMode, deviceType, address, data);
    }

    @Override
    public void onScanResult(InterfaceType type, byte[] rawScanRecord, boolean devScannableFlag, long informationGid, int rssi, int txPower, UUID devAddr, BluetoothDevice btDevice) {
        InterfaceSource deviceType = toDeviceType(type);
        // toDeviceType decides which interface the packet is reported for. Parsing and filtering
        // of the scan record happen in the dispatcher.
        dispatcher.handleIncomingPacket(rawScanRecord, devScannableFlag, informationGid, rssi, txPower, devAddr, btDevice, deviceType);
    }

    /**
     * Notify dispatcher that the interface was deactivated.
     *
     * @param interfaceType interface type.
     * @param nfcCounter    transaction counter.
     * @param addressMode   addressing mode.
     */
    @Override
    public void onInterfaceDeactivated(InterfaceType interfaceType, long nfcCounter, gatt.status.AddressingMode addressMode) {
        InterfaceSource deviceType = toDeviceType(interfaceType);
        app.nfc.AddressingMode appAddressMode = toIdMode(addressMode);

        dispatcher.notifyDeactivated(nfcCounter, appAddressMode, deviceType);
    }

    /**
     * Releases the interface and notifies dispatcher on success.
     *
     * @param source data source.
     * @param device device address.
     */
    @Override
    public void onPeerDisconnected(LibSource source, UUID device) {
        InterfaceSource deviceType = toSourceDeviceType(source);
        // Same release-then-notify rule as the BLE onPeerDisconnected, but here the source maps only to
        // BLE_PERIPHERAL or HCE.
        if (deviceRegistry.releaseInterface(deviceType, device)) {
            dispatcher.notifyPeerLost(deviceType, device);
        }
    }

    /**
     * Notify dispatcher that the interface was activated.
     *
     * @param interfaceType interface type.
     * @param nfcCounter    transaction counter.
     * @param addressMode   addressing mode.
     */
    @Override
    public void onInterfaceActivated(InterfaceType interfaceType, long nfcCounter, gatt.status.AddressingMode addressMode) {
        InterfaceSource deviceType = toDeviceType(interfaceType);
        app.nfc.AddressingMode appAddressMode = toIdMode(addressMode);
        dispatcher.notifyActivated(nfcCounter, appAddressMode, deviceType);
    }

    /**
     * Notify command router that response is written.
     *
     * @param interfaceType interface type.
     * @param nfcCounter    transaction counter.
     * @param addressMode   addressing mode.
     * @param data          response data.
     * @param address       application address.
     */
    @Override
    public void onDataWritten(InterfaceType interfaceType, long nfcCounter, gatt.status.AddressingMode addressMode, byte[] data, UUID address) {
        InterfaceSource deviceType = toDeviceType(interfaceType);
        app.nfc.AddressingMode appAddressMode = toIdMode(addressMode);
        commandRouter.finishCommand(nfcCounter, appAddressMode, deviceType, address, data);

    }
    //endregion

    /**
     * Pass response data to HCE stack.
     *
     * @param nfcCounter  transaction counter.
     * @param addressMode addressing mode.
     * @param data        response data as a byte buffer.
     */
    public void handleHceData(InterfaceSource devType, long nfcCounter, app.nfc.AddressingMode addressMode, UUID devAddr, byte[] data) {
        gatt.status.AddressingMode libIdMode = toLibIdMode(addressMode);
        // Only HCE responses are handled, and any other devType is ignored.
        if (devType == InterfaceSource.HCE) {
            if (hceInitialized) {
                hceStack.sendResponse(nfcCounter, libIdMode, data);
            } else {
                //Without initialized HCE stack the command is finished right away
                commandRouter.finishCommand(nfcCounter, addressMode, devType, devAddr, data);
            }
        }
    }

    /**
     * Sets event dispatcher, command router and device registry.
     *
     * @param dispatcher serves callbacks of upper layer.
     * @param commandRouter processes library calls
     * @param deviceRegistry interface registry
     */
    public void setHandlers(EventDispatcher dispatcher, CommandRouter commandRouter, ReaderStore deviceRegistry) {
        // Has to run before init and before the stacks can call back into this class.
        this.dispatcher = dispatcher;
        this.commandRouter = commandRouter;
        this.deviceRegistry = deviceRegistry;
    }

    /**
     * Checks if interface with provided parameters is ready for usage.
     *
     * @param nfcCounter    nfc data transfer index.
     * @param addressMode   addressing mode.
     * @param interfaceType interface type.
     * @return                 preparation state.
     */
    public boolean checkActivation(long nfcCounter, app.nfc.AddressingMode addressMode, InterfaceSource interfaceType) throws ReaderException {
        gatt.status.AddressingMode libIdMode = toLibIdMode(addressMode);
        // BLE interfaces are always reported ready without touching the stack. Only HCE is asked,
        // and if HCE cannot be initialized this throws rather than returning false.
        switch (interfaceType) {
            case BLE_CENTRAL:
            case BLE_PERIPHERAL:
                return true;
            case HCE:
                initHce();
                if (!hceInitialized) {
                    throw new ReaderException(ResultCode.ACTIVATE_INTERFACE_ERROR, "Unable to init NFC-HCE interface");
                }
                try {
                    return hceStack.checkActivation(nfcCounter, libIdMode);
                } catch (HceException ex) {
                    return false;
                }

            default:
                //Return unknown state as false
                return false;
        }
    }

    /**
     * Check if provided interface is activated.
     *
     * @param interfaceType  interface type.
     * @return                 state of the provided interface.
     */
    public boolean isActive(InterfaceSource interfaceType) {
        // Querying an interface may initialize its stack as a side effect. A stack that cannot be
        // initialized is reported inactive.
        switch (interfaceType) {
            case BLE_CENTRAL:
                initBle();
                if (!bleInitialized) {
                    return false;
                }
                return bleStack.isEnabled(InterfaceType.BLE_Central);
            case BLE_PERIPHERAL:
                initBle();
                if (!bleInitialized) {
                    return false;
                }
                return bleStack.isEnabled(InterfaceType.BLE_Peripheral);
            case HCE:
                initHce();
                if (!hceInitialized) {
                    return false;
                }
                return hceStack.isActive();
            default:
                //All other types are not active
                return false;
        }
    }
}
