/*
 * Takes only an ErrorInfo together with its cause; ErrorFactory throws it when the JDK Base64
 * coder fails.
 */
package sdk.core;

import common.ErrorInfo;

/**
 * Thrown when a value cannot be encoded to or decoded from Base64.
 */
public class EncodingException extends BaseException {

    public EncodingException(ErrorInfo error, Throwable cause) {
        super(error, cause);
    }
}
