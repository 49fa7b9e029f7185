/*
 * Receives BleAdvertiser's start outcome and the notice that confirmed advertising has stopped.
 */
package bluetooth.le;

public interface AdvertiseListener
{
    void onAdvertisingStateChanged(boolean onOff);
    void onAdvertisingStopped();
}
