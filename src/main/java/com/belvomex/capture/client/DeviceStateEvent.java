/*
 * A device state change paired with the DeviceClient it concerns.
 */
package com.belvomex.capture.client;

/**
 * A device changed state: 0 gone, 2 available, 4 open, 8 ready.
 */
public class DeviceStateEvent {

    private final DeviceClient mDevice;
    /**
     * Boxed from an int parameter, so it is never null.
     */
    private final Integer mState;

    DeviceStateEvent(DeviceClient device, int state) {
        mDevice = device;
        mState = state;
    }

    public DeviceClient getDevice() {
        return mDevice;
    }

    public Integer getState() {
        return mState;
    }
}
