/*
 * Final reader-side exception built from an ErrorInfo, optionally with a cause, both passed
 * straight to PluginBaseException.
 */
package reader;

import common.ErrorInfo;
import common.PluginBaseException;

public final class ReaderException extends PluginBaseException {
    public ReaderException(ErrorInfo errorInfo) {
        super(errorInfo);
    }

    public ReaderException(ErrorInfo errorInfo, Throwable cause) {
        super(errorInfo, cause);
    }
}
