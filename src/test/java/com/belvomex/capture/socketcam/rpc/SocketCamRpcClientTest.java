/*
 * Exercises SocketCamRpcClient against a locally started companion service. The tests cover
 * connecting, opening and closing devices, answering forwarded property requests, sending events
 * to capture clients, and a missing service. Listener callbacks become strings queued in heard,
 * and RPC replies are queued in replies, so each test reads them back in arrival order with
 * Recorder.next, which fails after ten seconds with nothing. connect must run before openDevice
 * because it sets the client field, and tearDown disconnects any client still held before stopping
 * the service.
 */
package com.belvomex.capture.socketcam.rpc;

import static com.belvomex.capture.testing.Wire.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.Event;
import com.belvomex.capture.Property;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.jrpc.RpcResponse;
import com.belvomex.capture.rpc.TroyRpcClientListener;
import com.belvomex.capture.testing.Wire;
import com.belvomex.capture.troy.PropertyError;
import com.belvomex.companion.CompanionService;

import java.lang.ref.WeakReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SocketCamRpcClientTest {

    static final AppKey KEY = Wire.KEY;
    static final int TRIGGER = Property.ID_TRIGGER_DEVICE;

    private final CompanionService service = new CompanionService();
    /**
     * Each callback adds one line, such as "connected 3" or "error -11", so tests can compare
     * whole strings in the order the events came.
     */
    private final Wire.Recorder<String> heard = new Wire.Recorder<>();
    private final Wire.Recorder<RpcResponse> replies = new Wire.Recorder<>();
    /**
     * One method reference is passed to every call, so all replies land in the same queue in the
     * order they arrive.
     */
    private final RpcRequest.Callback reply = replies::add;
    private SocketCamRpcClient client;

    private final TroyRpcClientListener listener = new TroyRpcClientListener() {
        public void onConnected(int handle) { heard.add("connected " + handle); }
        public void onConnectionFailure(RpcError error) { heard.add("failure " + error.getCode()); }
        public void onDisconnected() { heard.add("disconnected"); }
        public void onError(RpcError error) { heard.add("error " + error.getCode()); }
        public void onSetPropertyRequest(JSONObject params) { heard.add("set " + params); }
        public void onGetPropertyRequest(JSONObject params) { heard.add("get " + params); }
    };

    /**
     * connect builds with handle 0, while propertiesRoundTripOnTheCaptureHandle passes a handle
     * from openclient so that setProperty and getProperty address that capture client.
     */
    private SocketCamRpcClient build(int captureHandle) {
        return new SocketCamRpcClient.Builder().setListener(listener).setCaptureClientHandle(captureHandle)
                .setContext(new WeakReference<>(RuntimeEnvironment.getApplication())).build();
    }

    private int connect() throws Exception {
        service.start();
        client = build(0);
        client.connect(KEY);
        String connected = heard.next();
        assertTrue(connected, connected.startsWith("connected "));
        assertTrue(client.isConnected());
        // The handle follows the prefix "connected ", which is 10 characters long, hence
        // substring(10).
        return Integer.parseInt(connected.substring(10));
    }

    private int openDevice() throws Exception {
        client.openDevice("guid-1", 5, "com.app", reply);
        // The opendevice reply carries the new device handle in its result.
        return replies.next().getResult().getInt("handle");
    }

    private static JSONObject trigger(int value) throws Exception {
        return new Property(TRIGGER, Property.TYPE_BYTE, value).toJsonObject();
    }

    @After
    public void tearDown() {
        if (client != null) client.disconnect();
        service.stop();
    }

    @Test
    public void connectGivesTheHandleAndPolls() throws Exception {
        int handle = connect();
        assertTrue(handle > 0);
        // Closing the client's handle from the service side makes the listener report
        // "disconnected" and then an error with code -11, in that order. client is set to null so
        // tearDown does not disconnect a second time.
        call("close", new JSONObject().put("handle", handle));
        assertEquals("disconnected", heard.next());
        assertEquals("error -11", heard.next());
        client = null;
    }

    @Test
    public void forwardedPropertyRequestsAreAnswered() throws Exception {
        connect();
        int device = openDevice();
        // A setproperty sent to the service for this device reaches the listener as a set request,
        // and the service's reply already carries the value 3.
        JSONObject result = call("setproperty", new JSONObject().put("handle", device).put("property", trigger(3)));
        assertEquals(3, result.getJSONObject("result").getJSONObject("property").getInt("value"));
        // The recorded line starts with "set " (4 characters), so substring(4) leaves the JSON
        // params that were forwarded.
        JSONObject request = new JSONObject(heard.next().substring(4));
        assertEquals(device, request.getInt("handle"));
        assertEquals(TRIGGER, request.getJSONObject("property").getInt("id"));

        // In the other direction, setDeviceProperty stores 4, which a later getproperty from the
        // service then returns. getDeviceProperty with a PropertyError makes the service's answer
        // carry code -15 instead. awaitProperty matches only on the expected text.
        client.setDeviceProperty(device, new Property(TRIGGER, Property.TYPE_BYTE, 4), reply);
        Wire.awaitProperty(device, trigger(0), "\"value\":4");
        client.getDeviceProperty(device, new Property(TRIGGER, Property.TYPE_BYTE, 4), new PropertyError(PropertyError.NOT_SUPPORTED, "no"), reply);
        Wire.awaitProperty(device, trigger(0), "\"code\":-15");
    }

    @Test
    public void openAndCloseDeviceReply() throws Exception {
        connect();
        int device = openDevice();
        assertTrue(device > 0);
        client.closeDevice(device, reply);
        RpcResponse closed = replies.next();
        assertEquals(null, closed.getError());
        // Closing the same handle again is refused: the second reply holds an error with code
        // -590.
        client.closeDevice(device, reply);
        assertEquals(-590, replies.next().getError().getCode());
    }

    @Test
    public void sendDataReachesClientsThatOpenedTheDevice() throws Exception {
        connect();
        int device = openDevice();
        // Opens a second, plain capture client on the service and attaches it to the same guid, so
        // an event sent from the device side can be read back from that client.
        int captureClient = call("openclient", KEY.toJsonObject()).getJSONObject("result").getInt("handle");
        call("opendevice", new JSONObject().put("handle", captureClient).put("guid", "guid-1"));
        client.sendData(device, new Event(Event.ID_SCAN_CANCELED, Event.TYPE_NONE, null), reply);
        assertEquals(Event.ID_SCAN_CANCELED, Wire.nextEvent(captureClient, Event.ID_SCAN_CANCELED).getJSONObject("event").getInt("id"));
    }

    @Test
    public void propertiesRoundTripOnTheCaptureHandle() throws Exception {
        service.start();
        int captureClient = call("openclient", KEY.toJsonObject()).getJSONObject("result").getInt("handle");
        SocketCamRpcClient properties = build(captureClient);
        // The value 9 set on the capture handle is echoed in the set reply, and a get with a null
        // value then returns the stored 9.
        properties.setProperty(new Property(7, Property.TYPE_BYTE, 9), reply);
        assertEquals(9, replies.next().getResult().getJSONObject("property").getInt("value"));
        properties.getProperty(new Property(7, Property.TYPE_BYTE, null), reply);
        assertEquals(9, replies.next().getResult().getJSONObject("property").getInt("value"));
    }

    @Test
    public void disconnectEndsInOnDisconnected() throws Exception {
        connect();
        // disconnect delivers onDisconnected and clears isConnected. client is nulled so tearDown
        // skips a second disconnect.
        client.disconnect();
        assertEquals("disconnected", heard.next());
        assertTrue(!client.isConnected());
        client = null;
    }

    @Test(expected = IllegalArgumentException.class)
    public void incompleteKeyIsRefused() throws Exception {
        service.start();
        // A key whose second field is empty is rejected with IllegalArgumentException before any
        // connection is reported.
        build(0).connect(new AppKey("signature", "", "developer"));
    }

    @Test
    public void noServiceIsAConnectionFailure() throws Exception {
        service.start();
        // After start and an immediate stop nothing is listening, so connect reports
        // onConnectionFailure with code -32500. The service is started again before tearDown stops
        // it.
        service.stop();
        build(0).connect(KEY);
        assertEquals("failure -32500", heard.next());
        service.start();
    }
}
