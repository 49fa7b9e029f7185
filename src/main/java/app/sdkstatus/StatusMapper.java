/*
 * Turns an ErrorInfo into a ResultStatus for the public API. toStatus picks an error source and a
 * numeric reason from the error type, and for core, backend and plugin errors also from the detail
 * code. It then wraps them with the detail message in a ContextManager inside a SdkStatus.
 * fromThrowable first turns any Throwable into an ErrorInfo, reusing the one a PluginBaseException
 * carries, and then delegates to toStatus. The caller's ResultCode passes through unchanged, so
 * success is decided by it and not by the error type.
 */
package app.sdkstatus;

import app.neon.model.ResultCode;
import app.neon.model.ResultInfo;
import app.neon.model.ResultStatus;
import common.ErrorInfo;
import error.ErrorDetails;
import common.PluginBaseException;

public abstract class StatusMapper {

    /**
     * Expects errorInfo and its detail to be non-null, because the detail message is read after
     * the switch in every case, OK included.
     */
    public static ResultStatus toStatus(ResultCode resultCode, ErrorInfo errorInfo) {
        ResultInfo.ErrorSource error_source = ResultInfo.ErrorSource.OK;
        // The outer switch sets the source in every branch, so these starting values matter only
        // as the reason left when an inner switch matches none of its cases.
        int error_reason = ResultInfo.ErrorCode.GENERAL_ERROR.getCode();

        switch(errorInfo.getType()){
            case OK:
                error_source =  ResultInfo.ErrorSource.OK;
                error_reason = ResultInfo.ErrorCode.OK.getCode();
                break;
            // Remote and HTTP errors keep the detail code unchanged as the reason: a detail code
            // of 503 under BACKEND_HTTP_ERROR gives source HTTP_ERROR and reason 503.
            case BACKEND_REMOTE_ERROR:
                error_source =  ResultInfo.ErrorSource.BACKEND_ERROR;
                error_reason = errorInfo.getDetail().getCode();
                break;
            case BACKEND_HTTP_ERROR:
                error_source =  ResultInfo.ErrorSource.HTTP_ERROR;
                error_reason = errorInfo.getDetail().getCode();
                break;
            case CORE_ERROR:
                error_source =  ResultInfo.ErrorSource.SDK_ERROR;

                // The core detail code is converted to a core ErrorCode and then to the matching
                // public ErrorCode; with no default in the switch below, any unlisted core code
                // keeps the GENERAL_ERROR reason set at the top.
                sdk.core.ErrorCode coreError = sdk.core.ErrorCode.fromCode(errorInfo.getDetail().getCode());
                switch (coreError) {

                    // A core OK reaching this branch is still reported as GENERAL_ERROR, together
                    // with the file and storage failures that have no public counterpart.
                    case OK:
                    case GENERAL_ERROR:
                    case FILE_INVALID:
                    case FILE_CONVERSION_ERROR:
                    case INVALID_STORAGE_DATA:
                        error_reason = ResultInfo.ErrorCode.GENERAL_ERROR.getCode();
                        break;
                    case WRONG_PARAMETER:
                        error_reason = ResultInfo.ErrorCode.WRONG_PARAMETER.getCode();
                        break;
                    case WRONG_FILE_STATE:
                        error_reason = ResultInfo.ErrorCode.NEON_FILE_IN_WRONG_STATE.getCode();
                        break;
                    case FILE_NOT_FOUND:
                        error_reason = ResultInfo.ErrorCode.NEON_FILE_NOT_FOUND.getCode();
                        break;
                    case READER_FOUND_REPORT_INVALID:
                        error_reason = ResultInfo.ErrorCode.READER_FOUND_REPORT_INVALID.getCode();
                        break;
                    case SDK_NOT_REGISTERED:
                        error_reason = ResultInfo.ErrorCode.SDK_NOT_REGISTERED.getCode();
                        break;
                    case INTERFACE_NOT_REGISTERED:
                        error_reason = ResultInfo.ErrorCode.RF_INTERFACE_NOT_REGISTERED.getCode();
                        break;
                    case INTERFACE_NOT_ACTIVE:
                        error_reason = ResultInfo.ErrorCode.RF_INTERFACE_NOT_ACTIVE.getCode();
                        break;
                    case INTERFACE_NOT_HW_ENABLED:
                        error_reason = ResultInfo.ErrorCode.RF_INTERFACE_NOT_HW_ENABLED.getCode();
                        break;
                    case NOT_STARTED:
                        error_reason = ResultInfo.ErrorCode.NOT_STARTED.getCode();
                        break;
                    case LC_MESSAGE_TO_BACKEND_QUEUE_FULL:
                        error_reason = ResultInfo.ErrorCode.LC_MESSAGE_QUEUE_FOR_BACKEND_FULL.getCode();
                        break;
                    case DEVICE_STORAGE_FULL:
                        error_reason = ResultInfo.ErrorCode.DEVICE_STORAGE_FULL.getCode();
                        break;
                }
                break;
            case BACKEND_ERROR:
                // Backend client errors are reported with source SDK_ERROR; this switch also lacks
                // a default, so unlisted codes keep GENERAL_ERROR.
                error_source =  ResultInfo.ErrorSource.SDK_ERROR;

                app.model.ResultCode backendError = app.model.ResultCode.fromCode(errorInfo.getDetail().getCode());

                switch (backendError) {

                    case GENERAL_ERROR:
                    case OK:
                    case UNKNOWN_OPERATION:
                        error_reason = ResultInfo.ErrorCode.GENERAL_ERROR.getCode();
                        break;
                    case INVALID_BACKEND_PARAMETERS:
                        error_reason = ResultInfo.ErrorCode.BACKEND_CONFIGURATION_ERROR.getCode();
                        break;
                    // Malformed responses and network, SSL, timeout and pinning failures all share
                    // BACKEND_COMMUNICATION_ERROR, so the reason alone cannot tell them apart.
                    case INVALID_RESPONSE:
                    case HTTP_NETWORK_PROBLEM:
                    case HTTP_SSL_PROBLEM:
                    case HTTP_TIMEOUT:
                    case HTTP_SSL_PINNING:
                        error_reason = ResultInfo.ErrorCode.BACKEND_COMMUNICATION_ERROR.getCode();
                        break;
                }
                break;
            case PLUGIN_ERROR:
                error_source =  ResultInfo.ErrorSource.SDK_ERROR;

                app.nfc.ResultCode pluginError = app.nfc.ResultCode.fromCode(errorInfo.getDetail().getCode());

                // This switch has a default, so every plugin code not listed becomes
                // GENERAL_ERROR.
                switch (pluginError) {
                    case INTERFACE_OVERLOAD:
                        error_reason = ResultInfo.ErrorCode.RF_INTERFACE_OVERLOAD.getCode();
                        break;
                    case CONNECTION_FAILED_TIMEOUT:
                        error_reason = ResultInfo.ErrorCode.CONNECTION_FAILED_TIMEOUT.getCode();
                        break;
                    case CONNECTION_FAILED_ABORTED_BY_APP:
                        error_reason = ResultInfo.ErrorCode.CONNECTION_FAILED_ABORTED_BY_APP.getCode();
                        break;
                    case FILE_NOT_FOUND:
                        error_reason = ResultInfo.ErrorCode.NEON_FILE_NOT_FOUND.getCode();
                        break;
                    case LC_MESSAGE_QUEUE_FULL:
                        error_reason = ResultInfo.ErrorCode.LC_MESSAGE_QUEUE_FULL.getCode();
                        break;
                    case LC_SERVICE0_QUEUE_FULL:
                        error_reason = ResultInfo.ErrorCode.PASSWORD_QUEUE_FULL.getCode();
                        break;
                    default:
                        error_reason = ResultInfo.ErrorCode.GENERAL_ERROR.getCode();
                        break;
                }
                break;

            // Any other type lands here, including the ErrorType.GENERAL_ERROR that fromThrowable
            // builds, and the detail code is ignored.
            default:
                error_source =  ResultInfo.ErrorSource.SDK_ERROR;
                error_reason = ResultInfo.ErrorCode.GENERAL_ERROR.getCode();
                break;

        }

        // The message comes from the detail in every branch, so the original text survives even
        // when the reason is reduced to GENERAL_ERROR.
        ResultInfo contextManager = new ContextManager (error_source, error_reason, errorInfo.getDetail().getMessage());

        return new SdkStatus(resultCode, contextManager);
    }

    /**
     * Trace: an IllegalStateException with message "boom" becomes ErrorDetails(1, "boom") of type
     * GENERAL_ERROR, which toStatus maps through its default branch to SDK_ERROR, GENERAL_ERROR
     * and message "boom"; the 1 is never read.
     */
    public static ResultStatus fromThrowable(ResultCode resultCode, Throwable t){
        ErrorInfo errorInfo;

        // BackendException and other PluginBaseException subclasses already carry an ErrorInfo, so
        // their own type and detail code decide the mapping.
        if(t instanceof PluginBaseException){
            errorInfo = ((PluginBaseException)t).getError();
        } else {
            // A null or empty message is replaced by "GENERAL ERROR", so the resulting detail
            // always has text.
            String errorString =  t.getMessage() != null && t.getMessage().length() > 0 ? t.getMessage() : "GENERAL ERROR";
            ErrorDetails errorIssue = new ErrorDetails(1, errorString);
            errorInfo = new ErrorInfo(ErrorInfo.ErrorType.GENERAL_ERROR, errorIssue);
        }

        return StatusMapper.toStatus(resultCode, errorInfo);
    }
}
