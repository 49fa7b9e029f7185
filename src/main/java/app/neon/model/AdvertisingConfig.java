package app.neon.model;

import java.util.UUID;

/**
 * Delivered by onReaderFound; RSSI and transmit power are raw ints.
 */
public interface AdvertisingConfig {
    boolean isConnectable();

    byte[] getPayload();

    UUID getUuid();

    int getRssi();

    int getTxPower();

    PowerMode getMode();

    long getTimestamp();
}
