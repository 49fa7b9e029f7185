/*
 * Names the RF interface in every interface call and event of DatabaseHandle.
 */
package plugin.types;

/**
 * RF interface of the SDK core (app.nfc.InterfaceSource is the plugin-side twin).
 */
public enum InterfaceKind {
    UNKNOWN,
    BLE_PERIPHERAL,
    BLE_CENTRAL,
    HCE
}
