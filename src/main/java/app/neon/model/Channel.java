/*
 * Delivery channels, each keeping a label string equal to its constant name.
 */
package app.neon.model;

public enum Channel {
    EMAIL("EMAIL"),
    SMS("SMS"),
    NONE("NONE");
    private String label;

    Channel(String label) {
        this.label = label;
    }

}
