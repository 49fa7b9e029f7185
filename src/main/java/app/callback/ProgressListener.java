package app.callback;

import common.ErrorInfo;
import common.ParseException;

/**
 * Only start and onRetry may throw ParseException, so callers of those two must handle it. The
 * other callbacks declare no checked exception.
 */
public interface ProgressListener {

    void start() throws ParseException;

    /**
     * Called if something went wrong
     */
    void onError(ErrorInfo error);
    
    /**
     * Called if the busy state changed
     */
    void setBusy(boolean isBusy);

    /**
     * Called if the operation was canceled
     */
    void onCancel(ErrorInfo e);
    
    /**
     * Called on retryable errors
     */
    void onRetry(ErrorInfo e, String message) throws ParseException;

    /**
     * Called if the operation has warnings
     */
    void onWarning(ErrorInfo warning, String message);
    
    /**
     * Called if the state changed
     */
    void onChanged(ErrorInfo e, boolean isConnected);

}
