/*
 * Carries a core ErrorInfo. InterfaceManager raises it for unsupported or unregistered interface
 * kinds, and wraps every SdkCoreException with the original kept as the cause.
 */
package app.interfaces;

import common.ErrorInfo;

import sdk.core.BaseException;

/**
 * Failure of an RF interface operation of the InterfaceManager.
 */
public class InterfaceException extends BaseException {

    public InterfaceException(ErrorInfo error) {
        super(error);
    }

    public InterfaceException(ErrorInfo error, Throwable cause) {
        super(error, cause);
    }
}
