/*
 * Result codes with numeric values; fromCode maps a number back to its constant.
 */
package app.model;

public enum ResultCode {
    OK(0),
    GENERAL_ERROR(1),
    INVALID_BACKEND_PARAMETERS(10),
    UNKNOWN_OPERATION(20),
    INVALID_RESPONSE(21),
    HTTP_NETWORK_PROBLEM(30),
    HTTP_TIMEOUT(31),
    HTTP_SSL_PROBLEM(32),
    HTTP_SSL_PINNING(33);

    public int getCode() {
        return code;
    }

    /**
     * Set once by the constructor from the constant's argument, such as 31 for HTTP_TIMEOUT.
     */
    private int code;

    ResultCode(int code) {
        this.code = code;
    }

    /**
     * Code 1 and any number without a case, such as 99 or -1, return GENERAL_ERROR, so unknown
     * codes never throw.
     */
    public static ResultCode fromCode(int code) {
        switch(code) {
            case 0:
                return OK;
            case 10:
                return INVALID_BACKEND_PARAMETERS;
            case 20:
                return UNKNOWN_OPERATION;
            case 30:
                return HTTP_NETWORK_PROBLEM;
            case 31:
                return HTTP_TIMEOUT;
            case 32:
                return HTTP_SSL_PROBLEM;
            case 33:
                return HTTP_SSL_PINNING;
            case 21:
                return INVALID_RESPONSE;
            case 1:
            default:
                return GENERAL_ERROR;
        }
    }
}
