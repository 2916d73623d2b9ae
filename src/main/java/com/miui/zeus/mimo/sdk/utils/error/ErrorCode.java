/*
 * Fixed table of error numbers and messages; each constant's name matches its code, and AdError
 * copies both public fields.
 */
package com.miui.zeus.mimo.sdk.utils.error;

public enum ErrorCode {
    ERROR_2000(2000, "ad request failed"),
    ERROR_2001(2001, "no ad"),
    ERROR_3000(3000, "resource download failed"),
    ERROR_3001(3001, "render failed"),
    ERROR_3008(3008, "template is empty");

    public final int code;
    public final String message;

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
