/*
 * Pairs the ErrorInfo given to PluginBaseException with its own message, which getMessage returns
 * instead of anything the superclass would give.
 */
package sdk.core;

import common.ErrorInfo;
import common.PluginBaseException;

/**
 * Failure of an SDK core operation: its ErrorInfo and a message naming the operation.
 */
public class SdkCoreException extends PluginBaseException {

    private final String message;

    public SdkCoreException(ErrorInfo error, String message) {
        super(error);
        this.message = message;
    }

    public SdkCoreException(ErrorInfo error, String message, Throwable cause) {
        super(error, cause);
        this.message = message;
    }

    /**
     * Returns the constructor's message as given, null included.
     */
    @Override
    public String getMessage() {
        return message;
    }
}
