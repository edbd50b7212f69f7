/*
 * Makes a SocketCam scanner a device of the Companion service. start builds a SocketCamRpcClient
 * with this engine as listener and connects with the app key. onConnected then opens the device
 * with the guid, type and package name, and keeps the returned handle. The scan screens call
 * getSupportedBarcodeFormats, onDataScanned and onDataScanCanceled, and the scan calls go out as
 * events under the handle they pass in. Property requests forwarded by the service are answered
 * from mProperties, so only ids held there count as supported. Subclasses supply the guid, type
 * and name.
 */
package com.belvomex.capture.engine;

import android.content.Context;
import android.util.Log;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.Event;
import com.belvomex.capture.Property;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.jrpc.RpcResponse;
import com.belvomex.capture.rpc.TroyRpcClientListener;
import com.belvomex.capture.socketcam.rpc.SocketCamRpcClient;
import com.belvomex.capture.socketcam.utilities.DataSourceSharedPreference;
import com.belvomex.capture.troy.ExtensionScope;
import com.belvomex.capture.troy.PropertyError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A SocketCam scanner as one device of the Companion service: it opens a reverse client, opens
 * its device there, sends the screens' reads as events, and answers the property requests the
 * service forwards.
 */
public abstract class CaptureEngine implements TroyRpcClientListener {

    private static final String TAG = CaptureEngine.class.getSimpleName();

    /**
     * The symbologies of the SocketCam scanners, indexed by symbology id (0 is none).
     */
    public static final String[] SYMBOLOGY_NAMES = {"", "Aztec", "Codabar", "Code 39", "Code 93", "Code 128",
            "Data Matrix", "EAN-8", "EAN-13", "ITF", "PDF 417", "QR Code", "UPC-A", "UPC-E"};

    private final String mGuid;
    private final int mType;
    private final String mName;
    /**
     * Only ids present here are supported; the constructor seeds the trigger property, and set
     * requests replace entries but never add new ids.
     */
    private final Map<Integer, Property> mProperties = new ConcurrentHashMap<>();
    private SocketCamRpcClient mRpcClient;
    private Context mContext;
    /**
     * Volatile because the openDevice response callback writes it.
     */
    private volatile int mDeviceHandle;

    /**
     * @param name the device's name, also the key of its symbology settings in
     *             DataSourceSharedPreference (symbology name to 1 enabled, 0 disabled)
     */
    protected CaptureEngine(String guid, int type, String name) {
        mGuid = guid;
        mType = type;
        mName = name;
        // Seeds the trigger so that set and get on it succeed; it starts as TRIGGER_DISABLE (4).
        mProperties.put(Property.ID_TRIGGER_DEVICE, new Property(Property.ID_TRIGGER_DEVICE, Property.TYPE_BYTE, Property.TRIGGER_DISABLE));
    }

    public void start(Context context, AppKey appKey) {
        // Keeps the application context rather than the one passed in; the RPC client receives it
        // through a WeakReference.
        mContext = context.getApplicationContext();
        // Clears any handle from an earlier start until the new device is open.
        mDeviceHandle = 0;
        mRpcClient = new SocketCamRpcClient.Builder()
                .setListener(this)
                .setExtensionScope(ExtensionScope.LOCAL)
                .setContext(new WeakReference<>(mContext))
                .build();
        mRpcClient.connect(appKey);
    }

    /**
     * @return the handle of the engine's device in the service, 0 until it is open
     */
    public int getDeviceHandle() {
        return mDeviceHandle;
    }

    /**
     * @return the ids of the symbologies enabled in the settings; all when none are stored
     */
    public List<Long> getSupportedBarcodeFormats(int deviceHandle) {
        // null when nothing is stored under this device's name.
        HashMap<String, Integer> settings = new DataSourceSharedPreference(mContext).get(mName, null);
        List<Long> formats = new ArrayList<>();
        // Starts at 1 to skip the empty name at index 0. With {"QR Code":1, "Aztec":0} stored, the
        // result is [11], and a symbology missing from stored settings counts as disabled; with
        // nothing stored, every id from 1 to 13 is returned.
        for (int id = 1; id < SYMBOLOGY_NAMES.length; id++) {
            Integer enabled = settings == null ? Integer.valueOf(1) : settings.get(SYMBOLOGY_NAMES[id]);
            if (enabled != null && enabled == 1) {
                formats.add((long) id);
            }
        }
        return formats;
    }

    public void onDataScanned(int deviceHandle, byte[] data, int symbologyId) {
        try {
            JSONArray bytes = new JSONArray();
            for (byte b : data) {
                // Masking turns the signed byte into 0 to 255, so (byte) 0xE9 is sent as 233, not
                // -23.
                bytes.put(b & 0xff);
            }
            // An id outside 1 to 13 gets an empty name, but the id itself is still sent.
            String name = symbologyId > 0 && symbologyId < SYMBOLOGY_NAMES.length ? SYMBOLOGY_NAMES[symbologyId] : "";
            JSONObject value = new JSONObject().put("data", bytes).put("id", symbologyId).put("name", name);
            mRpcClient.sendData(deviceHandle, new Event(Event.ID_DECODED_DATA, Event.TYPE_DECODED_DATA, value), null);
        } catch (JSONException e) {
            Log.e(TAG, "onDataScanned", e);
        }
    }

    public void onDataScanCanceled(int deviceHandle) {
        mRpcClient.sendData(deviceHandle, new Event(Event.ID_SCAN_CANCELED, Event.TYPE_NONE, null), null);
    }

    @Override
    public void onConnected(int handle) {
        // The client handle passed in is not used; the device handle comes from the response and
        // stays 0 on an error.
        mRpcClient.openDevice(mGuid, mType, mContext.getPackageName(), new RpcRequest.Callback() {
            @Override
            public void onResponse(RpcResponse response) {
                if (response.getResult() != null) {
                    mDeviceHandle = response.getResult().optInt("handle");
                } else {
                    Log.e(TAG, "Unable to open the device: " + response.getError().getCode());
                }
            }
        });
    }

    @Override
    public void onConnectionFailure(RpcError error) {
        Log.e(TAG, "Connection failure: " + error.getCode());
    }

    @Override
    public void onDisconnected() {
        // Clears the device handle, so getDeviceHandle returns 0 until the next open succeeds.
        mDeviceHandle = 0;
    }

    @Override
    public void onError(RpcError error) {
        Log.e(TAG, "Error: " + error.getCode());
    }

    @Override
    public void onSetPropertyRequest(JSONObject params) {
        int handle = params.optInt("handle");
        Property property = Property.fromJsonObject(params.optJSONObject("property"));
        // A known id is stored with whatever type and value arrived and is echoed back; an unknown
        // id is answered with NOT_SUPPORTED and the requested property.
        if (mProperties.containsKey(property.getId())) {
            mProperties.put(property.getId(), property);
            mRpcClient.setDeviceProperty(handle, property, null);
        } else {
            mRpcClient.setDeviceProperty(handle, property, notSupported(property), null);
        }
    }

    @Override
    public void onGetPropertyRequest(JSONObject params) {
        int handle = params.optInt("handle");
        Property property = Property.fromJsonObject(params.optJSONObject("property"));
        // A held property is answered with its stored value, not the value in the request.
        Property held = mProperties.get(property.getId());
        if (held != null) {
            mRpcClient.getDeviceProperty(handle, held, null);
        } else {
            mRpcClient.getDeviceProperty(handle, property, notSupported(property), null);
        }
    }

    private static PropertyError notSupported(Property property) {
        return new PropertyError(PropertyError.NOT_SUPPORTED, "Property " + property.getId() + " is not supported");
    }
}
