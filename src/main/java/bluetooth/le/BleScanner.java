/*
 * Runs a low-latency Bluetooth LE scan filtered to two service UUIDs and forwards each result to a
 * ScanListener. startScanning and stopScanning keep the scanning flag under a lock and report
 * outcomes to the listener, while startScan and stopScan make the platform calls. Each start
 * attempt appends its time to recentScans, stopScan trims the list, and isRateLimited reads its
 * oldest entry. configure must run first; when its inhibit argument sets paused, starts and stops
 * report success without touching the scanner.
 */
package bluetooth.le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleScanner extends ScanCallback
{
    private final Object lock = new Object();
    /**
     * Start times of scan attempts, oldest first, held as ScanTimestamp objects and read back by
     * cast.
     */
    private final List recentScans= new ArrayList(5);
    private BluetoothAdapter adapter = null;
    private ScanListener callback = null;
    /**
     * While true, startScan and stopScan return true without calling the scanner.
     */
    private boolean paused = false;
    private boolean scanning = false;

    private UUID serviceUuid;
    private UUID secondaryUuid;
    /**
     * Wraps secondaryUuid, not serviceUuid; onScanResult tests each result's UUID list against it.
     */
    private ParcelUuid serviceParcelUuid;

    public BleScanner()
    {
    }

    /**
     * Returns true when paused without scanning, and false with no adapter or scanner or when the
     * start call throws. startScanning reaches it with the lock held; Java monitors are reentrant,
     * so the nested block does not wait.
     */
    private boolean startScan()
    {
        boolean ret = false;
        BluetoothLeScanner scanner;
        List<ScanFilter> blefilters;
        ScanSettings settings;
        ScanFilter scanfilter;
        ScanFilter scanfilter1;

        synchronized (lock)
        {
            // If paused just return true
            if (paused)
            {
                return true;
            }

            if ((adapter == null) )
            {
                return false;
            }

            // Grab the scanner from the adapter
            scanner = adapter.getBluetoothLeScanner();
            if ( scanner == null ) 
            {
                return false;
            }

            // Set up to scan for both service UUIDs
            settings = new ScanSettings.Builder().
                    setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).
                    setReportDelay(0).
                    build();

            // The platform reports a result when any filter matches, so a device advertising
            // either UUID gets through.
            blefilters = new ArrayList<>(2);
            
            scanfilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid)).build();
            scanfilter1 = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(secondaryUuid)).build();

            blefilters.add(scanfilter);
            blefilters.add(scanfilter1);
                
            // Recorded before the try, so an attempt whose start call throws still counts toward
            // the rate limit.
            ScanTimestamp scantime = new ScanTimestamp(System.currentTimeMillis());
            recentScans.add(scantime);

            // try to start the scan
            try
            {
                scanner.startScan(blefilters, settings, this);
                ret = true;
            }
            catch (Exception pse)
            {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Returns false only without an adapter; a missing scanner or a throwing stop still yields
     * true.
     */
    private boolean stopScan()
    {
        boolean ret = false;

        synchronized (lock)
        {
            // If paused just return true
            if (paused)
            {
                return true;
            }


            if ( adapter == null ) 
            {
                return false;
            }

            // Grab the scanner from the adapter
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if ( scanner != null ) 
            {
                try
                {
                    scanner.stopScan(this);
                }
                catch (Exception pse)
                {
                }

                // Removes at most one entry per stop, and only once more than four are held.
                if ( recentScans.size() > 4 )
                {
                    recentScans.remove(0);
                }
            }

            ret = true;
        }

        return ret;
    }

    /**
     * Clears scanning without stopping a scan that is already running.
     */
    public void configure( BluetoothAdapter badapter, ScanListener cb, 
			   boolean inhibit, UUID servUuid, UUID secUuid )
    {
        adapter = badapter;
        callback = cb;
        paused = inhibit;
        scanning = false;
        serviceUuid = servUuid;
        secondaryUuid = secUuid;

        serviceParcelUuid = new ParcelUuid(secondaryUuid);
    }

    /**
     * Not locked. With four or more entries, the scanner is limited when the oldest is under 20
     * seconds old. With the oldest at 100000 ms and now at 115000, the threshold is 95000, so it
     * is limited; at 121000 the threshold is 101000 and it is not.
     */
    public boolean isRateLimited()
    {
        boolean ratelimited = false;

        if (recentScans.size() < 4)
        {
            ratelimited = false;
        }
        else
        {
            // limited when the oldest recorded scan started less than 20 seconds ago
            long onemin = System.currentTimeMillis() - 20000;
            ScanTimestamp s = (ScanTimestamp)(recentScans.get(0));

            ratelimited = s.getTimestamp() > onemin;
          
        }

        return ratelimited;
    }

    /**
     * Always true; no condition is checked.
     */
    public boolean canScan()
    {
        return true;
    }

    @Override
    public void onScanResult( int callbackType, ScanResult result )
    {
        // Results with no scan record or no service UUID list are dropped without a listener call.
        ScanRecord scanRecord = result.getScanRecord();

        if (scanRecord == null)
        {
            return;
        }

	SparseArray<byte[]> manuData = result.getScanRecord().getManufacturerSpecificData();
	// getTxPowerLevel gives Integer.MIN_VALUE when the record carries no power level; that value
	// is passed on unchanged.
	int txPower = result.getScanRecord().getTxPowerLevel();

 	List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
        if (uuids == null)
        {
            return;
        }

        // set when the secondary service UUID is not advertised
        boolean isSpare =  !uuids.contains(serviceParcelUuid);
	     
	    long now = System.currentTimeMillis();

        callback.onDeviceFound(result.getDevice(), isSpare , manuData, result.getRssi(), txPower, now);
    }

    @Override
    public void onScanFailed(int errorCode)
    {
        // Not locked. Failure is reported only when a scan was thought to be running, and the flag
        // is cleared either way.
        if (scanning)
        {
            callback.onScanStarted(false);
        }

        scanning = false;
    }

    @Override
    public void onBatchScanResults( List results )
    {
    }



    /**
     * scanning takes startScan's result, so a paused scanner counts as scanning; the listener is
     * called inside the lock.
     */
    public void startScanning()
    {
        synchronized (lock) {

            if ( !scanning )
            {
                boolean ret = startScan();

                scanning = ret;

                callback.onScanStarted( ret );
            }
        }
    }

    public void stopScanning()
    {
        synchronized (lock)
        {
            if ( scanning )
            {
                // The listener sees stopScan's result, yet scanning is cleared even when that
                // result is false.
                boolean ret = stopScan();
                callback.onScanStopped( ret );
                scanning = false;
            }
        }
    }

    static class ScanTimestamp
    {
        long timestamp;

        public ScanTimestamp(long ts)
        {
            timestamp = ts;
        }

        public long getTimestamp()
        {
            return timestamp;
        }
    }
}
