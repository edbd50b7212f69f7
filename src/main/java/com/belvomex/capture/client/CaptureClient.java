/*
 * Connects to the Companion service and turns its polling answers into listener calls. connect
 * sends openclient with the app key, stores the returned handle and subscribes the transport, with
 * this object both receiving notifications and producing each waitforevent poll. Every poll and
 * device request carries mHandle, which is 0 whenever no client is open. Notifications keep one
 * DeviceClient per device guid in mDevices and pass state and decoded-data events to the listener,
 * and disconnect clears the handle and unsubscribes before it sends close.
 */
package com.belvomex.capture.client;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Event;
import com.belvomex.capture.jrpc.BasicRpcFormatter;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.jrpc.RpcFormatter;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.jrpc.RpcResponse;
import com.belvomex.capture.rpc.RpcPollingRequestGenerator;
import com.belvomex.capture.rpc.RpcTransport;
import com.belvomex.capture.rpc.http.HttpRpcTransport;
import com.belvomex.helpers.JsonObjectWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A client of the Companion service: opens a client handle with the application's key, then
 * polls the service for the events of its devices and hands them to the listener.
 */
public class CaptureClient implements RpcTransport.Listener, RpcPollingRequestGenerator {

    private final AppKey mAppKey;
    private final RpcTransport mTransport = new HttpRpcTransport.Builder().build();
    private final RpcFormatter mFormatter = new BasicRpcFormatter();
    /**
     * incrementAndGet makes the first request id 1, and each rendered request, polls included,
     * takes the next id.
     */
    private final AtomicInteger mRequestId = new AtomicInteger();
    /**
     * Keyed by device guid; an entry is added on the first notification for that guid and removed
     * when that device reports state 0.
     */
    private final Map<String, DeviceClient> mDevices = new ConcurrentHashMap<>();
    /**
     * 0 means no open client; volatile so that writes from response callbacks are seen by other
     * threads.
     */
    private volatile int mHandle;
    private Listener mListener;
    private ConnectionCallback mConnectionCallback;

    /**
     * This client calls only onDeviceStateEvent, onData and onError.
     */
    public interface Listener {
        void onDeviceManagerStateEvent(DeviceManagerStateEvent event);

        void onDeviceStateEvent(DeviceStateEvent event);

        void onData(DataEvent event);

        void onError(CaptureError error);
    }

    /**
     * The answer to one request: an error, or the result.
     */
    interface ResultCallback {
        void onResult(CaptureError error, JSONObject result);
    }

