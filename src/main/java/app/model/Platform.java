/*
 * Client platform kinds, each with a display label such as "Android".
 */
package app.model;

public enum Platform {
    NONE("NONE"),
    ANDROID("Android"),
    IOS("iOS");

    private String label;

    Platform(String key) {
        this.label = key;
    }

    public String getLabel() {
        return label;
    }
}
