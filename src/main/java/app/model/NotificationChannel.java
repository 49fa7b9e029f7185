/*
 * Notification channel kinds, each holding a string equal to its name.
 */
package app.model;

public enum NotificationChannel {
    EMAIL("EMAIL"),
    SMS("SMS"),
    NONE("NONE");

    private String value;

    NotificationChannel(String key) {
        this.value = key;
    }
}
