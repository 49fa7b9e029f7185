/*
 * Checked exception thrown by ConnectionContext that carries a ResultCode next to its message.
 */
package app.lc;

import app.nfc.ResultCode;

public class ContextException extends Exception
{
    private ResultCode statusCode;

    public ContextException(ResultCode statusCode, String message)
    {
        super(message);
        this.statusCode = statusCode;
    }
}
