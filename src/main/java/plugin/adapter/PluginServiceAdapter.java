package plugin.adapter;

import android.content.Context;

import app.backend.BackendError;
import app.backend.BackendService;
import app.nfc.AddressingMode;
import app.nfc.InterfaceConfig;
import app.nfc.InterfaceSource;

import plugin.PluginImpl;
import plugin.callback.PluginEventForwarder;
import plugin.exception.PluginException;
import app.files.model.FileRequest;
import app.model.AppletId;
import model.DataBuffer;
import common.ErrorInfo;
import app.model.FileException;
import common.RfInterfaces;
import common.SecurityCategory;
import plugin.types.InterfaceKind;
import plugin.types.PluginAddressingMode;

import sdk.core.DatabaseHandle;
import sdk.core.ErrorCode;
import sdk.core.ErrorFactory;
import sdk.core.SdkCoreException;

import transport.SessionTransport;

import java.util.ArrayList;

/**
 * The {@code PluginServiceAdapter} is the concrete implementation of
 * {@link BackendService} that reroutes the incoming requests to the
 * {@link SessionTransport} and adopts the answer from the plugin.
 */
public class PluginServiceAdapter implements BackendService {

	/**
	 * The {@link Context} used to interact with the plugin.
	 */
	private Context context;

	/**
	 * The {@link SessionTransport} to interact to the plugin.
	 */
	private SessionTransport plugin;

	/**
	 * The {@link DatabaseHandle} that is locked around plugin requests and receives the plugin events.
	 */
	private DatabaseHandle listener;

	/**
	 * The forwarder of the plugin's events, which releases the lock an activation or deactivation
	 * holds.
	 */
	private PluginEventForwarder events;

	/**
	 * Constructor
	 *
	 * @param context The {@link Context} to be used.
	 */
	public PluginServiceAdapter(Context context) {
		// Only the context is set here. The transport is built in flush() and the handle comes
		// from setStorage(), so setStorage() must run before flush(), and flush() must run before
		// every other call.
		this.context = context;
	}

	/**
	 * Any exception, not only PluginException, is wrapped as GENERAL_ERROR with the original kept
	 * as cause.
	 */
	@Override
	public void shutdown() throws BackendError {
		try {
			this.plugin.shutdown();
		}
		catch (Exception e) {
			ErrorInfo error = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error", e);
			throw new BackendError(error);
		}
	}

	@Override
	public void resetStorage() throws BackendError {
		try {
			this.plugin.resetStorage();
		}
		catch (PluginException e) {
			throw new BackendError(e.getError());
		}
	}

	/**
	 * A null list from the plugin becomes GENERAL_ERROR. An empty list is returned unchanged.
	 */
	@Override
	public ArrayList listKeys() throws BackendError {
		try {
			ArrayList peers = this.plugin.listKeys();
			if (peers == null) {
				ErrorInfo error = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Answer from Plugin is not valid");
				throw new BackendError(error);
			}
			return peers;
		}
		catch (PluginException e) {
			throw new BackendError(e.getError());
		}
	}

	@Override
	public void initialize() throws BackendError {

		// The forwarder keeps the handle set at this moment. A later setStorage() does not reach
		// it unless initialize() runs again.
		PluginEventForwarder rootPlugin = new PluginEventForwarder(listener);
		this.events = rootPlugin;

		// Each call replaces the transport with a new PluginImpl. The previous one is dropped
		// without shutdown().
		this.plugin = new PluginImpl(this.context, rootPlugin);

		try {
			this.plugin.initialize();
		}
		catch (Exception e) {
			ErrorInfo error = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while init plugin", e);
			throw new BackendError(error);
		}
	}

	/**
	 * Any exception from the read is wrapped as GENERAL_ERROR with the cause kept.
	 */
	@Override
	public String processLcRequest(String text) throws BackendError {
		try {
			return this.plugin.processLcRequest(text);
		}
		catch (Exception e) {
			ErrorInfo error = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while exchange data with plugin", e);
			throw new BackendError(error);
		}
	}