    public CaptureClient(AppKey appKey) {
        mAppKey = appKey;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * CONNECTING is reported before the request is sent. On an error the state becomes
     * DISCONNECTED with that error; on success the handle is stored before subscribing, because
     * getPollingRequest reads mHandle for every poll.
     */
    public void connect(ConnectionCallback callback) {
        mConnectionCallback = callback;
        changeState(ConnectionState.CONNECTING, null);
        send("openclient", mAppKey.toJsonObject(), new ResultCallback() {
            @Override
            public void onResult(CaptureError error, JSONObject result) {
                if (error != null) {
                    changeState(ConnectionState.DISCONNECTED, error);
                    return;
                }
                // A result without a handle leaves mHandle at 0, so isConnected stays false.
                mHandle = result.optInt("handle");
                mTransport.subscribe(CaptureClient.this, CaptureClient.this);
                changeState(ConnectionState.CONNECTED, null);
            }
        });
    }

    public boolean isConnected() {
        return mHandle != 0;
    }

    public void disconnect() {
        // The params are built before mHandle is cleared, so close still names the old handle
        // while polling stops at once. DISCONNECTED follows whatever the answer is, errors
        // included.
        JSONObject params = params(mHandle, null, null);
        mHandle = 0;
        mTransport.unsubscribe();
        changeState(ConnectionState.DISCONNECTING, null);
        send("close", params, new ResultCallback() {
            @Override
            public void onResult(CaptureError error, JSONObject result) {
                changeState(ConnectionState.DISCONNECTED, null);
            }
        });
    }

    int getHandle() {
        return mHandle;
    }

    /**
     * callback may be null. Unreadable text becomes error -32700 and a transport failure becomes
     * -32500; the result is passed only when there is no error.
     */
    void send(String method, JSONObject params, final ResultCallback callback) {
        mTransport.send(render(method, params), new RpcTransport.Callback() {
            @Override
            public void onResponse(String response) {
                RpcResponse rpcResponse = mFormatter.parseRpcResponse(response);
                // Building an error when parsing fails keeps getResult from being called on null.
                RpcError error = rpcResponse == null ? new RpcError(-32700, "Unreadable response") : rpcResponse.getError();
                if (callback != null) {
                    callback.onResult(toCaptureError(error), error == null ? rpcResponse.getResult() : null);
                }
            }

            @Override
            public void onError() {
                if (callback != null) {
                    callback.onResult(toCaptureError(new RpcError(-32500, "Unable to reach the Companion service")), null);
                }
            }
        });
    }

    /**
     * @return the params {handle} of a request, with one more member when key is not null
     */
    static JSONObject params(int handle, String key, Object value) {
        try {
            // putOpt skips a null key or value, so params(5, null, null) gives {"handle":5} and
            // params(5, "guid", "abc") gives {"handle":5,"guid":"abc"}.
            return new JSONObject().put("handle", handle).putOpt(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String getPollingRequest() {
        // Rebuilt for each poll, so it carries the current handle and a fresh id.
        return render("waitforevent", params(mHandle, null, null));
    }

    private String render(String method, JSONObject params) {
        RpcRequest request = new RpcRequest.Builder().setMethod(method).setId(mRequestId.incrementAndGet())
                .setParams(new JsonObjectWrapper(params)).build();
        return mFormatter.renderRpcRequest(request);
    }

    @Override
    public void transportReceivedNotification(String data) {
        RpcResponse response = mFormatter.parseRpcResponse(data);
        if (response == null) return;
        RpcError error = response.getError();
        if (error != null) {
            // 1: nothing was pending, poll again. Any other error ends this client's polling.
            if (error.getCode() == 1) return;
            mHandle = 0;
            mTransport.unsubscribe();
            if (mListener != null) mListener.onError(toCaptureError(error));
            return;
        }
        // With no listener set, notifications are dropped and no devices are tracked.
        if (mListener == null) return;
        JSONObject event = response.getResult().optJSONObject("event");
        JSONObject device = response.getResult().optJSONObject("device");
        if (event == null || device == null) return;
        String guid = device.optString("guid");
        // The name is taken from the first notification for a guid; later names for the same guid
        // are ignored.
        DeviceClient deviceClient = mDevices.computeIfAbsent(guid, new Function<String, DeviceClient>() {
            @Override
            public DeviceClient apply(String key) {
                return new DeviceClient(CaptureClient.this, guid, device.optString("name"));
            }
        });
        // The handle changes only when the notification carries one; otherwise the previous value
        // is kept.
        deviceClient.mHandle = device.optInt("handle", deviceClient.mHandle);
        switch (event.optInt("id")) {
            case Event.ID_DEVICE_STATE:
                int state = event.optInt("value");
                // The removed DeviceClient still goes out with the state-0 event; a later event
                // for the same guid creates a new one.
                if (state == 0) mDevices.remove(guid);
                mListener.onDeviceStateEvent(new DeviceStateEvent(deviceClient, state));
                break;
            case Event.ID_DECODED_DATA:
                mListener.onData(new DataEvent(new DecodedData(event.optJSONObject("value"))));
                break;
            // Other event ids, such as ID_SCAN_CANCELED, are ignored.
            default:
                break;
        }
    }

    @Override
    public void transportConnectionFailure() {
        mHandle = 0;
        changeState(ConnectionState.DISCONNECTED, toCaptureError(new RpcError(-32500, "Lost the Companion service")));
    }

    /**
     * Before connect there is no callback, so state changes are not reported.
     */
    private void changeState(int state, CaptureError error) {
        if (mConnectionCallback != null) {
            mConnectionCallback.onConnectionStateChanged(new ConnectionState(state, error));
        }
    }

    /**
     * A null error maps to null, which callers read as success.
     */
    private static CaptureError toCaptureError(RpcError error) {
        return error == null ? null : new CaptureError(error.getCode(), error.getMessage());
    }
}
