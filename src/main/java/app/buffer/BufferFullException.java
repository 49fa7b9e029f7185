/*
 * Buffer failure exception wrapping an ErrorInfo; getError only delegates to the BaseException
 * implementation.
 */
package app.buffer;

import common.ErrorInfo;

import sdk.core.BaseException;

public class BufferFullException extends BaseException {

    public BufferFullException(ErrorInfo error) {
        super(error);
    }

    @Override
    public ErrorInfo getError() {
        return super.getError();
    }

}
