package app.callback;

import common.ErrorInfo;

/**
 * Messages arrive as plain strings, and failures come separately through onError.
 */
public interface MessageHandler {
    
    /**
     * Called with a message
     */
    void onMessage(String message);

    /**
     * Called if an error occurred.
     */
    void onError(ErrorInfo error);
}
