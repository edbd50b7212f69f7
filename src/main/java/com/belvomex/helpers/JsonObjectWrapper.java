/*
 * Adapts an org.json object to the JsonObject interface by holding it and returning that same
 * instance from toJSONObject.
 */
package com.belvomex.helpers;

import com.belvomex.json.JsonObject;

import org.json.JSONObject;

/**
 * Wraps an org.json object as a JsonObject.
 */
public class JsonObjectWrapper implements JsonObject {

    private final JSONObject mJson;

    public JsonObjectWrapper(JSONObject json) {
        mJson = json;
    }

    @Override
    public JSONObject toJSONObject() {
        return mJson;
    }
}
