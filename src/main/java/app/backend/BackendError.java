/*
 * Backend failure exception; passes its ErrorInfo straight to PluginBaseException.
 */
package app.backend;

import common.ErrorInfo;
import common.PluginBaseException;

public class BackendError extends PluginBaseException {

    public BackendError(ErrorInfo errorInfo) {
        super(errorInfo);
    }
}
