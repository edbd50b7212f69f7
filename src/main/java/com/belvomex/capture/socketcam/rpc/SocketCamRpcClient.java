/*
 * Runs a JSON-RPC session over an RPC transport in which the app opens a reverse client and then
 * answers the property requests pushed back to it. connect renders a troyopenreverseclient
 * request. handleResponse matches its reply by id, stores the returned handle, subscribes this
 * object to the transport and tells the listener. Pushed data arrives at
 * transportReceivedNotification, which hands the two property-request kinds to the listener, and
 * the answers go out through getDeviceProperty and setDeviceProperty. Every request draws its id
 * from one shared counter, and the stored handle read by isConnected stays nonzero until
 * onTransportClosed clears it.
 */
package com.belvomex.capture.socketcam.rpc;

import android.content.Context;
import android.util.Log;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.Event;
import com.belvomex.capture.Property;
import com.belvomex.capture.jrpc.BasicRpcFormatter;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.jrpc.RpcFormatter;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.jrpc.RpcResponse;
import com.belvomex.capture.rpc.RpcPollingRequestGenerator;
import com.belvomex.capture.rpc.RpcTransport;
import com.belvomex.capture.rpc.TroyRpcClientListener;
import com.belvomex.capture.rpc.http.HttpRpcTransport;
import com.belvomex.capture.socketcam.utilities.Utilities;
import com.belvomex.capture.troy.ExtensionScope;
import com.belvomex.capture.troy.PropertyError;
import com.belvomex.helpers.JsonObjectWrapper;
import com.belvomex.json.JsonObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built only through Builder, since the constructor is private; build supplies a default formatter
 * and transport when none is set.
 */
public class SocketCamRpcClient implements TroyRpcClient, RpcTransport.Listener, RpcPollingRequestGenerator {

    public static final String TAG = SocketCamRpcClient.class.getSimpleName();

    /**
     * Last id handed out by getNextRequestId; every request kind advances it.
     */
    private int mRequestCounter ;
    /**
     * Reverse-client handle taken from the open reply; 0 means no session, which is both the field
     * default and the value onTransportClosed writes back.
     */
    private int mClientHandle ;

    /**
     * The JSON-RPC formatter
     */
    private final RpcFormatter mRpcFormatter ;

    /**
     * The json RPC listener that deal with response and notifications
     */
    private final TroyRpcClientListener mTroyListener ;

    /**
     * The Capture client handle
     */
    private int mCaptureClientHandle ;

    /**
     * The RPC transport that send and receive request/responses
     */
    private final RpcTransport mRpcTransport ;

    /**
     * The registered extension scope used as part of the connection
     */
    private ExtensionScope mExtensionScope ;

    /**
     * Ids of the latest open and close requests
     */
    private int mOpenRequestId ;
    private int mCloseRequestId ;

    /**
     * The application context
     */
    private WeakReference<Context> mContext;

    /**
     * Use the Builder object to create this instance
     */
    private SocketCamRpcClient(RpcFormatter formatter, RpcTransport httpRpcTransport,
                               TroyRpcClientListener jsonRpcTroyListener,
                               int captureClientHandle,
                               ExtensionScope extensionScope,
                               WeakReference<Context> context) {
        mRpcFormatter = formatter;
        mRpcTransport = httpRpcTransport ;
        mTroyListener = jsonRpcTroyListener ;
        mCaptureClientHandle = captureClientHandle;
        mExtensionScope = extensionScope ;
        // Starting at 1 makes the first id from getNextRequestId equal to 3.
        mRequestCounter = 1 ;
        mContext = context;
    }

