/*
 * Connects the Bluetooth controller and the app's BleListener in both directions. Calls from the
 * app are serialized by a one-permit semaphore, forwarded to the BluetoothController, and their
 * failures come back as PluginException. Events the controller reports through BluetoothCallbacks
 * are translated before being passed to the listener: failure reasons become
 * PluginConnectionError, library status becomes LibState, and scan results are filtered. init must
 * run first, because it sets the listener and creates the controller that the other public calls
 * use.
 */
package ble.controller;

import config.LibraryConfig;

import app.bluetooth.BluetoothCallbacks;
import app.bluetooth.BluetoothController;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.SparseArray;

import device.BleEvent;

import blelib.FailureReason;
import state.LibraryStatus;

import gatt.status.AddressingMode;
import gatt.status.BleListener;
import gatt.status.InterfaceType;
import gatt.status.LibState;
import gatt.status.PluginConnectionError;
import gatt.status.PluginException;

import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

public class BleController implements BluetoothCallbacks
{
    /**
     * Kept only to be passed to the controller in init.
     */
    private Context         context = null;
    private BluetoothController    manager = null;
    private BleListener     listener = null;
    /**
     * With a single permit, at most one locked public call runs inside the controller at a time.
     * isEnabled and isSupported do not take the permit.
     */
    private final Semaphore lock           = new Semaphore(1);

    private void acquireLock() throws PluginException
    {
        try
        {
            // Waits up to 1000 ms for the permit. An interrupted wait also ends as a GeneralError
            // PluginException through the catch below.
            if (!lock.tryAcquire(1000, TimeUnit.MILLISECONDS))
            {
                throw new PluginException(PluginConnectionError.GeneralError,
                        "Error while getting the ble lib lock, timeout!");
            }
        }
        catch (Exception ex)
        {
            throw new PluginException(PluginConnectionError.GeneralError, ex);
        }
    }

    private void releaseLock() throws PluginException
    {
        try
        {
            // Release is unconditional, so it must follow a successful acquireLock. The locked
            // flags in the public methods ensure this.
            lock.release();
        }
        catch (Exception ex)
        {
            throw new PluginException(PluginConnectionError.GeneralError, ex);
        }
    }

    @Override
    public void onPeerConnected(UUID id, InterfaceType interface_type)
    {
        // The event callbacks use listener without a null check, so they depend on init having set
        // it.
        listener.onPeerConnected(id, interface_type);
    }

    @Override
    public void onPeerDisconnected(UUID id, InterfaceType interface_type)
    {
        listener.onPeerDisconnected(id, interface_type);
    }

    @Override
    public void onServiceRemoved(BleEvent ble_event)
    {
        listener.onInterfaceDeactivated(ble_event.getRole(), ble_event.getHandle(),
                ble_event.getMode());
    }

    @Override
    public void onResponseRead(BleEvent ble_event, byte[] write_data, UUID data_uuid)
    {
        listener.onDataWritten(ble_event.getRole(), ble_event.getHandle(),
                ble_event.getMode(), write_data, data_uuid);
    }

    @Override
    public byte[] onRequest(BleEvent ble_event, byte[] current_data, UUID data_uuid)
    {
        byte[] result_data = null;

        // Any exception from the listener is swallowed, and the request is answered with null,
        // just as when the listener itself returns null.
        try
        {
            result_data =
                    listener.onRequest(ble_event.getRole(),
                            ble_event.getHandle(), ble_event.getMode(),
                            current_data, data_uuid);
        }
        catch (Exception ex)
        {

        }

        return result_data;
    }

    @Override
    public void onErrorOccurred(UUID id, InterfaceType interface_type,
                                FailureReason error_id, String description)
    {
        PluginConnectionError error_code;

        // Timeout and AbortByApp map to their own codes. Every other reason, null included,
        // becomes GeneralError.
        if (error_id == FailureReason.Timeout)
        {
            error_code = PluginConnectionError.Timeout;
        }
        else if (error_id == FailureReason.AbortByApp)
        {
            error_code = PluginConnectionError.AbortedByApp;
        }
        else
        {
            error_code = PluginConnectionError.GeneralError;
        }

        listener.onPluginError(error_code, description, id, interface_type);
    }

    @Override
    public void onRoleStateChanged(InterfaceType interface_type, LibraryStatus state)
    {
        LibState lib_state;

        // Advertising and Scanning both report Enabled, and Idle reports Disabled. NotAuthorized
        // and any value not listed report the general error state.
        switch (state)
        {
            case InitDone:
                lib_state = LibState.LibStateInitDone;
                break;

            case NotActivated:
                lib_state                   = LibState.LibStateErrorNotActivated;
                break;

            case NotSupported:
                lib_state                   = LibState.LibStateErrorNotSupported;
                break;

            case Idle:
                lib_state                   = LibState.LibStateDisabled;
                break;

            case NotAuthorized:
                lib_state                   = LibState.LibStateErrorGeneral;
                break;

            case Advertising:
            case Scanning:
                lib_state                   = LibState.LibStateEnabled;
                break;

            case Unknown:
                lib_state                   = LibState.LibStateUnknown;
                break;

            default:
                lib_state = LibState.LibStateErrorGeneral;
                break;
        }

        listener.onInterfaceState(interface_type, lib_state);
    }

