package app.callback;

import common.ErrorInfo;
import common.ParseException;

/**
 * Only start and onRegistered may throw ParseException, so callers of those two must handle it. The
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
     * Called with the result of an unregistration
     */
    void onUnregistered(ErrorInfo e);
    
    /**
     * Called once the registration is confirmed, with the device id
     */
    void onRegistered(ErrorInfo result, String deviceId) throws ParseException;

    /**
     * Called once a registration is initiated, with the mobile app instance id
     */
    void onRegistrationInitiated(ErrorInfo result, String instanceId);
    
    /**
     * Called if initiating a registration failed
     */
    void onInitiateRegistrationFailed(ErrorInfo e, boolean isConnected);

}