    /**
     * Handles data the transport pushes outside any request callback. Data that cannot be parsed
     * is dropped without any report, and an error with code 1 is ignored silently.
     */
    @Override
    public void transportReceivedNotification(String data) {
        RpcResponse response = mRpcFormatter.parseRpcResponse(data);
        if (response == null) return ;

        RpcError error = response.getError();
        JSONObject result = response.getResult();
        if (error != null) {
            if(error.getCode() == 1) {
                return;
            }
            // There is no return here, so after onTransportClosed has torn the session down, this
            // error is still logged and passed to onError. The listener therefore sees
            // onDisconnected before onError.
            if(error.getCode() == -11){
                onTransportClosed();
            }
            Log.e(TAG, "SocketCam: ❗️ ERR: " + error.getCode()) ;
            mTroyListener.onError(error);
            return;
        }

        // The pushed request sits inside the result as method and params. Only the two
        // property-request methods are dispatched; other names are logged and dropped. A missing
        // method or params key throws JSONException, which is only logged.
        if (result != null) {
            try {
                String method = result.getString("method") ;
                JSONObject params = result.getJSONObject("params");
                switch (method){
                    case "troysetpropertyrequest":
                        mTroyListener.onSetPropertyRequest(params);
                        break;
                    case "troygetpropertyrequest":
                        mTroyListener.onGetPropertyRequest(params);
                        break;
                    default:
                        Log.d(TAG, "SocketCam: Unknown method");
                }
            } catch (JSONException e) {
                handleJsonError(e);
            }
        }
    }

    /**
     * An incomplete key throws before any id is consumed. The open id is stored before sending so
     * handleResponse can recognise the reply. A transport failure is reported as -32500 through
     * onConnectionFailure.
     */
    @Override
    public void connect(AppKey appKey) {
        Log.d(TAG, "SocketCam: Connect reverse client");
        if (appKey.isIncomplete()) {
            throw new IllegalArgumentException("Missing appkey");
        }
        mOpenRequestId = getNextRequestId() ;
        RpcRequest request = new RpcRequest.Builder()
                .setMethod("troyopenreverseclient")
                .setId(mOpenRequestId)
                .setParams(getConnectionParam(appKey))
                .build();
        String requestString = mRpcFormatter.renderRpcRequest(request);
        mRpcTransport.send(requestString, new RpcTransport.Callback() {
            @Override
            public void onResponse(String result) {
                handleResponse(result);
            }
            @Override
            public void onError() {
                handleConnectionFailure(new RpcError(-32500));
            }
        });
    }

    @Override
    public boolean isConnected() {
        return mClientHandle != 0 ;
    }

    /**
     * Whether the close call succeeds or fails, onTransportClosed runs, so the listener always
     * ends with onDisconnected. With no open session it runs at once and nothing is sent.
     */
    @Override
    public void disconnect() {
        Log.d(TAG, "SocketCam: disconnect");
        if (isConnected()) {
            String closeRequest = null;
            try {
                mCloseRequestId = getNextRequestId();
                JSONObject json = new JSONObject("{\"handle\":" + mClientHandle + "}");
                RpcRequest request = new RpcRequest.Builder()
                        .setMethod("close")
                        .setId(mCloseRequestId)
                        .setParams(new JsonObjectWrapper(json))
                        .build();
                closeRequest = mRpcFormatter.renderRpcRequest(request);
            } catch (JSONException e) {
                handleJsonError(e);
                mCloseRequestId = 0 ;
            }
            mRpcTransport.send(closeRequest, new RpcTransport.Callback() {
                @Override
                public void onResponse(String response) {
                    onTransportClosed();
                }

                @Override
                public void onError() {
                    onTransportClosed();
                }
            });
        } else {
            onTransportClosed();
        }
    }

    /**
     * The request is addressed with the capture client handle given to the Builder, not the
     * reverse-client handle from the open reply that the log prints. The reply reaches the
     * callback through wrap.
     */
    @Override
    public void getProperty(Property property, RpcRequest.Callback callback) {
        Log.d(TAG, "SocketCam: getProperty() : handle = "+mClientHandle+" property = "+property+" callback = "+callback);
        String propertyRequest = createPropertyRequest("getproperty", getNextRequestId(), mCaptureClientHandle, property);
        mRpcTransport.send(propertyRequest, wrap(callback));
    }

    @Override
    public void setProperty(Property property, RpcRequest.Callback callback) {
        Log.d(TAG, "SocketCam: setProperty() : handle = "+mClientHandle+" property = "+property+" callback = "+callback);
        String propertyRequest = createPropertyRequest("setproperty", getNextRequestId(), mCaptureClientHandle, property);
        mRpcTransport.send(propertyRequest, wrap(callback));
    }

