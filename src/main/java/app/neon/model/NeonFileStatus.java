package app.neon.model;

/**
 * Status of a file reported by the backend (a wallet credential).
 */
public interface NeonFileStatus {
}
