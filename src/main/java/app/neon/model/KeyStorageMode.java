/*
 * Two key storage modes, each with a fixed integer code, 0 and 1.
 */
package app.neon.model;

public enum KeyStorageMode {
    PLAIN(0),
    ENCRYPTED_MACED_FILE_KEYS(1);
    private int code;

    KeyStorageMode(int code) {
        this.code = code;
    }
}
