/*
 * Two key storage modes, each holding a private numeric code of 0 or 1.
 */
package app.nfc;

public enum KeyStorageMode {
    PLAIN(0),
    ENCRYPTED_MACED_FILE_KEYS(1);

    private int code;

    KeyStorageMode(int code) {
        this.code = code;
    }
}
