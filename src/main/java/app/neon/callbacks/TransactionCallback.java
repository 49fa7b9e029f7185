package app.neon.callbacks;

import app.neon.model.LcIdType;
import app.neon.model.NfcState;
import app.neon.model.TransportType;

/**
 * Activation and deactivation name the id concerned; a state change reports only the transport
 * and its new state, never the id.
 */
public interface TransactionCallback extends BaseCallback {
    /**
     * @param le_id : mobile app or LC project id
     * @param type : mobile app or LC project
     * @param transportType : transport
     */
    void onRfInterfaceActivated(long le_id, LcIdType type, TransportType transportType);

    /**
     * @param le_id : mobile app id or LC project id
     * @param type : indicates if the second params is mobile app or project id
     * @param transportType : transport
     */
    void onRfInterfaceDeactivated(long le_id, LcIdType type, TransportType transportType);

    /**
     * @param transportType : transport
     * @param nfcState nfc state
     */
    void onRfInterfaceStateChanged(TransportType transportType, NfcState nfcState);
}
