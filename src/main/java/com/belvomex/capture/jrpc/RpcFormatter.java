package com.belvomex.capture.jrpc;

/**
 * Turns requests into text and text into responses.
 */
public interface RpcFormatter {

    String renderRpcRequest(RpcRequest request);

    /**
     * @return the response, or null when the text is not a JSON-RPC response
     */
    RpcResponse parseRpcResponse(String data);
}
