package sdk.provisioning;

import common.ErrorInfo;

import sdk.core.BaseException;

/**
 * <h1>Transport exception</h1>
 * Exception class for transport errors
 */
public class TransportException extends BaseException {

    /**
     * Use this form to keep the underlying Throwable as the cause alongside the error information.
     */
    public TransportException(ErrorInfo error, Throwable th) {
        super(error, th);
    }

    public TransportException(ErrorInfo error) {
        super(error);
    }

    /**
     * Retrieve the error information
     *
     * @return Error information
     */
    @Override
    public ErrorInfo getError() {
        return super.getError();
    }

}
