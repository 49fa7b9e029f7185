/*
 * Advertises one service UUID over Bluetooth LE and reports the result to an AdvertiseListener.
 * configure stores the adapter, listener, UUID and power level, and must run first.
 * startAdvertising builds the settings and payload and passes itself to the platform as the
 * callback; onStartSuccess or onStartFailure later reports the outcome. Two flags under one lock,
 * starting and advertised, turn a repeat start into a no-op while one is pending or confirmed, and
 * stopAdvertising clears both.
 */
package bluetooth.le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.ParcelUuid;

import java.util.UUID;

public class BleAdvertiser extends AdvertiseCallback
{
    /**
     * Guards starting and advertised, which both caller threads and the platform callbacks write.
     */
    private final Object lock = new Object();
    private BluetoothAdapter adapter = null;
    private boolean starting;
    private AdvertiseListener listener = null;
    private boolean advertised;
    /**
     * Set from configure's inhibit argument. When true, startAdvertising and stopAdvertising
     * return at once and the listener hears nothing.
     */
    private boolean disabled = false;
    private UUID serviceUuid;
    private int txPower;

    public BleAdvertiser()
    {

    }

    /**
     * Resets both flags without taking the lock and without telling the listener, even if
     * advertising was already confirmed.
     */
    public void configure( BluetoothAdapter badapter, AdvertiseListener cb,
			   boolean inhibit, UUID servUuid, int txpwr )
    {
        adapter = badapter;
        listener = cb;
        disabled = inhibit;
        advertised = false;
        starting = false;
        serviceUuid = servUuid;
	txPower = txpwr;
    }

    /**
     * True only with a non-null adapter that reports multiple-advertisement support; the disabled
     * flag is not consulted.
     */
    public boolean isSupported()
    {
        boolean supported = false;

        if (adapter == null)
        {
            supported = false;
        }
        else if (!adapter.isMultipleAdvertisementSupported())
        {
            supported = false;
        }
        else
        {
            supported = true;
        }

        return supported;
    }

    /**
     * Every early return here, whether disabled, with no adapter or advertiser, or with a start
     * pending or confirmed, makes no listener call.
     */
    public void startAdvertising()
    {
        if (disabled)
        {
            return;
        }

        if ( adapter == null )
        {
            return;
        }

        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        if ( advertiser == null )
        {
             return;
        }

        // The two checks and the flag update share one block, so two concurrent callers cannot
        // both pass them.
        synchronized (lock)
        {
            if (starting)
            {
                return;
            }

            if (advertised)
            {
                return;
            }

            // Set before the start call, so a concurrent call sees it; the outcome arrives through
            // onStartSuccess or onStartFailure, which clear this flag.
            starting = true;
        }

        AdvertiseData.Builder advDataBuilder = new AdvertiseData.Builder();
        AdvertiseSettings.Builder advSetBuilder = new AdvertiseSettings.Builder();

        advSetBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        advSetBuilder.setConnectable(true);
        advSetBuilder.setTxPowerLevel( txPower );
        // A timeout of 0 keeps advertising running until stopAdvertising is called.
        advSetBuilder.setTimeout( 0 );

        advDataBuilder.addServiceUuid( new ParcelUuid(serviceUuid));
        // The payload carries the service UUID plus the TX power level chosen in the settings.
        advDataBuilder.setIncludeTxPowerLevel(true);

        try
        {
            advertiser.startAdvertising( advSetBuilder.build(), advDataBuilder.build(), this );
        }
        catch (Exception se)
        {
            try
            {
                // Releases the callback after a failed start.
                advertiser.stopAdvertising( this );
            }
            catch (Exception pse)
            {
            }

            // Reported as a failed start, which clears starting, so a later call can try again.
            onStartFailure(ADVERTISE_FAILED_INTERNAL_ERROR);

            return;
        }
    }

    /**
     * The platform stop runs outside the lock; both flags are then cleared whether or not a start
     * was ever made.
     */
    public void stopAdvertising()
    {
        if (disabled)
        {
            return;
        }

        if ( adapter == null )
        {
            return;
        }

        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        if ( advertiser != null )
        {
            try
            {
                // stop advertising, ignoring any exception
                advertiser.stopAdvertising( this );
            }
            catch (Exception pse)
            {
            }
        }

        synchronized (lock)
        {
            boolean wasAdvertised = advertised;

            starting = false;
            advertised = false;

            // if we were previously advertised then notify listener
            if (wasAdvertised)
            {
                // The listener runs while the lock is still held, as it does in both start
                // callbacks.
                listener.onAdvertisingStopped();
            }
        }
    }

    /**
     * Also called directly from startAdvertising when the start call throws.
     */
    @Override
    public void onStartFailure(int errorCode)
    {
        synchronized (lock) {
            // we are done starting
            starting = false;

            // error 3 means advertising was already started
            if (errorCode == 3)
            {
                // Handled like onStartSuccess, so the listener is told advertising is on.
                advertised = true;
                listener.onAdvertisingStateChanged(true);
            }
            else
            {
                advertised = false;
                // notify listener
                listener.onAdvertisingStateChanged(false);
            }
        }
    }

    @Override
    public void onStartSuccess(AdvertiseSettings settings)
    {
        synchronized (lock) {
            // we are done starting
            starting = false;

            advertised = true;

            listener.onAdvertisingStateChanged(true);
        }
    }
}