	@Override
	public void start() throws BackendError {
		this.plugin.start();
	}

	@Override
	public void setDeviceId(byte[] data) throws BackendError {
		this.plugin.setDeviceId(data);
	}

	@Override
	public RfInterfaces getStatus() throws BackendError {
		try {
			// Four separate queries. The first PluginException aborts, and no partial status is
			// returned.
			boolean initiator = this.plugin.isReady();
			boolean advertising = this.plugin.supports(InterfaceSource.BLE_PERIPHERAL);
			boolean scanning = this.plugin.supports(InterfaceSource.BLE_CENTRAL);
			boolean emulation = this.plugin.supports(InterfaceSource.HCE);

			return new RfInterfaces(initiator, advertising, scanning, emulation);
		}
		catch (PluginException e) {
			throw new BackendError(e.getError());
		}
	}

	@Override
	public void setSdkVersion(byte[] data) throws BackendError {
		this.plugin.setSdkVersion(data);
	}

	@Override
	public void connect(DataBuffer report, int timeoutMs) throws BackendError {
		try {
            this.plugin.connect(report, timeoutMs);
		}
		catch (PluginException e) {
			throw new BackendError(e.getError());
		}
	}

	@Override
	public InterfaceConfig lookup(AppletId id) throws BackendError {
		try {
			InterfaceConfig config = this.plugin.getEntry(id);
			if (config == null) {
				ErrorInfo error = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Answer from Plugin is not valid");
				throw new BackendError(error);
			}
			return config;
		}
		catch (PluginException e) {
			throw new BackendError(e.getError());
		}
	}

	@Override
	public void setStorage(DatabaseHandle handle) {
		this.listener = handle;
	}

	/**
	 * Locks the handle before deactivating. When the plugin returns true, the lock stays held
	 * until PluginEventForwarder.interfaceDeactivated releases it. On false or on PluginException it is
	 * released here, unless an event has released it already. A null interface or mode throws
	 * NullPointerException at the switch.
	 */
	@Override
	public boolean deactivateInterface(long projectId, PluginAddressingMode addressingMode, InterfaceKind interfaceToDeactivate) throws BackendError {
		AddressingMode localAddressingMode = null;
		InterfaceSource localInterface = null;
		boolean result = false;
		try {
			switch (interfaceToDeactivate) {
				case BLE_PERIPHERAL:
					localInterface = InterfaceSource.BLE_PERIPHERAL;
					break;
				case BLE_CENTRAL:
					localInterface = InterfaceSource.BLE_CENTRAL;
					break;
				case HCE:
					localInterface = InterfaceSource.HCE;
					break;
				// Rejected before the lock is taken, so there is nothing to release.
				case UNKNOWN:
					ErrorInfo errorInfoUnknow = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Unsupported interface to deactivate.");
					throw new BackendError(errorInfoUnknow);
			}
			switch (addressingMode) {
				case ProjectIdMode:
					localAddressingMode = AddressingMode.ProjectIdMode;
					break;
				case MobileAppIdMode:
					localAddressingMode = AddressingMode.MobileAppIdMode;
					break;
				case Unknown:
					ErrorInfo errorInfo = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Unsupported addressing mode");
					throw new BackendError(errorInfo);
			}
			// If locking fails, no lock is held. The BackendError is not caught by the
			// PluginException handler, so no release is attempted.
			try {
				this.listener.acquireLock();
			}
			catch (SdkCoreException e) {
				throw new BackendError(e.getError());
			}
			// On success the lock is released by the plugin callback
			this.events.takeLock();
			result = this.plugin.deactivateInterface(projectId, localAddressingMode, localInterface);
			if (result == false) {
				this.events.releaseLock();
			}
		}
		catch (PluginException e) {
			this.events.releaseLock();
			throw new BackendError(e.getError());
		}
		return result;
	}

