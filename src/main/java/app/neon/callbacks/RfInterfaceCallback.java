package app.neon.callbacks;

import app.neon.model.FileStatusReason;
import app.neon.model.NeonFileStatus;
import app.neon.model.ResultStatus;

/**
 * Results of the backend operations each carry a ResultStatus; a credential info success carries
 * the credential together with the reply's status.
 */
public interface RfInterfaceCallback extends BaseCallback {
    void onRegisterDone(ResultStatus resultStatus);

    void onCredentialInfoFailed(ResultStatus resultStatus);

    void onSynchronizeDone(ResultStatus resultStatus);

    void onInitiateRegistrationDone(ResultStatus resultStatus);

    void onUnregisterDone(ResultStatus resultStatus);

    void onCredentialInfoSuccess(NeonFileStatus neonFileStatus, FileStatusReason fileStatusReason);

    void onSynchronizeStarted();
}
