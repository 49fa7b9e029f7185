/*
 * Response reduced to a success code; isSuccess holds only when it is 1.
 */
package com.obvavex.roomkeychain.models;

public class LogResponse {

    public int success;

    public boolean isSuccess() {
        return success == 1;
    }
}
