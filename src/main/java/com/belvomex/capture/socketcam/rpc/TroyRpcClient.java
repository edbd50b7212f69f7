/*
 * Declares a client that connects to the service with an application key. It then gets and sets
 * properties, opens and closes devices, and reads or writes device properties by handle. Each of
 * these calls reports its answer through an RpcRequest.Callback. The device-property overloads
 * also take a PropertyError, so a forwarded request can be answered with an error code and
 * message.
 */
package com.belvomex.capture.socketcam.rpc;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.Property;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.troy.PropertyError;

/**
 * A reverse client: provides devices to the Companion service and answers its requests.
 */
public interface TroyRpcClient {

    void connect(AppKey appKey);

    boolean isConnected();

    void disconnect();

    void getProperty(Property property, RpcRequest.Callback callback);

    void setProperty(Property property, RpcRequest.Callback callback);

    void openDevice(String deviceGUID, RpcRequest.Callback callback);

    void openDevice(String guid, int type, String bundleIdentifier, RpcRequest.Callback callback);

    void closeDevice(int handle, RpcRequest.Callback callback);

    void getDeviceProperty(int handle, Property property, RpcRequest.Callback callback);

    void setDeviceProperty(int handle, Property property, RpcRequest.Callback callback);

    void getDeviceProperty(int handle, Property property, PropertyError error, RpcRequest.Callback callback);

    void setDeviceProperty(int handle, Property property, PropertyError error, RpcRequest.Callback callback);
}
