/*
 * Exposes one eagerly created, shared C860 engine, registered with the base CaptureEngine under
 * its GUID, type constant and display name; the private constructor allows no other instance.
 */
package com.belvomex.capture.socketcam.engine;

import com.belvomex.capture.engine.CaptureEngine;

/**
 * The SocketCam C860: the camera decoded by the Honeywell decoder.
 */
public class CaptureEngineC860 extends CaptureEngine {

    public static final String GUID = "SocketCam-C860";
    public static final int TYPE = 0x00050002;

    private static final CaptureEngineC860 INSTANCE = new CaptureEngineC860();

    private CaptureEngineC860() {
        super(GUID, TYPE, "SocketCam C860");
    }

    public static CaptureEngineC860 getInstance() {
        return INSTANCE;
    }
}
