/*
 * Logout response with a verbose text, a success code and a sync code; each check is true only
 * when its code equals 1.
 */
package com.obvavex.roomkeychain.models;

@SuppressWarnings("unused")
public class LogoutResponse {

    public String verbose;

    public int success;
    public int cansync;

    public boolean isSuccess() {
        return success == 1;
    }

    public boolean canSync() {
        return cansync == 1;
    }
}
