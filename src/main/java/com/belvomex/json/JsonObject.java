package com.belvomex.json;

import org.json.JSONObject;

/**
 * A JSON object that can be rendered as the params of an RPC request.
 */
public interface JsonObject {

    JSONObject toJSONObject();
}
