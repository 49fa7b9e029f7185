/*
 * Push service values carried in the DeviceInfo push kind field.
 */
package app.files.model;

/**
 * Push service of the device (app.model.PushProvider is the backend's twin).
 */
public enum PushKind {
    UNKNOWN,
    FCM
}
