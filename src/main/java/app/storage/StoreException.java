/*
 * Wraps an ErrorInfo so storage failures can be thrown and read back via getError.
 */
package app.storage;

import common.ErrorInfo;
import sdk.core.BaseException;

public class StoreException extends BaseException {

    public StoreException(ErrorInfo error) {
        super(error);
    }

    @Override
    public ErrorInfo getError() {
        return super.getError();
    }
}
