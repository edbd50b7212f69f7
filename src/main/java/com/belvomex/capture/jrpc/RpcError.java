/*
 * Holds a code and an optional message; client-side failures reuse it with codes -32700 and
 * -32500.
 */
package com.belvomex.capture.jrpc;

/**
 * The error member of a JSON-RPC response.
 */
public class RpcError {

    private final int mCode;
    private final String mMessage;

    /**
     * The message is left null.
     */
    public RpcError(int code) {
        this(code, null);
    }

    public RpcError(int code, String message) {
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
