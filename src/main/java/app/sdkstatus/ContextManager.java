package app.sdkstatus;

import app.neon.model.ResultInfo;

/**
 * The detail of a public ResultStatus, as StatusMapper builds it: where the error came from, its
 * code and its message.
 */
class ContextManager implements ResultInfo {

    private final ErrorSource source;
    private final int code;
    private final String message;

    ContextManager(ErrorSource source, int code, String message) {
        this.source = source;
        this.code = code;
        this.message = message;
    }

    /**
     * A backend code passed through from the server maps to GENERAL_ERROR here; getCode keeps it.
     */
    @Override
    public ErrorCode getErrorCode() {
        return ErrorCode.fromCode(code);
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public ErrorSource getSource() {
        return source;
    }

    @Override
    public String toString() {
        return "source: " + source + ", code: " + code + ", message: " + message;
    }
}
