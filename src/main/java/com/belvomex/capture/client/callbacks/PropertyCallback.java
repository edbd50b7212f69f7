package com.belvomex.capture.client.callbacks;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Property;

public interface PropertyCallback {

    /**
     * @param captureError null on success
     * @param property the property the service answered with, null on an error
     */
    void onComplete(CaptureError captureError, Property property);
}
