/*
 * Carries an ErrorCode together with a detail string, which the response factory places in the
 * "info" field of an error status. The byte-array constructor Codec-encodes the raw data as the
 * detail string. If that encoding fails, the code becomes GENERAL_ERROR and the detail becomes the
 * encoder's error message. describeError maps each code to the fixed description used in
 * responses.
 */
package app.lc;

import app.codec.Codec;

public class ApiException extends Exception
{
    private ErrorCode errorCode;
    private String message;

    public ApiException(ErrorCode errorCode, byte[] rawData)
    {
        // Passes an empty message to Exception, so getMessage stays empty and the text is
        // reachable only through getDetails.
        super("");

        String message;
        try
        {
            message = Codec.encode(rawData);
        }
        catch (Exception exception)
        {
            message = exception.getLocalizedMessage();
            // Reassigns the parameter so that the field assignment below stores GENERAL_ERROR
            // instead of the caller's code whenever encoding fails.
            errorCode = ErrorCode.GENERAL_ERROR;
        }
        this.errorCode = errorCode;
        this.message = message;
    }

    public static String describeError(ErrorCode errorCode)
    {
        // Every constant has a case, so the trailing return is a fallback the compiler needs after
        // the switch.
        switch (errorCode)
        {
            case SUCCESS:
                return "Success";
            case UNKNOWN_OPERATION:
                return "Unknown Operation";
            case WRONG_API_VERSION:
                return "Wrong API version";
            case INVALID_PARAMETER:
                return "Invalid Parameter";
            case FILE_NOT_FOUND:
                return "File not found";
            case FILE_LOCKED_FOR_WRITING:
                return "File locked for writing";
            case FILE_SAVE_ERROR:
                return "Error while saving file data";
            case FILE_WRONG_PRECONDITION:
                return "Wrong Precondition";
            case INVALID_MAIN_OR_SUBFILE_USAGE:
                return "Invalid main- or subfile usage";
            case GENERAL_ERROR:
                return "General Error";
        }

        return "General Error";
    }

    public ApiException(ErrorCode errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getDetails()
    {
        return message;
    }

    public ErrorCode getErrorCode()
    {
        return errorCode;
    }

    public String getErrorDescription()
    {
        return describeError(errorCode);
    }
}
