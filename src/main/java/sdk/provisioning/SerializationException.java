package sdk.provisioning;

import common.ErrorInfo;

import sdk.core.BaseException;

/**
 * <h1>Serialization exception</h1>
 * Exception class for serialization errors
 */
public class SerializationException extends BaseException {

    /**
     * Carries only the ErrorInfo; there is no constructor taking a separate Throwable cause.
     */
    public SerializationException(ErrorInfo error) {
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
