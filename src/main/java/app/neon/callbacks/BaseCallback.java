package app.neon.callbacks;

/**
 * Common type of the SDK's listener interfaces.
 */
public interface BaseCallback {
}
