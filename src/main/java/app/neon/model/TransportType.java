/*
 * Transports reported with events: BLE peripheral (0), NFC HCE (1) and BLE central (2).
 */
package app.neon.model;

public enum TransportType {
    BLE_PERIPHERAL(0),
    NFC_HCE(1),
    BLE_CENTRAL(2);
    private int code;

    TransportType(int code) {
        this.code = code;
    }

}
