package app.neon.callbacks;

import java.util.UUID;

import app.neon.model.AdvertisingConfig;
import app.neon.model.LcIdType;
import app.neon.model.ResultStatus;
import app.neon.model.TransportType;

/**
 * Sessions are keyed by UUID; onSessionStarted ties it to an id whose kind is id_type.
 */
public interface SessionCallback extends BaseCallback {
    void onSessionClosed(UUID sessId, TransportType type);
    void onSessionStarted(long lc_id, LcIdType id_type, int iteration, UUID sessId, TransportType type);
    void onSessionUpdated(ResultStatus resultStatus, UUID sessId, TransportType type);

    void onSessionEvent(AdvertisingConfig config);
}
