package com.belvomex.capture.client;

/**
 * Data decoded by a device.
 */
public class DataEvent {

    private final DecodedData mData;

    DataEvent(DecodedData data) {
        mData = data;
    }

    public DecodedData getData() {
        return mData;
    }
}
