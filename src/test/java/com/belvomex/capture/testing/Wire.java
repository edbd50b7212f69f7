package com.belvomex.capture.testing;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.Event;
import com.belvomex.capture.engine.CaptureEngine;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Test helpers: raw calls to the Companion service stand-in, and a queue of what arrived. */
public class Wire {

    public static JSONObject call(String method, JSONObject params) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:17070/").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            String request = new JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", method).put("params", params).toString();
            out.write(request.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Waits for the next event of a client that carries the given event id. */
    public static JSONObject nextEvent(int clientHandle, int eventId) throws Exception {
        for (int i = 0; i < 10; i++) {
            JSONObject result = call("waitforevent", new JSONObject().put("handle", clientHandle)).optJSONObject("result");
            if (result != null && result.getJSONObject("event").getInt("id") == eventId) return result;
        }
        throw new AssertionError("no event " + eventId);
    }

    /** Asks the service for a property of a handle until the answer holds the expected text. */
    public static JSONObject awaitProperty(int handle, JSONObject property, String expected) throws Exception {
        JSONObject request = new JSONObject().put("handle", handle).put("property", property);
        for (int i = 0; i < 100; i++) {
            JSONObject answer = call("getproperty", request);
            if (answer.toString().contains(expected)) return answer;
            Thread.sleep(20);
        }
        throw new AssertionError(expected);
    }

    public static final AppKey KEY = new AppKey("signature", "android:com.belvomex.capture", "developer");

    /** Starts the engine and waits until its device is open; returns the device handle. */
    public static int start(CaptureEngine engine) throws Exception {
        engine.start(RuntimeEnvironment.getApplication(), KEY);
        for (int i = 0; i < 500 && engine.getDeviceHandle() == 0; i++) {
            Thread.sleep(10);
        }
        assertNotEquals(0, engine.getDeviceHandle());
        return engine.getDeviceHandle();
    }

    /** Opens a capture client on the device of the given guid; returns the client handle. */
    public static int listen(String guid) throws Exception {
        int handle = call("openclient", KEY.toJsonObject()).getJSONObject("result").getInt("handle");
        call("opendevice", new JSONObject().put("handle", handle).put("guid", guid));
        return handle;
    }

    /** The value of the next decoded-data event of a client. */
    public static JSONObject nextRead(int clientHandle) throws Exception {
        return nextEvent(clientHandle, Event.ID_DECODED_DATA).getJSONObject("event").getJSONObject("value");
    }

    public static String text(JSONObject read) throws Exception {
        JSONArray data = read.getJSONArray("data");
        byte[] bytes = new byte[data.length()];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) data.getInt(i);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** A 640x480 NV21 preview frame holding a QR code of the text. */
    public static byte[] frame(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                if (matrix.get(x, y)) frame[(y + 90) * 640 + x + 170] = 0;
            }
        }
        return frame;
    }

    public static class Recorder<T> {
        private final BlockingQueue<T> mQueue = new LinkedBlockingQueue<>();

        public void add(T item) {
            mQueue.add(item);
        }

        public boolean isEmpty() {
            return mQueue.isEmpty();
        }

        public T next() throws InterruptedException {
            T item = mQueue.poll(10, TimeUnit.SECONDS);
            assertNotNull("nothing arrived", item);
            return item;
        }
    }
}
