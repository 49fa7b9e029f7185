/*
 * Values carry no data, so callers compare them by identity or switch on them.
 */
package state;

/**
 * State of the phone's Bluetooth adapter as the BLE library tracks it (BluetoothController maps the
 * BluetoothAdapter states onto it).
 */
public enum AdapterState {
    Unknown,
    On,
    Off,
    TurningOn,
    TurningOff,
    NotSupported,
    NotAuthorized
}
