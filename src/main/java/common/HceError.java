/*
 * Failure kinds that an HCE service passes to its listener.
 */
package common;

/**
 * Failure an HCE service reports to its listener.
 */
public enum HceError {
    GeneralError,
    NotSupported,
    NotActivated
}
