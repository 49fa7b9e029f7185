/*
 * States of the HCE stack that are reported to a listener.
 */
package common;

/**
 * State of the HCE stack as an HCE service reports it to its listener.
 */
public enum HceStatus {
    Unknown,
    InitDone,
    Disabled,
    Enabled,
    Busy
}
