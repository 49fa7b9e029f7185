/*
 * Describes an operation's outcome as an error code, a raw int code and the layer that raised the
 * error. The nested ErrorCode carries each code's number and turns numbers back into constants.
 * ErrorSource names the layer, which can be the SDK, HTTP or the backend, with OK as code 0.
 */
package app.neon.model;

public interface ResultInfo {
    ErrorCode getErrorCode();
    int getCode();
    ErrorSource getSource();

    /**
     * Numbers are grouped by tens: 0 to 5 general, 10s file, 20s RF interface, 30s backend, 40
     * registration, 50s message queues, 60 password queue, 70 storage, 80s connection and 90
     * reader reports.
     */
    enum ErrorCode {
        OK(0),
        GENERAL_ERROR(1),
        WRONG_PARAMETER(2),
        NOT_STARTED(5),
        NEON_FILE_NOT_FOUND(10),
        NEON_FILE_IN_WRONG_STATE(11),
        RF_INTERFACE_NOT_REGISTERED(20),
        RF_INTERFACE_NOT_ACTIVE(21),
        RF_INTERFACE_OVERLOAD(22),
        RF_INTERFACE_NOT_HW_ENABLED(23),
        BACKEND_CONFIGURATION_ERROR(30),
        BACKEND_COMMUNICATION_ERROR(31),
        SDK_NOT_REGISTERED(40),
        LC_MESSAGE_QUEUE_FULL(50),
        LC_MESSAGE_QUEUE_FOR_BACKEND_FULL(51),
        PASSWORD_QUEUE_FULL(60),
        DEVICE_STORAGE_FULL(70),
        CONNECTION_FAILED_TIMEOUT(80),
        CONNECTION_FAILED_ABORTED_BY_APP(81),
        READER_FOUND_REPORT_INVALID(90);
        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        /**
         * Maps a raw number to its constant with an explicit switch rather than a search of
         * values(), so every new constant also needs a case here; for example 22 yields
         * RF_INTERFACE_OVERLOAD.
         */
        public static ErrorCode fromCode(int code) {
            switch (code) {
                case 0:
                    return OK;
                case 1:
                    return GENERAL_ERROR;
                case 2:
                    return WRONG_PARAMETER;
                case 40:
                    return SDK_NOT_REGISTERED;
                case 70:
                    return DEVICE_STORAGE_FULL;
                case 90:
                    return READER_FOUND_REPORT_INVALID;
                case 51:
                    return LC_MESSAGE_QUEUE_FOR_BACKEND_FULL;
                case 5:
                    return NOT_STARTED;
                case 60:
                    return PASSWORD_QUEUE_FULL;
                case 81:
                    return CONNECTION_FAILED_ABORTED_BY_APP;
                case 80:
                    return CONNECTION_FAILED_TIMEOUT;
                case 50:
                    return LC_MESSAGE_QUEUE_FULL;
                case 31:
                    return BACKEND_COMMUNICATION_ERROR;
                case 30:
                    return BACKEND_CONFIGURATION_ERROR;
                case 10:
                    return NEON_FILE_NOT_FOUND;
                case 23:
                    return RF_INTERFACE_NOT_HW_ENABLED;
                case 22:
                    return RF_INTERFACE_OVERLOAD;
                case 21:
                    return RF_INTERFACE_NOT_ACTIVE;
                case 20:
                    return RF_INTERFACE_NOT_REGISTERED;
                case 11:
                    return NEON_FILE_IN_WRONG_STATE;
            }

            // Any number without a case, such as 3 or 99, falls back to GENERAL_ERROR instead of
            // throwing or returning null, so a caller cannot tell it apart from a real code 1.
            return GENERAL_ERROR;
        }

        public int getCode() {
            return this.code;
        }
    }

    enum ErrorSource {
        OK(0),
        SDK_ERROR(1),
        HTTP_ERROR(2),
        BACKEND_ERROR(3);
        private int code;

        ErrorSource(int code) {
            this.code = code;
        }

    }
}