    @Override
    public void openDevice(String deviceGUID, RpcRequest.Callback callback) {
    }

    /**
     * Uses the session handle from the open reply, and bundleIdentifier travels in the name field.
     * If filling the params throws, the error is only logged and the request is still sent with
     * the keys set so far.
     */
    @Override
    public void openDevice(String guid, int type, String bundleIdentifier, RpcRequest.Callback callback) {
        Log.d(TAG, "SocketCam: openDevice");
        int requestID = getNextRequestId();
        JSONObject deviceParams = new JSONObject();
        try {
            deviceParams.put("handle",mClientHandle);
            deviceParams.put("guid",guid);
            deviceParams.put("type",type);
            deviceParams.put("name",bundleIdentifier);
        } catch (JSONException e) {
            handleJsonError(e);
        }
        RpcRequest newRequest = new RpcRequest.Builder()
                .setId(requestID)
                .setMethod("troyopendevice")
                .setParams(new JsonObjectWrapper(deviceParams))
                .build();
        String openDeviceRequest = mRpcFormatter.renderRpcRequest(newRequest);
        mRpcTransport.send(openDeviceRequest, wrap(callback) );
    }

    /**
     * Unlike openDevice, this uses the handle passed in rather than the session handle.
     */
    @Override
    public void closeDevice(int handle, RpcRequest.Callback callback) {
        Log.d(TAG, "SocketCam: closeDevice : handle :"+handle);
        JSONObject deviceParams = new JSONObject();
        try {
            deviceParams.put("handle",handle);
        } catch (JSONException e) {
            handleJsonError(e);
        }
        RpcRequest newRequest = new RpcRequest.Builder()
                .setId(getNextRequestId())
                .setMethod("troyclose")
                .setParams(new JsonObjectWrapper(deviceParams))
                .build();
        String closeDeviceRequest = mRpcFormatter.renderRpcRequest(newRequest);
        mRpcTransport.send(closeDeviceRequest, wrap(callback) );
    }

    /**
     * These answer property requests pushed to this client, hence the method names ending in
     * response. Passing a null error leaves the error key out of the params.
     */
    @Override
    public void getDeviceProperty(int handle, Property property, RpcRequest.Callback callback) {
        Log.d(TAG, "SocketCam: getDeviceProperty");
        sendGetOrSetPropertyResponse("troygetpropertyresponse", handle, property, null, callback);
    }

    @Override
    public void setDeviceProperty(int handle, Property property, RpcRequest.Callback callback) {
        Log.d(TAG, "SocketCam: setDeviceProperty");
        sendGetOrSetPropertyResponse("troysetpropertyresponse", handle, property, null, callback);
    }

    /**
     * Sends the event as a troynotifyevent request on the given handle; troySendDataResponse only
     * logs whether the send succeeded.
     */
    public void sendData(int handle, Event troyEvent, RpcRequest.Callback callback) {
        Log.d(TAG, "SocketCam: sendData : troyEvent "+troyEvent);
        String sendDataRequest = createTroyDataEvent(handle, troyEvent);
        Log.d(TAG, "SocketCam: sendData : req "+sendDataRequest);
        mRpcTransport.send(sendDataRequest, troySendDataResponse(callback));
    }

    /**
     * Shared by the four device-property methods. Each answer takes a fresh id from the shared
     * counter, and troyGetSetResponse only logs the transport outcome.
     */
    private void sendGetOrSetPropertyResponse(String method, int handle, Property property, PropertyError error, RpcRequest.Callback callback) {
        Log.d(TAG, "SocketCam: sendGetOrSetPropertyResponse : method = "+method);
        String getOrSetPropertyRequest = createTroyPropertyRequest(method, getNextRequestId(), handle, property, error);
        mRpcTransport.send(getOrSetPropertyRequest, troyGetSetResponse(callback));
    }

