/*
 * Plain values with no fields, compared by identity.
 */
package state;

/**
 * State of one GATT service of the phone's server, the BLE counterpart of hce.HceServiceState:
 * created (Init), handed to the GATT server (Added), confirmed by the server and usable by a reader
 * (Enabled), removed (Disabled).
 */
public enum ServiceState {
    Init,
    Added,
    Enabled,
    Disabled
}
