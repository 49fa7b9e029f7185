/*
 * Response holding a success code and a sync code, each read as true only when it equals 1.
 */
package com.obvavex.roomkeychain.models;

public class CanSync {

    public String operation;
    public String verbose;

    public int success;
    public int cansync;

    public boolean isSuccess() {
        return success == 1;
    }

    public boolean canSynchronize() {
        return cansync == 1;
    }
}
