/*
 * Carries the ErrorInfo of a failed backend client setup, passed unchanged to PluginBaseException.
 */
package app.backend;

import common.ErrorInfo;
import common.PluginBaseException;

/**
 * The backend client could not be configured (bad URL, SDK version or TLS setup).
 */
public class BackendInitException extends PluginBaseException {

    public BackendInitException(ErrorInfo errorInfo) {
        super(errorInfo);
    }
}
