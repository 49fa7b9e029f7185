/*
 * Message source kinds, each with the lowercase string that getValue returns.
 */
package app.model;

public enum Source {
    UNKNOWN("unknown"),
    MOB("mob"),
    HOST("host");

    private String value;

    Source(String key) { this.value = key; }

    public String getValue() {
        return value;
    }
}
