/*
 * Carries an ErrorInfo, with or without a cause, up to PluginBaseException; EncodingException
 * extends it, whereas SdkCoreException extends PluginBaseException directly.
 */
package sdk.core;

import common.ErrorInfo;
import common.PluginBaseException;

/**
 * Base of the SDK core's storage, buffer and transport failures.
 */
public class BaseException extends PluginBaseException {

    public BaseException(ErrorInfo error) {
        super(error);
    }

    public BaseException(ErrorInfo error, Throwable cause) {
        super(error, cause);
    }
}
