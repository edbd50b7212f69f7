/*
 * Stand-in for the Companion service: the separate program that commands the scanners and that
 * the capture clients and reverse clients talk to. This small JSON-RPC 2.0 server over HTTP on
 * localhost answers the service's methods from its own state (handles, event and request queues,
 * devices, property stores). Tests and the README's example start and stop it in-process.
 */
package com.belvomex.companion;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanionService {

    public static final int PORT = 17070;

    /** Error codes of the wire. */
    static final int NOTHING_PENDING = 1;
    static final int INVALID_HANDLE = -590;
    static final int REVERSE_CLIENT_CLOSED = -11;
    static final int NOT_FOUND = -19;
    static final int INVALID_APP_KEY = -93;

    /** Event id of a device state change, with the state as its int value. */
    static final int EVENT_DEVICE_STATE = 1;
    static final int TYPE_INT = 1;

    private HttpServer mServer;
    private ExecutorService mExecutor;
    private int mLastHandle;
    private final Map<Integer, Client> mClients = new HashMap<>();
    private final Map<Integer, ReverseClient> mReverseClients = new HashMap<>();
    private final Map<Integer, Device> mDevices = new HashMap<>();
    private final Map<Integer, Map<Integer, JSONObject>> mProperties = new HashMap<>();

    private static class Client {
        final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
        final Set<Integer> openDevices = new HashSet<>();
    }

    private static class ReverseClient {
        final BlockingQueue<JSONObject> requests = new LinkedBlockingQueue<>();
        final Set<Integer> propertyIds = new HashSet<>();
    }

    private static class Device {
        int handle;
        ReverseClient owner;
        JSONObject info;
    }

    private static class RpcException extends Exception {
        final int code;

        RpcException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                CompanionService.this.handle(exchange);
            }
        });
        // long polls wait in their own threads
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = "?";
        String outcome = "ok";
        JSONObject response = new JSONObject();
        try {
            response.put("jsonrpc", "2.0");
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                response.put("id", request.opt("id"));
                method = request.optString("method");
                JSONObject params = request.optJSONObject("params");
                response.put("result", answer(method, params == null ? new JSONObject() : params));
            } catch (RpcException e) {
                outcome = "error " + e.code;
                response.put("error", new JSONObject().put("code", e.code).put("message", e.getMessage()));
            } catch (JSONException e) {
                outcome = "error -32700";
                response.put("error", new JSONObject().put("code", -32700).put("message", e.getMessage()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        System.out.println("CompanionService: " + method + " -> " + outcome);
    }

    private JSONObject answer(String method, JSONObject params) throws RpcException, JSONException {
        int handle = params.optInt("handle");
        switch (method) {
            case "openclient":
                return openClient(params);
            case "waitforevent": {
                Client client;
                synchronized (this) {
                    client = mClients.get(handle);
                }
                if (client == null) throw new RpcException(INVALID_HANDLE, "Invalid client handle");
                return waitFor(client.events);
            }
            case "opendevice":
                return openDevice(handle, params.optString("guid"));
            case "getproperty":
            case "setproperty":
                return property(method, handle, params.getJSONObject("property"));
            case "close":
                close(handle);
                return new JSONObject();
            case "troyopenreverseclient":
                return openReverseClient(params);
            case "troywaitforrequest": {
                ReverseClient reverseClient;
                synchronized (this) {
                    reverseClient = mReverseClients.get(handle);
                }
                if (reverseClient == null) throw new RpcException(REVERSE_CLIENT_CLOSED, "Reverse client closed");
                return waitFor(reverseClient.requests);
            }
            case "troyopendevice":
                return troyOpenDevice(handle, params);
            case "troyclose":
                synchronized (this) {
                    if (!mDevices.containsKey(handle)) throw new RpcException(INVALID_HANDLE, "Invalid device handle");
                    removeDevice(handle);
                }
                return new JSONObject();
            case "troygetpropertyresponse":
            case "troysetpropertyresponse":
                synchronized (this) {
                    store(handle).put(params.getJSONObject("property").optInt("id"), params);
                }
                return new JSONObject();
            case "troynotifyevent":
                notifyEvent(handle, params.getJSONObject("event"));
                return new JSONObject();
            default:
                throw new RpcException(-32601, "Method not found: " + method);
        }
    }

    private static JSONObject waitFor(BlockingQueue<JSONObject> queue) throws RpcException {
        try {
            JSONObject next = queue.poll(1, TimeUnit.SECONDS);
            if (next != null) return next;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        throw new RpcException(NOTHING_PENDING, "Nothing pending");
    }

    private static void checkAppKey(JSONObject params) throws RpcException {
        for (String key : new String[] {"appkey", "appid", "developerid"}) {
            if (params.optString(key).isEmpty()) throw new RpcException(INVALID_APP_KEY, "Incomplete app key: " + key);
        }
    }

    private synchronized JSONObject openClient(JSONObject params) throws RpcException, JSONException {
        checkAppKey(params);
        Client client = new Client();
        int handle = ++mLastHandle;
        mClients.put(handle, client);
        for (Device device : mDevices.values()) {
            client.events.add(stateEvent(device, 2));
        }
        return new JSONObject().put("handle", handle);
    }

    private synchronized JSONObject openDevice(int clientHandle, String guid) throws RpcException, JSONException {
        Client client = mClients.get(clientHandle);
        if (client == null) throw new RpcException(INVALID_HANDLE, "Invalid client handle");
        for (Device device : mDevices.values()) {
            if (device.info.optString("guid").equals(guid)) {
                client.openDevices.add(device.handle);
                client.events.add(stateEvent(device, 4));
                client.events.add(stateEvent(device, 8));
                return new JSONObject().put("handle", device.handle);
            }
        }
        throw new RpcException(NOT_FOUND, "No device " + guid);
    }

    private synchronized JSONObject property(String method, int handle, JSONObject property) throws RpcException, JSONException {
        int id = property.optInt("id");
        Map<Integer, JSONObject> store = store(handle);
        if (method.equals("setproperty")) {
            store.put(id, new JSONObject().put("property", property));
        }
        Device device = mDevices.get(handle);
        if (device != null && device.owner.propertyIds.contains(id)) {
            JSONObject forwarded = new JSONObject().put("handle", handle).put("property", property);
            device.owner.requests.add(new JSONObject().put("method", "troy" + method + "request").put("params", forwarded));
        }
        JSONObject kept = store.get(id);
        if (kept == null) throw new RpcException(NOT_FOUND, "No property " + id);
        JSONObject error = kept.optJSONObject("error");
        if (error != null) throw new RpcException(error.optInt("code"), error.optString("message"));
        return new JSONObject().put("property", kept.getJSONObject("property"));
    }

    private synchronized void close(int handle) throws RpcException {
        if (mClients.remove(handle) != null) return;
        ReverseClient reverseClient = mReverseClients.remove(handle);
        if (reverseClient != null) {
            for (Device device : new ArrayList<>(mDevices.values())) {
                if (device.owner == reverseClient) removeDevice(device.handle);
            }
            return;
        }
        if (!mDevices.containsKey(handle)) throw new RpcException(INVALID_HANDLE, "Invalid handle");
        for (Client client : mClients.values()) {
            client.openDevices.remove(handle);
        }
    }

    private synchronized JSONObject openReverseClient(JSONObject params) throws RpcException, JSONException {
        checkAppKey(params);
        ReverseClient reverseClient = new ReverseClient();
        JSONArray ids = params.optJSONArray("propertyIDs");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            reverseClient.propertyIds.add(ids.getInt(i));
        }
        int handle = ++mLastHandle;
        mReverseClients.put(handle, reverseClient);
        return new JSONObject().put("handle", handle);
    }

    private synchronized JSONObject troyOpenDevice(int reverseHandle, JSONObject params) throws RpcException, JSONException {
        ReverseClient owner = mReverseClients.get(reverseHandle);
        if (owner == null) throw new RpcException(REVERSE_CLIENT_CLOSED, "Reverse client closed");
        Device device = new Device();
        device.handle = ++mLastHandle;
        device.owner = owner;
        device.info = new JSONObject()
                .put("handle", device.handle)
                .put("guid", params.optString("guid"))
                .put("name", params.optString("name"))
                .put("type", params.optInt("type"));
        mDevices.put(device.handle, device);
        for (Client client : mClients.values()) {
            client.events.add(stateEvent(device, 2));
        }
        return new JSONObject().put("handle", device.handle);
    }

    private synchronized void notifyEvent(int deviceHandle, JSONObject event) throws RpcException, JSONException {
        Device device = mDevices.get(deviceHandle);
        if (device == null) throw new RpcException(INVALID_HANDLE, "Invalid device handle");
        for (Client client : mClients.values()) {
            if (client.openDevices.contains(deviceHandle)) {
                client.events.add(new JSONObject().put("event", event).put("device", device.info));
            }
        }
    }

    private void removeDevice(int handle) {
        Device device = mDevices.remove(handle);
        mProperties.remove(handle);
        for (Client client : mClients.values()) {
            client.openDevices.remove(handle);
            client.events.add(stateEvent(device, 0));
        }
    }

    private Map<Integer, JSONObject> store(int handle) {
        return mProperties.computeIfAbsent(handle, new Function<Integer, Map<Integer, JSONObject>>() {
            @Override
            public Map<Integer, JSONObject> apply(Integer key) {
                return new HashMap<>();
            }
        });
    }

    private static JSONObject stateEvent(Device device, int state) {
        try {
            JSONObject event = new JSONObject().put("id", EVENT_DEVICE_STATE).put("type", TYPE_INT).put("value", state);
            return new JSONObject().put("event", event).put("device", device.info);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
