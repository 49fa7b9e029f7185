/*
 * CertException is the checked error for certificate-store operations; it adds no state and passes
 * the ErrorInfo, with an optional cause, to TransportException.
 */
package app.cert;

import sdk.provisioning.TransportException;

import common.ErrorInfo;

public class CertException extends TransportException {
    public CertException(ErrorInfo error) {
        super(error);
    }

    public CertException(ErrorInfo error, Throwable cause) {
        super(error, cause);
    }

    @Override
    public ErrorInfo getError() {
        return super.getError();
    }
}
