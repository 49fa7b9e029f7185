/*
 * Two library sources, BLE and HCE, with codes 0 and 1 turned into labels by toString; neither
 * constant reaches the trailing fallback.
 */
package gatt.status;

public enum LibSource {
    LibSourceBle(0),
    LibSourceHce(1);
    
    private final int value;

    LibSource(int value) {
        this.value = value;
    }

    public String toString() {
        int source = this.value;
        if (source == 0) {
            return "Lib Source Ble";
        }
        if (source == 1) {
            return "Lib Source Hce";
        }
        return "Unknown Source" + this.value;
    }
}
