/*
 * An immutable JSON-RPC request with method, id and params; only the Builder can create one.
 */
package com.belvomex.capture.jrpc;

import com.belvomex.json.JsonObject;

/**
 * A JSON-RPC request; use the Builder to create one.
 */
public class RpcRequest {

    private final String mMethod;
    private final int mId;
    private final JsonObject mParams;

    private RpcRequest(String method, int id, JsonObject params) {
        mMethod = method;
        mId = id;
        mParams = params;
    }

    public String getMethod() {
        return mMethod;
    }

    public int getId() {
        return mId;
    }

    public JsonObject getParams() {
        return mParams;
    }

    /**
     * Receives the response to a request.
     */
    public interface Callback {
        void onResponse(RpcResponse response);
    }

    public static class Builder {

        private String mMethod;
        /**
         * The id stays 0 unless setId is called; CaptureClient always sets one starting from 1.
         */
        private int mId;
        private JsonObject mParams;

        public Builder setMethod(String method) {
            mMethod = method;
            return this;
        }

        public Builder setId(int id) {
            mId = id;
            return this;
        }

        /**
         * A null value is allowed, and BasicRpcFormatter then leaves params out.
         */
        public Builder setParams(JsonObject params) {
            mParams = params;
            return this;
        }

        /**
         * Each build returns a new request with the values set so far, so one builder can produce
         * several requests.
         */
        public RpcRequest build() {
            return new RpcRequest(mMethod, mId, mParams);
        }
    }
}
