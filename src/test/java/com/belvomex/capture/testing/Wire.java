package com.belvomex.capture.testing;

import static org.junit.Assert.assertNotNull;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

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

    public static class Recorder<T> {
        private final BlockingQueue<T> mQueue = new LinkedBlockingQueue<>();

        public void add(T item) {
            mQueue.add(item);
        }

        public T next() throws InterruptedException {
            T item = mQueue.poll(10, TimeUnit.SECONDS);
            assertNotNull("nothing arrived", item);
            return item;
        }
    }
}
