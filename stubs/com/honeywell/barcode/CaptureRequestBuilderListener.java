/*
 * Stand-in for the Honeywell decoder SDK, which cannot be had here: the members the C860 screen
 * calls, nothing more. See HSMDecoder.
 */
package com.honeywell.barcode;

import android.hardware.camera2.CaptureRequest;

public interface CaptureRequestBuilderListener {

    void OnCaptureRequestBuilderAvailable(CaptureRequest.Builder captureRequestBuilder);
}
