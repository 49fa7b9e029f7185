/*
 * Values span setup outcomes, the active modes Advertising and Scanning, Idle, and GeneralError.
 */
package state;

/**
 * State of one BLE role (peripheral or central) as the BLE library reports it to BleController.
 */
public enum LibraryStatus {
    Unknown,
    InitDone,
    NotActivated,
    NotSupported,
    NotAuthorized,
    Idle,
    Advertising,
    Scanning,
    GeneralError
}
