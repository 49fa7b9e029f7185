/*
 * Carries the core's ErrorInfo for device information failures. DeviceInfoManager wraps every
 * SdkCoreException into it and keeps the original exception as the cause.
 */
package app.deviceinfo;

import common.ErrorInfo;

import sdk.core.BaseException;

/**
 * Failure to read, compare or send the device information.
 */
public class DeviceInfoException extends BaseException {

    public DeviceInfoException(ErrorInfo error) {
        super(error);
    }

    public DeviceInfoException(ErrorInfo error, Throwable cause) {
        super(error, cause);
    }
}
