/*
 * Outcome of a request: a result code, its ResultInfo details and a success flag.
 */
package app.neon.model;

public interface ResultStatus {
    ResultCode getResultCode();
    ResultInfo getDetails();
    boolean isSuccess();
}
