/*
 * Exercises the Socket peripheral against the in-process CompanionService over its loopback
 * JSON-RPC server. Before each test a reverse client connects and opens a device named SocketCam
 * C820. Only then is the peripheral initialized, so its own client finds that device already
 * present. Tests act either through the peripheral or through the reverse client, which opens,
 * feeds and closes the device. Results show up in the JSON events sent to JavaScript and in the
 * property requests the service forwards to the reverse client. tearDown disconnects the reverse
 * client, shuts down the peripheral and stops the service, in that order.
 */
package com.midanor.tracerplus.plugin.device.peripheral;

import static com.belvomex.capture.testing.Wire.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.Event;
import com.belvomex.capture.Property;
import com.belvomex.capture.client.CaptureClient;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.rpc.TroyRpcClientListener;
import com.belvomex.capture.socketcam.rpc.SocketCamRpcClient;
import com.belvomex.capture.testing.Wire;
import com.belvomex.companion.CompanionService;
import com.midanor.tracerplus.plugin.device.PTS_Device;
import com.midanor.tracerplus.plugin.device.PTS_DeviceContext;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PTS_DevicePeripheral_SocketTest {

    /**
     * Started in setup and stopped in tearDown; its handles count up from 1 across clients,
     * reverse clients and devices alike.
     */
    private final CompanionService service = new CompanionService();
    private final Wire.Recorder<JSONObject> javascript = new Wire.Recorder<>();
    /**
     * Records the reverse client's connection and every set-property request forwarded to it, as
     * JSON text.
     */
    private final Wire.Recorder<String> reverseHeard = new Wire.Recorder<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private SocketCamRpcClient reverseClient;
    /**
     * Handle the service gave the reverse client's device, used to send data on it and to close
     * it.
     */
    private int deviceHandle;
    private PTS_DevicePeripheral_Socket peripheral;

    /** Makes the app shell's device with the given Socket properties. */
    private PTS_Device device(boolean enabled) throws Exception {
        JSONObject socket = new JSONObject().put("enabled", enabled).put("autoConnect", true);
        return new PTS_Device(new PTS_DeviceContext() {
            public Activity getActivity() { return activity; }
            public void sendJavascript(String json) {
                // Every JavaScript message must parse as one JSON object; anything else fails the
                // test at once.
                try { javascript.add(new JSONObject(json)); } catch (Exception e) { throw new AssertionError(e); }
            }
        }, new JSONObject().put("Socket", socket));
    }

    @Before
    public void openDeviceAndPeripheral() throws Exception {
        service.start();
        reverseClient = new SocketCamRpcClient.Builder().setContext(new WeakReference<>(activity))
                .setListener(new TroyRpcClientListener() {
                    public void onConnected(int handle) { reverseHeard.add("connected"); }
                    public void onConnectionFailure(RpcError error) { }
                    public void onDisconnected() { }
                    public void onError(RpcError error) { }
                    public void onSetPropertyRequest(JSONObject params) { reverseHeard.add(params.toString()); }
                    public void onGetPropertyRequest(JSONObject params) { }
                }).build();
        reverseClient.connect(new AppKey("signature", "android:app", "developer"));
        // The device can only be opened once this connection exists.
        assertEquals("connected", reverseHeard.next());
        Wire.Recorder<Integer> handles = new Wire.Recorder<>();
        // Opens the device with guid guid-c820, type 5 and its display name; the device handle
        // comes back in the response's result.
        reverseClient.openDevice("guid-c820", 5, "SocketCam C820", response -> handles.add(response.getResult().optInt("handle")));
        deviceHandle = handles.next();

        PTS_Device device = device(true);
        peripheral = new PTS_DevicePeripheral_Socket(device);
        assertTrue(peripheral.initialize(device));
    }

    @After
    public void tearDown() {
        reverseClient.disconnect();
        peripheral.shutdown();
        service.stop();
    }

    /**
     * Takes the next JavaScript event, checks that it is a peripheral-connected event with the
     * expected flag, and returns it for further checks.
     */
    private JSONObject awaitConnection(boolean connected) throws Exception {
        JSONObject event = javascript.next();
        assertEquals(PTS_Device.JSON_PROP_EVENTTYPE_BC_PERIPHERAL_CONNECTED, event.getString("event"));
        assertEquals(connected, event.getBoolean("eventData"));
        return event;
    }

    @Test
    public void connectsAndOpensAnArrivingDevice() throws Exception {
        // The first event after setup is the connection to the device the reverse client opened.
        JSONObject event = awaitConnection(true);
        assertEquals("SocketCam C820", event.getString("deviceName"));
        assertEquals("Socket", event.getString("deviceType"));
        assertTrue(peripheral.m_pSocketClient.isConnected());
    }

    @Test
    public void decodedDataReachesJavascript() throws Exception {
        awaitConnection(true);
        // The data array holds the character codes 72 and 105, which must reach JavaScript as the
        // string "Hi" along with the symbology name.
        JSONObject value = new JSONObject().put("data", new JSONArray("[72,105]")).put("id", 26).put("name", "QR Code");
        reverseClient.sendData(deviceHandle, new Event(Event.ID_DECODED_DATA, Event.TYPE_DECODED_DATA, value), null);
        JSONObject event = javascript.next();
        assertEquals("barcode", event.getString("event"));
        assertEquals("Hi", event.getString("eventData"));
        assertEquals("QR Code", event.getString("barcodeType"));
        assertEquals("Socket", event.getString("deviceType"));
    }

    @Test
    public void enableAndDisableSendTheTrigger() throws Exception {
        awaitConnection(true);
        peripheral.enable();
        // The service forwards the peripheral's trigger setting to the reverse client as a
        // request; its value must be TRIGGER_ENABLE, then TRIGGER_DISABLE after disable.
        assertEquals(Property.TRIGGER_ENABLE, new JSONObject(reverseHeard.next()).getJSONObject("property").getInt("value"));
        peripheral.disable();
        assertEquals(Property.TRIGGER_DISABLE, new JSONObject(reverseHeard.next()).getJSONObject("property").getInt("value"));
    }

    @Test
    public void disconnectAndShutdownFireDisconnected() throws Exception {
        awaitConnection(true);
        assertTrue(peripheral.disconnect());
        // A disconnect reports connected false with an empty device name; shutdown then reports a
        // second disconnection.
        assertEquals("", awaitConnection(false).getString("deviceName"));
        assertTrue(peripheral.shutdown());
        awaitConnection(false);
        assertFalse(peripheral.m_pSocketClient.isConnected());
    }

    @Test
    public void deviceGoingAwayFiresDisconnected() throws Exception {
        awaitConnection(true);
        // Closing the device from the reverse side must reach the peripheral as a disconnection.
        reverseClient.closeDevice(deviceHandle, response -> { });
        awaitConnection(false);
    }

    @Test
    public void anInvalidClientHandleReinitializes() throws Exception {
        awaitConnection(true);
        CaptureClient first = peripheral.m_pSocketClient;
        // handles: 1 the reverse client, 2 its device, 3 the peripheral's client
        call("close", new JSONObject().put("handle", 3));
        // Closing that handle removes the peripheral's client from the service, so later checked
        // calls with it get the invalid-handle error. The test expects a new, connected client and
        // a fresh connection event.
        awaitConnection(true);
        assertNotSame(first, peripheral.m_pSocketClient);
        assertTrue(peripheral.m_pSocketClient.isConnected());
    }

    @Test
    public void noServiceShowsTheCompanionToast() throws Exception {
        service.stop();
        PTS_Device device = device(true);
        new PTS_DevicePeripheral_Socket(device).initialize(device);
        // Waits up to 100 passes of 20 ms, idling the main looper each time so a toast posted
        // there can appear.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Unable to start Companion Service"));
        // Started again because tearDown still disconnects the reverse client and stops the
        // service.
        service.start();
    }

    @Test
    public void aDisabledPeripheralBuildsNoClient() throws Exception {
        PTS_Device device = device(false);
        PTS_DevicePeripheral_Socket disabled = new PTS_DevicePeripheral_Socket(device);
        // A disabled config makes initialize return false and leaves the client field null.
        assertFalse(disabled.initialize(device));
        assertNull(disabled.m_pSocketClient);
    }
}
