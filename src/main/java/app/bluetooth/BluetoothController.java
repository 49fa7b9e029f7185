/*
 * Bridges Android Bluetooth LE to a BluetoothCallbacks listener: it follows adapter power changes,
 * opens or closes the GATT server, and starts or stops advertising (peripheral role) and scanning
 * (central role). Which roles run depends on the services kept by DeviceManager, and every role
 * change passes through updateRole, which does nothing while the GATT server is closed. GATT reads
 * and writes from peers go through the connection's TransferBuffer, and only reach the listener
 * when the connection's service is Enabled. initialize must run first, since every other method
 * uses the objects it builds.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.SparseArray;

import ble.connection.ConnectionTracker;
import ble.connection.ConnectionTrackerCallback;

import bluetooth.le.AdvertiseListener;
import bluetooth.le.BleAdvertiser;
import bluetooth.le.BleScanner;
import bluetooth.le.ScanListener;

import device.BleEvent;
import device.DeviceManager;

import gatt.GattRequestHandler;
import gatt.GattServerManager;

import gatt.status.AddressingMode;
import gatt.status.InterfaceType;
import gatt.status.PluginConnectionError;
import gatt.status.PluginException;

import java.util.UUID;

import device.BleConnection;
import link.TransferBuffer;

import state.AdapterState;
import blelib.FailureReason;
import state.LibraryStatus;
import state.ServiceState;

public class BluetoothController implements GattRequestHandler, ConnectionTrackerCallback, AdvertiseListener, ScanListener {

	private Context context;
	private AdapterState adapterState;
	private DeviceManager deviceManager;
	private boolean supported;
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	private BleAdvertiser peripheralRole;
	private BleScanner centralRole;
	private boolean startDisabled;
	private int previousState;
	private UUID centralId;
	private UUID serviceUuid;
	private UUID peripheralId;
	private BluetoothCallbacks listener;
	private GattServerManager gattServerManager;
	private int txPower;
	private ConnectionTracker connectionTracker;

	/**
	 * Reacts only to adapter state-change broadcasts; null intents and actions are ignored.
	 */
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;
			String action = intent.getAction();
			if (action == null)
				return;
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
				onAdapterStateChanged();
		}
	};

	/**
	 * Role activity is re-evaluated only when DeviceManager actually removed the service.
	 */
	private boolean removeService(BleEvent device) {
		if (!deviceManager.removeService(device))
			return false;
		updateRole(device.getRole());
		return true;
	}

	/**
	 * Services are registered only when the adapter is on and the GATT server opened, so a failed
	 * open in updateAdapterState registers nothing.
	 */
	private void onAdapterOn() {
		if (!isAdapterOn())
			return;
		if (!gattServerManager.isOpen())
			return;
		deviceManager.registerServices();
	}

	private void initUuids() {
		centralId = BleEvent.createUuid(0, InterfaceType.BLE_Central, AddressingMode.ProjectIdMode);
		serviceUuid = shortUuid(0xFD17);
		peripheralId = BleEvent.createUuid(0, InterfaceType.BLE_Peripheral, AddressingMode.ProjectIdMode);
	}

	/**
	 * An adapter is always required, but the LE feature flag is not checked on its own when a
	 * BluetoothManager exists.
	 */
	private boolean checkSupported() {
		boolean isSupported = this.context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le") || this.bluetoothManager != null;
		return this.bluetoothAdapter != null && isSupported;
	}

	private boolean isAdapterOn() {
		return adapterState == AdapterState.On;
	}

	private void startRoles() {
		this.deviceManager.activate();
		updateRole(InterfaceType.BLE_Peripheral);
		updateRole(InterfaceType.BLE_Central);
	}

	private void stopRoles() {
		this.deviceManager.deactivate();
		updateRole(InterfaceType.BLE_Peripheral);
		updateRole(InterfaceType.BLE_Central);
	}

	// Expands a 16-bit UUID with the Bluetooth base UUID
	private UUID shortUuid(int value)
	{
		try {
			// Only the low 16 bits are used: 0xFD17 gives 0000FD17-0000-1000-8000-00805F9B34FB,
			// and any failure returns null.
			String uidString = String.format("0000%04X-0000-1000-8000-00805F9B34FB", value & 0xFFFF);
			return UUID.fromString(uidString);
		}
		catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Only Off, On, NotSupported and NotAuthorized notify the listener; TurningOn, TurningOff and
	 * Unknown leave status Unknown and return silently. On opens the GATT server and reports
	 * NotSupported if that fails; Off closes it.
	 */
	private void updateAdapterState(AdapterState newState) {
		adapterState = newState;
		LibraryStatus status = LibraryStatus.Unknown;

		switch (newState) {
			case Off:

				this.gattServerManager.close();

				status = LibraryStatus.NotActivated;
				break;
			case On:

				if (!gattServerManager.open())
					status = LibraryStatus.NotSupported;
				else
					status = LibraryStatus.InitDone;
				break;
			case NotSupported:
				status = LibraryStatus.NotSupported;
				break;
			case NotAuthorized:
				status = LibraryStatus.NotAuthorized;
				break;
		}
		if (status == LibraryStatus.Unknown)
			return;
		notifyRoleState(InterfaceType.BLE_Peripheral, status);
		notifyRoleState(InterfaceType.BLE_Central, status);
	}

	private void updateRole(InterfaceType roleId) {


		// With the server closed, roles are neither started nor stopped.
		if (!this.gattServerManager.isOpen())
			return;

		boolean isActive = this.deviceManager.isRoleActive(roleId);
		if (isActive) {
			if (roleId == InterfaceType.BLE_Peripheral)
				this.peripheralRole.startAdvertising();
			else if (roleId == InterfaceType.BLE_Central)
				this.centralRole.startScanning();
		} else {
			if (roleId == InterfaceType.BLE_Peripheral)
				this.peripheralRole.stopAdvertising();
			else if (roleId == InterfaceType.BLE_Central)
				this.centralRole.stopScanning();
		}
	}

	private void notifyRoleState(InterfaceType roleId, LibraryStatus state) {
		this.listener.onRoleStateChanged(roleId, state);
	}

	/**
	 * A central activation is refused with InterfaceOverload while the scanner is rate-limited;
	 * the adapter-on flag is passed to DeviceManager.
	 */
	private boolean addService(BleEvent device) throws PluginException
	{
		boolean isAdapterOn = this.isAdapterOn();
		if (device.getRole() == InterfaceType.BLE_Central && this.centralRole.isRateLimited())
			throw new PluginException(PluginConnectionError.InterfaceOverload);
		return this.deviceManager.addService(device, isAdapterOn);
	}

	private void onAdapterStateChanged() {
		// previousState starts at Integer.MAX_VALUE, so the first call always passes this check;
		// repeated broadcasts of the same state are dropped.
		int newState = this.bluetoothAdapter.getState();
		if (newState == previousState)
			return;
		previousState = newState;
		switch (newState) {
			case BluetoothAdapter.STATE_ON:
				updateAdapterState(AdapterState.On);
				// updateAdapterState must open the GATT server before onAdapterOn, which returns
				// early unless the server is open.
				onAdapterOn();
				break;
			case BluetoothAdapter.STATE_TURNING_ON:
				updateAdapterState(AdapterState.TurningOn);
				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
				updateAdapterState(AdapterState.TurningOff);
				break;
			case BluetoothAdapter.STATE_OFF:
				// Roles are stopped before the server is closed, because updateRole does nothing
				// once the server is closed.
				stopRoles();
				updateAdapterState(AdapterState.Off);
				break;
			default:
				updateAdapterState(AdapterState.Unknown);
				break;
		}
	}

	public boolean connect(BluetoothDevice device, int timeoutMs) {
		return this.connectionTracker.connect(device, timeoutMs);
	}

	/**
	 * Always false when initialize found no support or started disabled, because supported is set
	 * only on the enabled path.
	 */
	public boolean isRoleEnabled(InterfaceType roleId) {
		if (!this.supported)
			return false;
		switch (roleId) {
			case BLE_Peripheral:
				return this.peripheralRole.isSupported();
			case BLE_Central:
				return this.centralRole.canScan();
			default:
				return false;
		}
	}

	public boolean isSupported() {
		return supported;
	}

	public void start() {
		startRoles();
	}

	/**
	 * Drops every activation without events, which stops the roles; later activations start them again.
	 */
	public void stop() {
		deviceManager.clear();
		updateRole(InterfaceType.BLE_Peripheral);
		updateRole(InterfaceType.BLE_Central);
	}

	/**
	 * Builds the GATT server before DeviceManager and ConnectionTracker, which both take it, then
	 * configures both roles before reporting the starting state. Any exception is rethrown as a
	 * GeneralError PluginException, and the state receiver is registered only if setup succeeded.
	 */
	public void initialize(Context context, BluetoothCallbacks eventListener, byte[] key, boolean startDisabled) throws PluginException
	{
		this.context = context;
		previousState = Integer.MAX_VALUE;
		adapterState = AdapterState.Unknown;
		this.listener = eventListener;
		this.startDisabled = startDisabled;
		this.txPower = 3;
		try {
			initUuids();
			this.bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
			if (this.bluetoothManager == null)
				throw new PluginException(PluginConnectionError.GeneralError, "No Bluetooth Support found");
			this.gattServerManager = new GattServerManager();
			this.gattServerManager.init(context, bluetoothManager, this);

			this.bluetoothAdapter = this.bluetoothManager.getAdapter();
			this.deviceManager = new DeviceManager(this, gattServerManager);
			this.connectionTracker = new ConnectionTracker(this.gattServerManager, key, this);

			this.peripheralRole = new BleAdvertiser();
			peripheralRole.configure(bluetoothAdapter, this, this.startDisabled, peripheralId, txPower);

			this.centralRole = new BleScanner();
			centralRole.configure(bluetoothAdapter, this, this.startDisabled, serviceUuid, centralId);

			// When started disabled, Off is reported and the actual adapter state is not read.
			if (this.startDisabled)
				updateAdapterState(AdapterState.Off);
			else {
				supported = checkSupported();
				if (!supported)
					updateAdapterState(AdapterState.NotSupported);
				else
					onAdapterStateChanged();
			}
		} catch (Exception e) {
			throw new PluginException(PluginConnectionError.GeneralError, e);
		}
		IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		context.registerReceiver(stateReceiver, intentFilter);
	}

	public void notifyDevice(BleEvent device, boolean isNew) {
		// Forwards to the listener's onServiceRemoved.
		listener.onServiceRemoved(device);
	}

	public boolean activate(long handle, InterfaceType role, AddressingMode mode) throws PluginException
	{
		return addService(new BleEvent(handle, role, mode));
	}

	public boolean confirmConnection(UUID cuuid) {
		// Ends the tracker's active state for the connection with this id.
		return connectionTracker.stopActive(cuuid);
	}

	public boolean deactivate(long handle, InterfaceType role, AddressingMode mode) {
		return removeService(new BleEvent(handle, role, mode));
	}

	@Override
	public void onAdvertisingStateChanged(boolean succ) {
		notifyRoleState(InterfaceType.BLE_Peripheral, succ ? LibraryStatus.Advertising : LibraryStatus.GeneralError);
	}

	@Override
	public void onAdvertisingStopped() {
		notifyRoleState(InterfaceType.BLE_Peripheral, LibraryStatus.Idle);
	}

	@Override
	public BleConnection getConnection(BluetoothDevice device)
{
	return connectionTracker.findDevice(device);
}

	@Override
	public void onScanStopped(boolean canScan) {
		// Stopping the scan cancels every tracked connection before the role state is reported.
		InterfaceType ifType = InterfaceType.BLE_Central;
		LibraryStatus state = canScan ? LibraryStatus.Idle : LibraryStatus.GeneralError;
		connectionTracker.cancelAll();
		notifyRoleState(ifType, state);
	}

	@Override
	public void onConnected(BleConnection connection) {
		listener.onPeerConnected(connection.getId(), connection.getRole());
	}

	@Override
	public byte[] readValue(BleConnection connection, int offset) {
		try
		{
			BleEvent device = deviceManager.getDevice(connection.getDeviceId());
			if (device == null)
				return null;
			if (device.getState() != ServiceState.Enabled)
				return null;
			TransferBuffer request = connection.getBuffer();
			return request.read(offset, connection.getMtu());
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	@Override
	public void onServiceAdded(UUID deviceId, boolean success) {

		// An unknown id turns the result into a failure, and the listener then receives a null
		// device.
		BleEvent device = deviceManager.getDevice(deviceId);
		if (device == null)
			success = false;
		if (success)
			device.setState(ServiceState.Enabled);
		listener.onServiceAdded(device, success);
		if (success)
			updateRole(device.getRole());
	}

	@Override
	public void onScanStarted(boolean canScan) {
		notifyRoleState(InterfaceType.BLE_Central, canScan ? LibraryStatus.Scanning : LibraryStatus.GeneralError);
	}

	@Override
	public boolean writeValue(BleConnection connection, int offset, byte[] value, boolean complete) {
		try
		{
			BleEvent device = deviceManager.getDevice(connection.getDeviceId());
			if (device == null)
				return false;
			if (device.getState() != ServiceState.Enabled)
				return false;
			connection.setRole(device.getRole());
			TransferBuffer request = connection.getBuffer();
			// A null value counts as accepted without writing anything, so a complete flag still
			// triggers the request.
			if (value == null || request.write(offset, value) ) {
				if (complete) {
					// Once the write is complete, the listener's reply is stored as the response. A
					// null reply, or one setResponse rejects, fails the write.
					byte[] reqValue = listener.onRequest(device, request.getRequest(), connection.getId());
					if (reqValue == null)
						return false;
					if (!request.setResponse(reqValue))
						return false;
				}
				return true;
			}
			return false;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	@Override
	public void onMtuChanged(BluetoothDevice device, int mtu) {
		// MTU updates for devices the tracker does not know are ignored.
		BleConnection connection = connectionTracker.findDevice(device);
		if (connection == null)
			return;
		connection.setMtu(mtu);
	}

	@Override
	public void completeRead(BleConnection connection) {
		BleEvent device = deviceManager.getDevice(connection.getDeviceId());
		if (device == null)
			return;
		// The buffer is read and cleared before the listener runs, so the listener gets the full
		// response and the buffer is empty afterwards.
		byte[] result = connection.getBuffer().getValue();
		connection.getBuffer().clear();
		listener.onResponseRead(device, result, connection.getId());
	}

	@Override
	public void onDeviceFound(BluetoothDevice device, boolean connectable, SparseArray sparseArray, int signalStrength, int txPower, long timeMs) {
		// The connection id is reported as mainServiceId; devices the tracker declines produce no
		// event.
		BleConnection connection = connectionTracker.createConnection(device, InterfaceType.BLE_Central);
		if (connection == null)
			return;
		// A device that already has active tracking is only refreshed and not reported again.
		if (connectionTracker.isActive(device))
		{
			connectionTracker.refresh(device);
		}
		else
		{
			listener.onDeviceScanned(connection.getRole(), sparseArray, connectable, timeMs, signalStrength, txPower, connection.getId(), device);
		}
	}

	@Override
	public void onFailed(BleConnection connection, FailureReason status, String message) {
		listener.onErrorOccurred(connection.getId(), InterfaceType.BLE_Central, status, message);
	}

	@Override
	public void onDisconnected(BleConnection connection) {
		listener.onPeerDisconnected(connection.getId(), connection.getRole());
	}
}
