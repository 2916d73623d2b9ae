/*
 * Copy of one ErrorCode's number and text, handed to failure callbacks; for example, ERROR_2000
 * gives 2000 and "ad request failed".
 */
package com.miui.zeus.mimo.sdk.utils.error;

public class AdError {
    private final int errorCode;
    private final String errorMessage;

    public AdError(ErrorCode error) {
        errorCode = error.code;
        errorMessage = error.message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
