package app.common;

import app.files.model.OsType;
import app.files.model.PushKind;

import common.RfInterfaces;
import common.SecurityCategory;

/**
 * The device information the SDK reports to the backend. A null field is one that is not set.
 * The hardware version holds the push token.
 */
public class DeviceInfo {

    private final String firmwareVersion;
    private final String name;
    private final String deviceSerial;
    private final String deviceName;
    private final PushKind registrationStatus;
    private final String hardwareVersion;
    private final RfInterfaces supportedInterfaces;
    private final OsType osType;
    private final SecurityCategory securityCategory;

    public DeviceInfo(String firmwareVersion, String name, String deviceSerial, String deviceName,
                      PushKind registrationStatus, String hardwareVersion, RfInterfaces supportedInterfaces,
                      OsType osType, SecurityCategory securityCategory) {
        this.firmwareVersion = firmwareVersion;
        this.name = name;
        this.deviceSerial = deviceSerial;
        this.deviceName = deviceName;
        this.registrationStatus = registrationStatus;
        this.hardwareVersion = hardwareVersion;
        this.supportedInterfaces = supportedInterfaces;
        this.osType = osType;
        this.securityCategory = securityCategory;
    }

    /**
     * Each field of pending that is set wins over the one of current.
     */
    public static DeviceInfo merge(DeviceInfo current, DeviceInfo pending) {
        return new DeviceInfo(
                pick(pending.firmwareVersion, current.firmwareVersion),
                pick(pending.name, current.name),
                pick(pending.deviceSerial, current.deviceSerial),
                pick(pending.deviceName, current.deviceName),
                pick(pending.registrationStatus, current.registrationStatus),
                pick(pending.hardwareVersion, current.hardwareVersion),
                pick(pending.supportedInterfaces, current.supportedInterfaces),
                pick(pending.osType, current.osType),
                pick(pending.securityCategory, current.securityCategory));
    }

    private static <T> T pick(T preferred, T fallback) {
        return preferred != null ? preferred : fallback;
    }

    /**
     * True when at least one field is set.
     */
    public boolean isValid() {
        return firmwareVersion != null || name != null || deviceSerial != null || deviceName != null
                || registrationStatus != null || hardwareVersion != null || supportedInterfaces != null
                || osType != null || securityCategory != null;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getName() {
        return name;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public PushKind getRegistrationStatus() {
        return registrationStatus;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public RfInterfaces getSupportedInterfaces() {
        return supportedInterfaces;
    }

    public OsType getOsType() {
        return osType;
    }

    public SecurityCategory getSecurityCategory() {
        return securityCategory;
    }
}
