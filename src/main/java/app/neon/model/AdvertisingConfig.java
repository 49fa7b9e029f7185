package app.neon.model;

import java.util.UUID;

/**
 * Delivered by onSessionEvent; size and status are raw ints, not enums.
 */
public interface AdvertisingConfig {
    boolean isEnabled();

    byte[] getPayload();

    UUID getUuid();

    int getSize();

    int getStatus();

    PowerMode getMode();

    long getTimeout();
}
