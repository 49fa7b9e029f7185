package app.neon.callbacks;

import app.neon.model.FileStatusReason;
import app.neon.model.NeonFileStatus;
import app.neon.model.ResultStatus;

/**
 * Card events each carry a ResultStatus; file changes carry the new status together with its
 * reason.
 */
public interface RfInterfaceCallback extends BaseCallback {
    void onCardPresent(ResultStatus resultStatus);

    void onCardRemoved(ResultStatus cardDetails);

    void onCardError(ResultStatus cardDetails);

    void onCardStatusChanged(ResultStatus card);

    void onCardVerified(ResultStatus card_details);

    void onFileStatusChanged(NeonFileStatus neonFileStatus, FileStatusReason fileStatusReason);

    void onStart();
}
