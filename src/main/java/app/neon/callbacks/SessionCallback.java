package app.neon.callbacks;

import java.util.UUID;

import app.neon.model.AdvertisingConfig;
import app.neon.model.LcIdType;
import app.neon.model.ResultStatus;
import app.neon.model.TransportType;

/**
 * Sessions are keyed by UUID; onReaderConnected ties it to an id whose kind is id_type.
 */
public interface SessionCallback extends BaseCallback {
    void onReaderDisconnected(UUID sessId, TransportType type);
    void onReaderConnected(long lc_id, LcIdType id_type, int iteration, UUID sessId, TransportType type);
    void onReaderConnectFailed(ResultStatus resultStatus, UUID sessId, TransportType type);

    void onReaderFound(AdvertisingConfig config);
}
