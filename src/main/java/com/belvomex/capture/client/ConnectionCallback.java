/*
 * Receives each connection state a CaptureClient reports.
 */
package com.belvomex.capture.client;

public interface ConnectionCallback {

    void onConnectionStateChanged(ConnectionState state);
}
