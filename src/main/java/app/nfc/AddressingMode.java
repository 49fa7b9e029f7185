/*
 * Names the addressing modes with fixed codes 0 to 2; toString turns each code into a readable
 * label, and no constant reaches its default branch.
 */
package app.nfc;

/**
 * Defines the addressing mode
 */
public enum AddressingMode {
    Unknown(0),
    ProjectIdMode(1),
    MobileAppIdMode(2);

    private int code;

    AddressingMode(int code) {
        this.code = code;
    }

    @Override
    public String toString () {
        switch (this.code) {
            case 0:
                return "Unknown";
            case 1:
                return "Addressing Mode Project Id";
            case 2:
                return "Addressing Mode Mobile App Id";
            default:
                return "Unknown Addressing Mode";
        }
    }
}
