/*
 * Holds an immutable set of device attributes in which a null field means not set, so one instance
 * can be a full reading or only the fields that changed. merge lays a partial instance over a full
 * one field by field, and isValid tells whether a partial instance carries anything.
 */
package app.common;

import app.files.model.OsType;
import app.files.model.PushKind;

import common.RfInterfaces;
import common.SecurityCategory;

/**
 * The device information the SDK reports to the backend. A null field is one that is not set.
 */
public class DeviceInfo {

    /**
     * All fields are final and set once, so an instance never changes after construction.
     */
    private final String sdkVersion;
    private final String osVersion;
    private final String manufacturer;
    private final String model;
    private final PushKind pushKind;
    private final String pushToken;
    private final RfInterfaces supportedInterfaces;
    private final OsType osType;
    private final SecurityCategory securityCategory;

    public DeviceInfo(String sdkVersion, String osVersion, String manufacturer, String model,
                      PushKind pushKind, String pushToken, RfInterfaces supportedInterfaces,
                      OsType osType, SecurityCategory securityCategory) {
        this.sdkVersion = sdkVersion;
        this.osVersion = osVersion;
        this.manufacturer = manufacturer;
        this.model = model;
        this.pushKind = pushKind;
        this.pushToken = pushToken;
        this.supportedInterfaces = supportedInterfaces;
        this.osType = osType;
        this.securityCategory = securityCategory;
    }

    /**
     * Each field of pending that is set wins over the one of current.
     */
    public static DeviceInfo merge(DeviceInfo current, DeviceInfo pending) {
        // Both arguments must be non-null. If every field of pending is null, the result is a copy
        // of current. Example: a pending instance with only the model set gives current's fields
        // with the model replaced.
        return new DeviceInfo(
                pick(pending.sdkVersion, current.sdkVersion),
                pick(pending.osVersion, current.osVersion),
                pick(pending.manufacturer, current.manufacturer),
                pick(pending.model, current.model),
                pick(pending.pushKind, current.pushKind),
                pick(pending.pushToken, current.pushToken),
                pick(pending.supportedInterfaces, current.supportedInterfaces),
                pick(pending.osType, current.osType),
                pick(pending.securityCategory, current.securityCategory));
    }

    /**
     * Null is the only not-set marker, so any non-null value wins, even one equal to the fallback.
     */
    private static <T> T pick(T preferred, T fallback) {
        return preferred != null ? preferred : fallback;
    }

    /**
     * True when at least one field is set.
     */
    public boolean isValid() {
        // A change set built from two matching readings has every field null and gives false, and
        // the flush uses that to skip the send.
        return sdkVersion != null || osVersion != null || manufacturer != null || model != null
                || pushKind != null || pushToken != null || supportedInterfaces != null
                || osType != null || securityCategory != null;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public PushKind getPushKind() {
        return pushKind;
    }

    public String getPushToken() {
        return pushToken;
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
