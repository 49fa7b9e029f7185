/*
 * Security categories with codes starting at 1, running from NONE through software, OS and
 * hardware protection; toString maps each code to a label.
 */
package app.nfc;

public enum SecurityCategory {
    NONE(1),
    NO_PROTECTION(2),
    SW_PROTECTION(3),
    OS_PROTECTION(4),
    HW_PROTECTION(5);

    private int code;

    SecurityCategory(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        // No constant has code 0 or a code above 5, so none of them reaches the default branch.
        switch (this.code) {
            case 1:
                return "Plugin Security Category None";
            case 2:
                return "Plugin Security Category No Protection";
            case 3:
                return "Plugin Security Category SW Protection";
            case 4:
                return "Plugin Security Category OS Protection";
            case 5:
                return "Plugin Security Category HW Protection";
            default:
                return "Unknown Plugin Security Category";
        }
    }
}
