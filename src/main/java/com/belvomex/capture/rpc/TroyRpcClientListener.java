package com.belvomex.capture.rpc;

import com.belvomex.capture.jrpc.RpcError;

import org.json.JSONObject;

/**
 * Hears what happens to a reverse client and the requests the service forwards to it.
 */
public interface TroyRpcClientListener {

    void onConnected(int handle);

    void onConnectionFailure(RpcError error);

    void onDisconnected();

    void onError(RpcError error);

    /**
     * @param params {handle: device handle, property}
     */
    void onSetPropertyRequest(JSONObject params);

    /**
     * @param params {handle: device handle, property}
     */
    void onGetPropertyRequest(JSONObject params);
}
