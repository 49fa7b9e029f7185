/*
 * Push service types; FCM, with code 2, is the only one declared.
 */
package app.neon.model;

public enum PushType {
    FCM(2);

    private int code;

    PushType(int code) {
        this.code = code;
    }

}
