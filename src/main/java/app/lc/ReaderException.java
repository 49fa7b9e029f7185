/*
 * Checked exception that carries a ResultCode with its message; the one-argument constructor
 * stores an empty message, so getErrorMessage returns an empty string rather than null.
 */
package app.lc;

import app.nfc.ResultCode;

public class ReaderException extends Exception {
    private ResultCode errorCode;
    private String message;

    public ReaderException(ResultCode errorCode) {
        super("");
        this.errorCode = errorCode;
        this.message = "";
    }

    public String getErrorMessage() {
        return this.message;
    }

    public ResultCode getErrorCode() {
        return this.errorCode;
    }

    public ReaderException(ResultCode errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
        this.message = msg;
    }
}
