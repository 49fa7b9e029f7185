/*
 * Tells which kind of id a numeric value is: project (0) or mobile app (1).
 */
package app.neon.model;

public enum LcIdType {
    LC_PROJECT_ID(0),
    LC_MOBILE_APP_ID(1);
    private int code;

    LcIdType(int code) {
        this.code = code;
    }

}
