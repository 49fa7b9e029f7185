package app.sdkstatus;

import app.neon.model.FileStatusReason;
import app.neon.model.NeonFileStatus;

import common.RegistrationResult;
import common.ResponseData;

/**
 * Turns a credential-info reply into the public credential status and its reason.
 */
public abstract class ResponseMapper {

    public static NeonFileStatus toFileStatus(ResponseData data) {
        WalletCredential credential = new WalletCredential();
        credential.setCredential(data.getCredentialId(), data.isLinkAvailable(), data.getLinkUrl());
        return credential;
    }

    public static FileStatusReason toRegistrationData(RegistrationResult result) {
        return new FileStatusReason(result.getStatus().getCode(), result.getStatus().getMessage());
    }
}
