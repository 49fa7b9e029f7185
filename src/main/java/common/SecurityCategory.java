/*
 * Protection levels whose reported string equals each constant's name; getValue returns that
 * string.
 */
package common;

/**
 * Protection level of the SDK's key storage, as reported to the backend
 * (app.nfc.SecurityCategory is the plugin-side twin).
 */
public enum SecurityCategory {
    UNKNOWN("UNKNOWN"),
    NONE("NONE"),
    NO_PROTECTION("NO_PROTECTION"),
    SW_PROTECTION("SW_PROTECTION"),
    OS_PROTECTION("OS_PROTECTION"),
    HW_PROTECTION("HW_PROTECTION");

    /**
     * Kept as a separate field, so the reported text stays fixed even if a constant is renamed.
     */
    private final String value;

    SecurityCategory(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
