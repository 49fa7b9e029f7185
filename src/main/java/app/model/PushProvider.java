/*
 * Push service kinds with labels; APPLE's label is "APN", not its name.
 */
package app.model;

public enum PushProvider {
    NONE("NONE"),
    FCM("FCM"),
    APPLE("APN");

    private String label;

    PushProvider(String key) {
        this.label = key;
    }

    public String getLabel() {
        return label;
    }
}
