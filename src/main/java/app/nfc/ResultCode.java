/*
 * Result codes grouped by tens: interface errors in the 10s, connection failures in the 20s, a
 * file error at 30 and queue-full errors at 40 and 50. getCode and fromCode convert between
 * constants and their ints.
 */
package app.nfc;

public enum ResultCode {
    OK(0),
    GENERAL_ERROR(1),
    ACTIVATE_INTERFACE_ERROR(10),
    DEACTIVATE_INTERFACE_ERROR(11),
    INTERFACE_OVERLOAD(12),
    CONNECTION_FAILED_TIMEOUT(20),
    CONNECTION_FAILED_ABORTED_BY_APP(21),
    FILE_NOT_FOUND(30),
    LC_MESSAGE_QUEUE_FULL(40),
    LC_SERVICE0_QUEUE_FULL(50);

    private int code;

    ResultCode(int code) {
        this.code = code;
    }

    /**
     * Round-trips with getCode for every constant, but any unlisted code, such as 2 or 99, comes
     * back as GENERAL_ERROR rather than null, so an unknown value cannot be told apart from a real
     * code 1.
     */
    public static ResultCode fromCode(int code) {
        switch (code) {
            case 0:
                return OK;
            case 1:
                return GENERAL_ERROR;
            case 10:
                return ACTIVATE_INTERFACE_ERROR;
            case 11:
                return DEACTIVATE_INTERFACE_ERROR;
            case 12:
                return INTERFACE_OVERLOAD;
            case 20:
                return CONNECTION_FAILED_TIMEOUT;
            case 21:
                return CONNECTION_FAILED_ABORTED_BY_APP;
            case 30:
                return FILE_NOT_FOUND;
            case 40:
                return LC_MESSAGE_QUEUE_FULL;
            case 50:
                return LC_SERVICE0_QUEUE_FULL;
            default:
                return GENERAL_ERROR;
        }
    }

    public int getCode() {
        return this.code;
    }
}
