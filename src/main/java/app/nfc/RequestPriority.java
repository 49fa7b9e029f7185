/*
 * Four priority levels whose codes run from 0 for HIGH up to 3 for ULTRALOW.
 */
package app.nfc;

/**
 * Describes the RequestPriority values
 */
public enum RequestPriority {
    HIGH(0),
    MEDIUM(1),
    LOW(2),
    ULTRALOW(3);

    private int code;

    RequestPriority(int code) {
        this.code = code;
    }
}
