/*
 * Power mode of an advertising config: connectable (0) or sleep (1).
 */
package app.neon.model;

public enum PowerMode {
    CONNECTABLE(0),
    SLEEP(1);
    private int code;

    PowerMode(int code) {
        this.code = code;
    }

}
