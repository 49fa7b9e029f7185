/*
 * Receives BleScanner's found devices with their advertisement details, plus the outcomes of scan
 * starts and stops.
 */
package bluetooth.le;

import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;

public interface ScanListener
{
    void onDeviceFound(BluetoothDevice d, boolean secondaryUuid, SparseArray<byte[]> manufacturerBytes, int rssi, int txPIn, long now);
    void onScanStarted( boolean success );
    void onScanStopped( boolean success );
}
