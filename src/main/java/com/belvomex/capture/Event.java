package com.belvomex.capture;

import org.json.JSONObject;

/**
 * An event of a device, as it travels to the Companion service and its clients.
 */
public class Event {

    /** value: the device state (0 gone, 2 available, 4 open, 8 ready) */
    public static final int ID_DEVICE_STATE = 1;
    /** value: {data: [byte values], id: symbology id, name: symbology name} */
    public static final int ID_DECODED_DATA = 2;
    /** value: none; the user closed the scanner without a read */
    public static final int ID_SCAN_CANCELED = 3;

    public static final int TYPE_NONE = 0;
    public static final int TYPE_DECODED_DATA = 2;

    private final int mId;
    private final int mType;
    private final Object mValue;

    public Event(int id, int type, Object value) {
        mId = id;
        mType = type;
        mValue = value;
    }

    public JSONObject toJsonObject() {
        return Property.toJsonObject(mId, mType, mValue);
    }
}
