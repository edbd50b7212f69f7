package com.belvomex.capture;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A property of a device or client: an id, the type of its value and the value.
 */
public class Property {

    public static final int TYPE_BYTE = 2;

    /**
     * The trigger of a device; its byte value is TRIGGER_ENABLE or TRIGGER_DISABLE.
     */
    public static final int ID_TRIGGER_DEVICE = -2147352569;
    public static final int TRIGGER_ENABLE = 3;
    public static final int TRIGGER_DISABLE = 4;

    private final int mId;
    private final int mType;
    private final Object mValue;

    public Property(int id, int type, Object value) {
        mId = id;
        mType = type;
        mValue = value;
    }

    public static Property fromJsonObject(JSONObject json) {
        return new Property(json.optInt("id"), json.optInt("type"), json.opt("value"));
    }

    public int getId() {
        return mId;
    }

    public JSONObject toJsonObject() {
        return toJsonObject(mId, mType, mValue);
    }

    /**
     * @return {id, type, value}, the form of a property or an event
     */
    static JSONObject toJsonObject(int id, int type, Object value) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("type", type);
            json.put("value", value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            // id and type are ints, the value a number or JSON
        }
        return json;
    }
}
