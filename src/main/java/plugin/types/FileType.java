/*
 * Passed with each send event that DatabaseHandle receives from a transport.
 */
package plugin.types;

/**
 * Form in which a file's data reaches the SDK core.
 */
public enum FileType {
    UNKNOWN,
    PLAIN,
    ENCRYPTED_MACED_FILE_KEYS
}
