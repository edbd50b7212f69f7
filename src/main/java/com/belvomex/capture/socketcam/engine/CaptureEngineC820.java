/*
 * Exposes one eagerly created, shared C820 engine, registered with the base CaptureEngine under
 * its GUID, type constant and display name; the private constructor allows no other instance.
 */
package com.belvomex.capture.socketcam.engine;

import com.belvomex.capture.engine.CaptureEngine;

/**
 * The SocketCam C820: the camera decoded in the SDK.
 */
public class CaptureEngineC820 extends CaptureEngine {

    public static final String GUID = "SocketCam-C820";
    public static final int TYPE = 0x00050001;

    private static final CaptureEngineC820 INSTANCE = new CaptureEngineC820();

    private CaptureEngineC820() {
        super(GUID, TYPE, "SocketCam C820");
    }

    public static CaptureEngineC820 getInstance() {
        return INSTANCE;
    }
}
