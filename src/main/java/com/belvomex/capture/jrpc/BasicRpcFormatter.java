/*
 * Renders requests as JSON-RPC 2.0 text and parses response text back into RpcResponse objects.
 */
package com.belvomex.capture.jrpc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON-RPC 2.0 text.
 */
public class BasicRpcFormatter implements RpcFormatter {

    @Override
    public String renderRpcRequest(RpcRequest request) {
        JSONObject json = new JSONObject();
        try {
            json.put("jsonrpc", "2.0");
            json.put("id", request.getId());
            json.put("method", request.getMethod());
            // params is left out when the request has none.
            if (request.getParams() != null) {
                json.put("params", request.getParams().toJSONObject());
            }
        } catch (JSONException e) {
            // Returns null rather than partial text when a value cannot be put.
            return null;
        }
        return json.toString();
    }

    @Override
    public RpcResponse parseRpcResponse(String data) {
        if (data == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(data);
            RpcResponse.Builder builder = new RpcResponse.Builder();
            Object id = json.opt("id");
            // A numeric id becomes an int, so 7.0 gives 7; a string id is kept as it is, and a
            // missing id becomes null.
            builder.setId(id instanceof Number ? ((Number) id).intValue() : id);
            JSONObject error = json.optJSONObject("error");
            // An error object takes precedence over any result; without either, the result is
            // null.
            if (error != null) {
                builder.setError(new RpcError(error.optInt("code"), error.optString("message")));
            } else {
                builder.setResult(json.optJSONObject("result"));
            }
            return builder.build();
        } catch (JSONException e) {
            // Text that is not a JSON object also ends here and gives null.
            return null;
        }
    }
}
