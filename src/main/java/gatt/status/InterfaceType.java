/*
 * Four interface kinds with int codes that toString maps to readable labels.
 */
package gatt.status;

public enum InterfaceType {
    BLE_Peripheral(0),
    BLE_Central(1),
    NFC_HCE(2),
    /**
     * Its code 1000 breaks the run 0, 1, 2, so code and ordinal() differ for this constant: 1000
     * against 3.
     */
    BLE_Unknown(1000);
    
    private final int value;

    InterfaceType(int value) {
        this.value = value;
    }

    public String toString() {
        int type = this.value;
        if (type == 0) {
            return "BLE peripheral interface";
        }
        if (type == 1) {
            return "BLE central interface";
        }
        if (type == 2) {
            return "NFC-HCE interface";
        }
        if (type == 1000) {
            return "Unknown BLE interface";
        }
        // Reached by no declared constant, since each code has its own branch above.
        return "Unknown Interface " + this.value;
    }
}
