/*
 * Pairs each core failure with a fixed int that ErrorFactory puts into the ErrorDetails of a
 * CORE_ERROR; fromCode maps an int back.
 */
package sdk.core;

/**
 * Detail codes of CORE_ERROR results.
 */
public enum ErrorCode {
    OK(0),
    GENERAL_ERROR(1),
    WRONG_PARAMETER(2),
    NOT_STARTED(3),
    FILE_INVALID(4),
    FILE_CONVERSION_ERROR(5),
    INVALID_STORAGE_DATA(6),
    WRONG_FILE_STATE(7),
    FILE_NOT_FOUND(8),
    READER_FOUND_REPORT_INVALID(9),
    SDK_NOT_REGISTERED(10),
    INTERFACE_NOT_REGISTERED(11),
    INTERFACE_NOT_ACTIVE(12),
    INTERFACE_NOT_HW_ENABLED(13),
    LC_MESSAGE_TO_BACKEND_QUEUE_FULL(14),
    DEVICE_STORAGE_FULL(15);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * An unknown code gives GENERAL_ERROR.
     */
    public static ErrorCode fromCode(int code) {
        // Linear scan over all 16 values: fromCode(12) gives INTERFACE_NOT_ACTIVE, while both
        // fromCode(1) and fromCode(99) give GENERAL_ERROR, so the two cannot be told apart
        // afterwards.
        for (ErrorCode errorCode : values()) {
            if (errorCode.code == code) {
                return errorCode;
            }
        }
        return GENERAL_ERROR;
    }
}
