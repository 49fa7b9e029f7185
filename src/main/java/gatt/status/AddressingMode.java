/*
 * Two addressing modes with int codes 0 and 1 that toString maps to labels; every constant matches
 * a branch, so the final fallback never runs for them.
 */
package gatt.status;

public enum AddressingMode {
    ProjectIdMode(0),
    MobileAppIdMode(1);
    
    private final int value;

    AddressingMode(int value) {
        this.value = value;
    }

    public String toString() {
        int mode = this.value;
        if (mode == 0) {
            return "Addressing mode Project Id";
        }
        if (mode == 1) {
            return "Addressing Mode Mobile App Id";
        }
        return "Unknown Addressing Mode " + this.value;
    }
}