    /**
     * Same as the three-argument form, but the given PropertyError is added to the params under
     * error.
     */
    @Override
    public void getDeviceProperty(int handle, Property property, PropertyError error, RpcRequest.Callback callback) {
        Log.d(TAG, "SocketCam: getDeviceProperty return not_supported_error");
        sendGetOrSetPropertyResponse("troygetpropertyresponse", handle, property, error, callback);
    }

    @Override
    public void setDeviceProperty(int handle, Property property, PropertyError error, RpcRequest.Callback callback)  {
        Log.d(TAG, "SocketCam: setDeviceProperty return not_supported_error");
        sendGetOrSetPropertyResponse("troysetpropertyresponse",handle, property, error, callback);
    }

    /**
     * The params are handle, property and, when error is non-null, error. A JSONException is
     * logged, and the request is still rendered with the keys added before it was thrown.
     */
    private String createTroyPropertyRequest(String method, int id, int handle, Property property, PropertyError error) {
        JSONObject json = new JSONObject();
        try {
            json.put("handle", handle);
            json.put("property", property.toJsonObject());
            if(error != null){
                json.put("error", error.toJsonObject());
            }

        } catch (JSONException e) {
            handleJsonError(e);
        }
        RpcRequest request = new RpcRequest.Builder()
                .setId(id)
                .setMethod(method)
                                .setParams(new JsonObjectWrapper(json))
                                .build();
        return mRpcFormatter.renderRpcRequest(request);
    }

    /**
     * The params are handle and event. This takes its own id from the counter, whereas
     * createTroyPropertyRequest receives one from its caller.
     */
    private String createTroyDataEvent(int handle, Event event) {
        Log.d(TAG, "SocketCam: createTroyDataEvent");
        JSONObject json = new JSONObject();
        try {
            json.put("handle", handle);
            json.put("event", event.toJsonObject());
        } catch (JSONException e) {
            handleJsonError(e);
        }
        RpcRequest request = new RpcRequest.Builder()
                .setId(getNextRequestId())
                .setMethod("troynotifyevent")
                .setParams(new JsonObjectWrapper(json))
                .build();
        return mRpcFormatter.renderRpcRequest(request);
    }

    /**
     * Ids run 3, 5, ... 999, then wrap to 1. After 999, adding 2 gives 1001, which is above 999,
     * so 1 is returned. An id is reused after 500 calls, so only the latest mOpenRequestId can be
     * matched in handleResponse.
     */
    private int getNextRequestId() {
        // Open, close, polling, property, device and data requests all share this one counter, so
        // their ids interleave in a single sequence.
        mRequestCounter += 2 ;
        if ( mRequestCounter > 999) {
            mRequestCounter = 1 ;
        }
        return mRequestCounter ;
    }

    // prepare the connection parameters
    private JsonObject getConnectionParam(AppKey appkey) {
        Log.d(TAG, "SocketCam: getConnectionParam");
        // Starts from the app key's own JSON and adds the capture handle, the scope, the property
        // IDs to announce, and the SDK version and token read through the context.
        JSONObject json = appkey.toJsonObject();

        try {
            json.put("capturehandle", mCaptureClientHandle);
            json.put("scope", mExtensionScope);
            // Wrapping the list in a JSONArray makes it serialise as a JSON array; it holds the
            // single ID Property.ID_TRIGGER_DEVICE.
            json.put("propertyIDs",new JSONArray(getPropertyIDList()) );
            json.put("sdkversion", Utilities.getSdkVersion(mContext.get()));
            json.put("sdktoken", Utilities.getSdkToken(mContext.get()));
        } catch (JSONException e) {
            handleJsonError(e);
        } catch (Exception e) {
            Log.e(TAG, "SocketCam: Exception creating connection param", e);
        }
        Log.d(TAG, "SocketCam: params : "+json);
        return new JsonObjectWrapper(json);
    }

    // property IDs announced when opening the reverse client
    private ArrayList<Integer> getPropertyIDList() {
        ArrayList<Integer> propertyIDS = new ArrayList<Integer>();
        propertyIDS.add(Property.ID_TRIGGER_DEVICE);
        return propertyIDS;
    }

