package com.belvomex.capture;

/**
 * An error reported by the Capture client: a code and a message.
 */
public class CaptureError {

    private final int mCode;
    private final String mMessage;

    public CaptureError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
