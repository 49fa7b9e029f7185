/*
 * Lists the plugin interface sources with codes 0 to 4 and gives each a readable label through
 * toString.
 */
package app.nfc;

public enum InterfaceSource {
    UNKNOWN(0),
    BLE_PERIPHERAL(1),
    BLE_CENTRAL(2),
    HCE(3),
    LC(4);

    private int code;

    InterfaceSource(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        switch (this.code) {
            case 1:
                return "Plugin Interface Source BLE Peripheral";
            case 2:
                return "Plugin Interface Source BLE Central";
            case 3:
                return "Plugin Interface Source Hce";
            case 4:
                return "Plugin Interface Source LC";
            // UNKNOWN (code 0) has no case of its own, so it falls through to here and prints this
            // generic label.
            default:
                return "Unknown Plugin Interface Source";
        }
    }
}