    private void handleJsonError(JSONException e) {
        Log.e(TAG, "SocketCam: JSONException", e);
    }

    /**
     * Reached for transport errors (-32500), for open replies that cannot be parsed (-32700) and
     * for errors returned by the open request.
     */
    private void handleConnectionFailure(RpcError e) {
        Log.d(TAG, "SocketCam: handleConnectionFailure : error code : " + e.getCode() + " message : " + e.getMessage());
        mTroyListener.onConnectionFailure(e);
    }

    @Override
    public void transportConnectionFailure() {
    }

    /**
     * Uses the session handle as it is at call time, so before an open reply the request carries
     * handle 0. Each call consumes a fresh id. Returns null only if building the params JSON
     * throws.
     */
    @Override
    public String getPollingRequest()  {
        try {
            int requestId = getNextRequestId() ;
            JSONObject jsonObject = new JSONObject("{\"handle\":" + mClientHandle + "}");
            RpcRequest request = new RpcRequest.Builder()
                    .setId(requestId)
                    .setMethod("troywaitforrequest")
                    .setParams(new JsonObjectWrapper(jsonObject))
                    .build();
            return mRpcFormatter.renderRpcRequest(request);
        } catch (JSONException e){
            handleJsonError(e);
        }
        return null ;
    }

    /**
     * Only a reply whose id equals the latest open id is acted on; any other id is ignored. A null
     * payload returns without reporting a failure.
     */
    private void handleResponse(String data) {
        Log.d(TAG, "SocketCam: handleResponse : "+data);
        if (data == null) {
            return;
        }
        RpcResponse response = mRpcFormatter.parseRpcResponse(data);
        // An open reply that cannot be parsed fails the open as a parse error.
        if (response == null) {
            handleConnectionFailure(new RpcError(-32700));
            return;
        }
        int reqID = (Integer) response.getId();
        if (mOpenRequestId == reqID){
            JSONObject json = response.getResult();
            Log.d(TAG, "SocketCam: open troy response : result "+json);
            if (json != null) {
                // optInt yields 0 when the result has no integer handle, and 0 is the value
                // isConnected treats as disconnected.
                mClientHandle = json.optInt("handle");
                Log.d(TAG, "SocketCam: wrap : set up troy wait");
                // Subscribing after the handle is stored means any getPollingRequest call made
                // from here on carries the new handle. This object goes in as both the transport
                // listener and the polling-request generator.
                mRpcTransport.subscribe(this, this);
                Log.d(TAG, "SocketCam: call listener");
                mTroyListener.onConnected(mClientHandle);
            } else {
                RpcError error = response.getError();
                Log.e(TAG, "SocketCam: Unable to open Capture client. Caused by error code = " + error.getCode() + " message = " + error.getMessage());
                // Code -93 does not go to onConnectionFailure. It is thrown as
                // IllegalArgumentException, so it propagates out of the transport's onResponse
                // callback that called handleResponse.
                if (error.getCode() == -93) {
                    Log.e(TAG, "SocketCam: App key does not match the one from portal");
                    throw new IllegalArgumentException(error.getMessage());
                }
                handleConnectionFailure(error);
            }
        }
    }

    /**
     * the connection is closed
     */
    private void onTransportClosed() {
        // The handle is cleared first, so isConnected already returns false when the listener's
        // onDisconnected runs. The subscription made in handleResponse is dropped between the two
        // steps.
        Log.d(TAG, "SocketCam: onTransportClosed");
        mClientHandle = 0 ;
        mRpcTransport.unsubscribe();
        mTroyListener.onDisconnected();
    }

