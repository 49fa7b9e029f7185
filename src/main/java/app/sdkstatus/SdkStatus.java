/*
 * Pairs a ResultCode with a ResultInfo to answer the ResultStatus queries; success depends only on
 * the code being ResultCode.OK, whatever the details hold.
 */
package app.sdkstatus;

import app.neon.model.ResultCode;
import app.neon.model.ResultInfo;
import app.neon.model.ResultStatus;

public final class SdkStatus implements ResultStatus {

    private ResultCode error;
    private ResultInfo status;


    public SdkStatus(ResultCode result_code, ResultInfo result_info){
        this.error = result_code;
        this.status = result_info;
    }

    @Override
    public ResultInfo getDetails() {
        return status;
    }

    @Override
    public boolean isSuccess() {
        return error == ResultCode.OK;
    }

    @Override
    public ResultCode getResultCode() {
        return error;
    }

    @Override
    public String toString() {
        // Both parts go through string concatenation, so a null code or null details print as
        // "null".
        return "LEGIC Mobile SDK status, status: " + error + " " + status;
    }


}