    @Override
    public void onDeviceScanned(InterfaceType interface_type, SparseArray mdata, boolean scan_response,
                                long latency, int rssi, int tx_power,
                                UUID id, BluetoothDevice device)
    {
        try
        {
            byte[] company_data         = null;

            // A result is forwarded only when it has an id and an rssi below 127. Every rejected
            // result leaves through an exception that is caught below and dropped silently.
            if (id != null && rssi < 127)
            {
                // A latency of zero rejects the result.
                if (latency == 0)
                {
                    throw new Exception();
                }

                // A scan response must carry a byte array under key 2651 in mdata, at most 20
                // bytes long. For example, 21 bytes drop the result and 20 bytes pass.
                if (scan_response)
                {
                    if (mdata == null)
                    {
                        throw new Exception();
                    }

                    company_data        = (byte[])mdata.get(2651);

                    if (company_data == null)
                    {
                        throw new Exception();
                    }

                    if (company_data.length > 20)
                    {
                        throw new Exception();
                    }
                }
                else
                {
                    // A result that is not a scan response is forwarded with an empty byte array,
                    // and mdata is not read.
                    company_data        = new byte[0];
                }

                listener.onScanResult(interface_type,
                        company_data, scan_response,
                        latency, rssi, tx_power, id, device);
            }
            else
            {
                throw new Exception();
            }
        }
        catch (Exception ex)
        {
            // invalid scan results are dropped
        }
    }

    @Override
    public void onServiceAdded(BleEvent ble_event, boolean success)
    {
        // An added service is forwarded as activated; a service the server refused leaves the
        // interface deactivated, which is forwarded as such.
        if (success)
        {
            listener.onInterfaceActivated(ble_event.getRole(), ble_event.getHandle(),
                    ble_event.getMode());
        }
        else if (ble_event != null)
        {
            listener.onInterfaceDeactivated(ble_event.getRole(), ble_event.getHandle(),
                    ble_event.getMode());
        }
    }

    /**
     * A PluginException passes through unchanged, any other exception is wrapped as GeneralError,
     * and the finally block releases the lock on every path once it was taken; a call that timed
     * out waiting for it releases nothing. The public calls below follow the same pattern.
     */
    @SneakyThrows
    public void init(Context context, BleListener listener, byte[] lib_uuid) throws PluginException
    {
        this.context        = context;
        this.listener       = listener;
        boolean locked = false;

        try
        {
            acquireLock();
            locked = true;

            // Each init creates a fresh controller that replaces any earlier one. It is built with
            // LibraryConfig defaults and with this object as its callback target.
            manager         = new BluetoothController();
            manager.initialize(this.context, this,
                    lib_uuid, LibraryConfig.getDefault());
        }
        catch (PluginException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new PluginException(PluginConnectionError.GeneralError, ex);
        }
        finally
        {
            if (locked)
            {
                releaseLock();
            }
        }
    }

    @SneakyThrows
    public boolean activate(long handle,
                             InterfaceType interface_type,
                             AddressingMode addr_mode) throws PluginException
    {
        boolean locked = false;

        try
        {
            acquireLock();
            locked = true;

            // handle and addr_mode are passed through as given, and the controller's result is
            // returned unchanged.
            return manager.activate(handle, interface_type, addr_mode);
        }
        catch (PluginException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new PluginException(PluginConnectionError.GeneralError, ex);
        }
        finally
        {
            if (locked)
            {
                releaseLock();
            }
        }
    }

    @SneakyThrows
    public boolean connect(BluetoothDevice device, int timeout) throws PluginException
    {
        boolean locked = false;

        try
        {
            acquireLock();
            locked = true;

            // The returned boolean is the controller's answer to the request. The lock is held
            // only while that request is made.
            return manager.connect(device, timeout);
        }
        catch (PluginException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new PluginException(PluginConnectionError.GeneralError, ex);
        }
        finally
        {
            if (locked)
            {
                releaseLock();
            }
        }
    }

    @SneakyThrows
    public boolean confirmConnection(UUID id) throws PluginException
    {
        boolean locked = false;

        try
        {
            acquireLock();
            locked = true;

            // The peer is confirmed by its UUID rather than by its BluetoothDevice.
            return manager.confirmConnection(id);
        }
        catch (PluginException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new PluginException(PluginConnectionError.GeneralError, ex);
        }
        finally
        {
            if (locked)
            {
                releaseLock();
            }
        }
    }

    public boolean isEnabled(InterfaceType interface_type)
    {
        // Takes no lock and reads manager directly, so it requires init to have run.
        return manager.isRoleEnabled(interface_type);
    }

    public boolean isSupported()
    {
        // Like isEnabled, this takes no lock and needs the controller created by init.
        return manager.isSupported();
    }

    @SneakyThrows
    public boolean deactivate(long handle,
                                  InterfaceType interface_type,
                                  AddressingMode addr_mode) throws PluginException
    {
        boolean locked = false;

        try
        {
            acquireLock();
            locked = true;

            return manager.deactivate(handle, interface_type, addr_mode);
        }
        catch (PluginException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new PluginException(PluginConnectionError.GeneralError, ex);
        }
        finally
        {
            if (locked)
            {
                releaseLock();
            }
        }
    }

    @SneakyThrows
    public void stop() throws PluginException
    {
        boolean locked = false;

        try
        {
            acquireLock();
            locked = true;

            // stop takes the lock like the other calls, so it waits up to 1000 ms for a running
            // activate or connect to finish.
            manager.stop();
        }
        catch (PluginException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new PluginException(PluginConnectionError.GeneralError, ex);
        }
        finally
        {
            if (locked)
            {
                releaseLock();
            }
        }
    }

}
