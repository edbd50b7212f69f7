/*
 * Holds an immutable JSON-RPC 2.0 response, made through the nested Builder, and renders it as
 * text with toJsonString. The Builder accepts any mix of id, result and error without checking
 * them. When an error is present it is written in place of the result, so a response given both
 * shows only the error.
 */
package com.belvomex.capture.jrpc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON-RPC response: a result or an error, with the id of its request.
 */
public class RpcResponse {

    private final Object mId;
    private final JSONObject mResult;
    private final RpcError mError;

    private RpcResponse(Object id, JSONObject result, RpcError error) {
        mId = id;
        mResult = result;
        mError = error;
    }

    public Object getId() {
        return mId;
    }

    public JSONObject getResult() {
        return mResult;
    }

    public RpcError getError() {
        return mError;
    }

    /**
     * A null id is written as JSON null rather than left out, and the error becomes an object
     * holding just its code and message. A JSONException here makes the method return "{}" instead
     * of throwing.
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("jsonrpc", "2.0");
            json.put("id", mId == null ? JSONObject.NULL : mId);
            if (mError != null) {
                json.put("error", new JSONObject().put("code", mError.getCode()).put("message", mError.getMessage()));
            } else {
                json.put("result", mResult);
            }
        } catch (JSONException e) {
            return "{}";
        }
        return json.toString();
    }

    public static class Builder {

        private Object mId;
        private JSONObject mResult;
        private RpcError mError;

        public Builder setId(Object id) {
            mId = id;
            return this;
        }

        public Builder setResult(JSONObject result) {
            mResult = result;
            return this;
        }

        public Builder setError(RpcError error) {
            mError = error;
            return this;
        }

        public RpcResponse build() {
            return new RpcResponse(mId, mResult, mError);
        }
    }
}
