/*
 * Holds the primary and secondary result codes shared by the response types; both start at -1,
 * which remains when a parse does not find "rc" or "rc2".
 */
package com.zaldarel.common.command;

public class BaseResponse {
    protected int resultCode = -1;
    protected int secondaryResultCode = -1;

    public int getResultCode() {
        return resultCode;
    }

    public int getSecondaryResultCode() {
        return secondaryResultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setSecondaryResultCode(int secondaryResultCode) {
        this.secondaryResultCode = secondaryResultCode;
    }
}
