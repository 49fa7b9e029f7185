/*
 * Two default app modes, each holding a fixed integer code, 0 and 1.
 */
package app.neon.model;

public enum AppMode {
    MOBILE_APP_DEFAULT(0),
    LC_PROJECT_DEFAULT(1);
    private int code;

    AppMode(int code) {
        this.code = code;
    }

}
