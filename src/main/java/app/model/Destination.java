/*
 * Message destination kinds, each paired with the lowercase string that getValue returns for JSON.
 */
package app.model;

public enum Destination {
    UNKNOWN("unknown"),
    LCMOB("lcmob"),
    LCPROJ("lcproj");

    private String value;

    Destination(String key) {
        this.value = key;
    }

    public String getValue() {
        return value;
    }
}
