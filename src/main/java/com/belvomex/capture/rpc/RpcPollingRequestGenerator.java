package com.belvomex.capture.rpc;

/**
 * Makes the request that a subscribed transport sends on each poll.
 */
public interface RpcPollingRequestGenerator {

    String getPollingRequest();
}
