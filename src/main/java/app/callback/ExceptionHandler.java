/*
 * Single-method callback that receives an ErrorInfo when an operation fails.
 */
package app.callback;

import common.ErrorInfo;

public interface ExceptionHandler {
    void onError(ErrorInfo error);
}
