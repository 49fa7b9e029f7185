/*
 * Operating system values for device information; DeviceInfoManager always reports ANDROID.
 */
package app.files.model;

/**
 * Operating system of the device (app.model.Platform is the backend's twin).
 */
public enum OsType {
    UNKNOWN,
    ANDROID,
    IOS
}
