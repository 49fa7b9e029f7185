/*
 * Holds the BLE library's start-up default; getDefault always returns false.
 */
package config;

/**
 * Start-up configuration of the BLE library.
 */
public class LibraryConfig {

    /**
     * Whether the library starts with its advertiser and scanner inhibited; by default it does not,
     * so both roles can run.
     */
    public static boolean getDefault() {
        return false;
    }
}
