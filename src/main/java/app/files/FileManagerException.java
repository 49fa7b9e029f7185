/*
 * Built either from a core exception's ErrorInfo, with that exception as the cause, or from an
 * ErrorInfo that FileManager creates itself, such as FILE_NOT_FOUND.
 */
package app.files;

import common.ErrorInfo;
import common.PluginBaseException;

/**
 * A failed FileManager operation, with the ErrorInfo of its cause.
 */
public class FileManagerException extends PluginBaseException {

    public FileManagerException(ErrorInfo error) {
        super(error);
    }

    public FileManagerException(ErrorInfo error, Throwable cause) {
        super(error, cause);
    }
}
