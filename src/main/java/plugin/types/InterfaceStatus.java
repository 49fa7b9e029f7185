/*
 * DatabaseHandle.setInterfaceStatus takes one; MobileSdkTest sees it reach listeners as
 * onRfInterfaceStateChanged.
 */
package plugin.types;

/**
 * State of an RF interface as the SDK core sees it (app.nfc.InterfaceState is the plugin-side twin).
 */
public enum InterfaceStatus {
    UNKNOWN,
    HW_ENABLED,
    NOT_HW_ENABLED,
    ACTIVATED,
    DEACTIVATED,
    NOT_SUPPORTED,
    OTHER
}
