package com.belvomex.capture.troy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The error a reverse client answers a property request with.
 */
public class PropertyError {

    public static final int NOT_SUPPORTED = -15;

    private final int mCode;
    private final String mMessage;

    public PropertyError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", mCode);
            json.put("message", mMessage);
        } catch (JSONException e) {
            // an int and a string: nothing to report
        }
        return json;
    }
}
