package app.backend;

import app.common.ErrorInfo;
import app.common.PluginBaseException;

/**
 * Backend failures carry the same ErrorInfo used by the rest of the plugin.
 */
public class BackendError extends PluginBaseException {

    public BackendError(ErrorInfo errorInfo) {
        super(errorInfo);
    }
}
