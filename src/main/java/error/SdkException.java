/*
 * Checked exception that keeps a ResultStatus and includes its text in the message.
 */
package error;

import app.neon.model.ResultStatus;

public class SdkException extends Exception {
    private ResultStatus error;

    public SdkException(ResultStatus status) {
        super("LEGIC Mobile Sdk Exception: " + status);
        error = status;
    }

}
