/*
 * Four BLE power levels with codes 3 down to 0 and labels from toString.
 */
package gatt.status;

public enum PowerLevel {
    /**
     * Declared from High to UltraLow while codes fall from 3 to 0, so ordinal() runs opposite to
     * the code: High has ordinal 0 and code 3.
     */
    High(3),
    Medium(2),
    Low(1),
    UltraLow(0);
    
    private int value;

    PowerLevel(int value) {
        this.value = value;
    }

    public String toString() {
        int level = this.value;
        if (level == 0) {
            return "BLE lib Power Level Ultra Low";
        }
        if (level == 1) {
            return "BLE lib Power Level Low";
        }
        if (level == 2) {
            return "BLE Lib Power Level Medium";
        }
        if (level == 3) {
            return "BLE Lib Power Level High";
        }
        return "Unknown BLE Lib Power Level" + this.value;
    }
}