    /**
     * Same lock protocol as deactivateInterface(), but using the plugin's activateInterface(). A successful call leaves the
     * lock held until PluginEventForwarder.interfaceActivated releases it.
     */
    @Override
    public boolean activateInterface(long projectId, PluginAddressingMode addressingMode,
            InterfaceKind interfaceToActivate) throws BackendError {
        AddressingMode localAddressingMode = null;
        InterfaceSource localInterface = null;
        boolean result = false;
        try {
            switch (interfaceToActivate) {
                case BLE_PERIPHERAL:
                    localInterface = InterfaceSource.BLE_PERIPHERAL;
                    break;
                case BLE_CENTRAL:
                    localInterface = InterfaceSource.BLE_CENTRAL;
                    break;
                case HCE:
                    localInterface = InterfaceSource.HCE;
                    break;
                case UNKNOWN:
                    ErrorInfo errorInfoUnknow = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Unsupported interface to activate.");
                    throw new BackendError(errorInfoUnknow);
            }
            switch (addressingMode) {
                case ProjectIdMode:
                    localAddressingMode = AddressingMode.ProjectIdMode;
                    break;
                case MobileAppIdMode:
                    localAddressingMode = AddressingMode.MobileAppIdMode;
                    break;
                case Unknown:
                    ErrorInfo errorInfo = ErrorFactory.create(ErrorCode.WRONG_PARAMETER, "Unsupported addressing mode");
                    throw new BackendError(errorInfo);
            }
            try {
                this.listener.acquireLock();
            }
            catch (SdkCoreException e) {
                throw new BackendError(e.getError());
            }
            // On success the lock is released by the plugin callback
            this.events.takeLock();
            result = this.plugin.activateInterface(projectId, localAddressingMode, localInterface);
            if (result == false) {
                this.events.releaseLock();
            }
        }
        catch (PluginException e) {
            this.events.releaseLock();
            throw new BackendError(e.getError());
        }
        return result;
    }

	/**
	 * Here the lock covers only the synchronous addEntry() call. It is released on success and
	 * when addEntry() fails, not by a callback; a file name that cannot be built fails before the
	 * lock is taken.
	 */
	@Override
	public void register(FileRequest fileRequest) throws BackendError {
		try {
			AppletId id = new AppletId(fileRequest.getFileId().getProjectId(), fileRequest.getFileId().getApplicationId());
			try {
				this.listener.acquireLock();
			}
			catch (SdkCoreException e) {
				throw new BackendError(e.getError());
			}
			this.plugin.addEntry(id, fileRequest.getContent(), fileRequest.getKeys(), fileRequest.getMetadata());
			this.listener.releaseLock();
		}
		catch (FileException e) {
			ErrorInfo error = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while generate filename", e);
			throw new BackendError(error);
		}
		catch (PluginException e) {
			this.listener.releaseLock();
			throw new BackendError(e.getError());
		}
	}

	/**
	 * Plugin failures are reported as GENERAL_ERROR with the cause, not with the plugin's own
	 * ErrorInfo.
	 */
	@Override
	public void update(SecurityCategory category) throws BackendError {
		try {
			app.nfc.SecurityCategory pluginCategory = null;
			switch (category) {
				case NONE:
					pluginCategory = app.nfc.SecurityCategory.NONE;
					break;
				case NO_PROTECTION:
					pluginCategory = app.nfc.SecurityCategory.NO_PROTECTION;
					break;
				case SW_PROTECTION:
					pluginCategory = app.nfc.SecurityCategory.SW_PROTECTION;
					break;
				case OS_PROTECTION:
					pluginCategory = app.nfc.SecurityCategory.OS_PROTECTION;
					break;
				case HW_PROTECTION:
					pluginCategory = app.nfc.SecurityCategory.HW_PROTECTION;
					break;
				// Reached only by values outside the five listed. A null category throws
				// NullPointerException at the switch instead.
				default:
					ErrorInfo error = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while init plugin communication");
					throw new BackendError(error);
			}
            this.plugin.setSecurity(pluginCategory);
        }
        catch (PluginException e) {
            ErrorInfo error = ErrorFactory.create(ErrorCode.GENERAL_ERROR, "Error while starting plugin communication", e);
            throw new BackendError(error);
        }
	}
}