    /**
     * Adapts to an RpcRequest.Callback that only has onResponse, so every outcome arrives there. A
     * transport failure becomes an error response with code -32500, so callers must inspect the
     * response's error rather than assume success.
     */
    private RpcTransport.Callback wrap(final RpcRequest.Callback callback) {
        return new RpcTransport.Callback() {
            @Override
            public void onResponse(String response) {
                RpcResponse rpcResponse = mRpcFormatter.parseRpcResponse(response);
                // A reply that cannot be parsed reaches the callback as a parse error.
                if (rpcResponse == null) {
                    rpcResponse = new RpcResponse.Builder().setError(new RpcError(-32700)).build();
                }
                Log.d(TAG, "SocketCam: wrap : onResponse : "+rpcResponse.toJsonString());
                callback.onResponse(rpcResponse);
            }
            @Override
            public void onError() {
                RpcError e = new RpcError( -32500 );
                RpcResponse response = new RpcResponse.Builder().setError(e).build();
                callback.onResponse(response);
            }
        };
    }

    private RpcTransport.Callback troyGetSetResponse(final RpcRequest.Callback callback) {
        return new RpcTransport.Callback() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "SocketCam: troyGetSetResponse success");
            }
            @Override
            public void onError() {
                Log.e(TAG, "SocketCam: troyGetSetResponse error");
            }
        };
    }

    private RpcTransport.Callback troySendDataResponse(final RpcRequest.Callback callback) {
        return new RpcTransport.Callback() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "SocketCam: send data success");
            }
            @Override
            public void onError() {
                Log.e(TAG, "SocketCam: send data error");
            }
        };
    }

    /**
     * Same params layout as createTroyPropertyRequest but without the error key. A JSONException
     * is caught without logging, and the request is still rendered with the keys added before it.
     */
    private String createPropertyRequest(String method, int requestId, int handle, Property property) {
        JSONObject json = new JSONObject();
        try {
            json.put("handle", handle);
            json.put("property", property.toJsonObject());
        } catch (JSONException e) {

        }
        RpcRequest request = new RpcRequest.Builder()
                .setId(requestId)
                .setMethod(method)
                                .setParams(new JsonObjectWrapper(json))
                                .build();
        return mRpcFormatter.renderRpcRequest(request);
    }


    /**
     * build fills in only the formatter and the transport. An unset listener, scope or context is
     * passed to the client as null, and an unset capture handle as 0.
     */
    public static class Builder {

        /**
         * Typed as HttpRpcTransport here, while the client itself holds it only as an
         * RpcTransport.
         */
        private HttpRpcTransport mTransport ;

        private RpcFormatter mFormatter ;

        private TroyRpcClientListener mListener ;

        private int mCaptureClientHandle ;

        private ExtensionScope mExtensionScope ;

        private WeakReference<Context> mContext;

        /**
         * @param transport The transport, optional, a default HTTP transport is built otherwise
         * @return this
         */
        public Builder setTransport(HttpRpcTransport transport) {
            mTransport = transport ;
            return this;
        }

        /**
         * @param formatter the formatter optional, by default it uses the basic formatter
         * @return this
         */
        public Builder setFormatter(RpcFormatter formatter) {
            mFormatter = formatter ;
            return this;
        }

        /**
         * @param listener the responses and notifications listener
         * @return this
         */
        public Builder setListener(TroyRpcClientListener listener) {
            mListener = listener ;
            return this;
        }


        /**
         * @param captureClientHandle the Capture client handle, optional
         * @return this
         */
        public Builder setCaptureClientHandle(int captureClientHandle) {
            mCaptureClientHandle = captureClientHandle;
            return this;
        }

        /**
         * @param extensionScope the registered extension scope
         * @return this
         */
        public Builder setExtensionScope(ExtensionScope extensionScope) {
            mExtensionScope = extensionScope ;
            return this;
        }

        /**
         * @param context the application context
         * @return this
         */
        public Builder setContext(WeakReference<Context> context) {
            mContext = context;
            return this;
        }


        /**
         * Defaults are written back into the builder fields, so a second build from the same
         * Builder reuses the same formatter and transport instances.
         */
        public SocketCamRpcClient build() {
            if (mFormatter == null) {
                mFormatter = new BasicRpcFormatter() ;
            }
            if (mTransport == null) {
                mTransport = new HttpRpcTransport.Builder().build();
            }

            return new SocketCamRpcClient(mFormatter, mTransport ,
                                        mListener, mCaptureClientHandle, mExtensionScope, mContext) ;
        }

    }
}
