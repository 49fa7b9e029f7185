/*
 * Carries an ErrorInfo, with or without a cause, so StatusMapper.fromThrowable maps it by its own
 * error type.
 */
package backend.api;

import common.ErrorInfo;
import common.PluginBaseException;

public class BackendException extends PluginBaseException {
    public BackendException(ErrorInfo errorInfo) { super(errorInfo); }

    public BackendException(ErrorInfo errorInfo, Throwable e) { super(errorInfo, e); }
}
