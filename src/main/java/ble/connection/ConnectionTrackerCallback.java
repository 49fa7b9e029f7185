package ble.connection;

import device.BleConnection;

import blelib.FailureReason;

/**
 * Outcome callbacks from ConnectionTracker. It calls onFailed only after clearing and cancelling
 * the pending connection, with errorDesc naming the timeout, the app abort, or an unknown error.
 */
public interface ConnectionTrackerCallback
{
    /**
     * Wird aufgerufen, sobald eine Verbindung zum Device erfolgreich aufgebaut
     * worden ist
     *
     * @param connection Verbindungsobjekt zum Device
     */
    void onConnected(BleConnection connection);
    
    /**
     * Wird aufgerufen, sobald die Verbindung zum Device fehlgeschlagen ist
     *
     * @param connection 	Verbindungsobjekt zum Device
     * @param failureReason Fehler, der beim Verbindungsversuch aufgetreten ist
     * @param errorDesc 	Fehlerbeschreibung in textueller Form
     */
    void onFailed(BleConnection connection, FailureReason failureReason, String errorDesc);
    
    /**
     * Wird aufgerufen, sobald die Verbindung zum Device getrennt wurde
     *
     * @param connection Verbindungsobjekt zum Device
     */
    void onDisconnected(BleConnection connection);
}
