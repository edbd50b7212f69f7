/*
 * A connection state constant together with the error, if any, that led to it.
 */
package com.belvomex.capture.client;

import com.belvomex.capture.CaptureError;

/**
 * The state of a Capture client's connection to the Companion service.
 */
public class ConnectionState {

    /**
     * DISCONNECTED is both the starting and the final state; CONNECTING and DISCONNECTING are
     * reported before the request they wait for is sent.
     */
    public static final int DISCONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;
    public static final int DISCONNECTING = 3;

    private final int mState;
    private final CaptureError mError;

    ConnectionState(int state, CaptureError error) {
        mState = state;
        mError = error;
    }

    public int intValue() {
        return mState;
    }

    public boolean hasError() {
        return mError != null;
    }

    public CaptureError getError() {
        return mError;
    }
}
