/*
 * A device that a CaptureClient tracks, sending its requests through that client. open names the
 * device by guid under the client's handle, while close and the trigger requests use the device's
 * own handle, which the client copies into mHandle from notifications.
 */
package com.belvomex.capture.client;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Property;
import com.belvomex.capture.client.callbacks.PropertyCallback;

import org.json.JSONObject;

/**
 * A device that the Companion service reported to a Capture client.
 */
public class DeviceClient {

    private final CaptureClient mClient;
    private final String mGuid;
    private final String mName;
    /**
     * Package-private so CaptureClient can update it; it stays 0 until a notification carries a
     * handle.
     */
    volatile int mHandle;

    DeviceClient(CaptureClient client, String guid, String name) {
        mClient = client;
        mGuid = guid;
        mName = name;
    }

    public String getDeviceName() {
        return mName;
    }

    /**
     * Asks the service to open the device; its state events then tell when it is open and ready.
     */
    public void open() {
        // Uses the client's handle and the guid, since the device has no handle of its own until
        // it is open.
        mClient.send("opendevice", CaptureClient.params(mClient.getHandle(), "guid", mGuid), null);
    }

    public void close() {
        // Sends the same close method as CaptureClient.disconnect, but with the device's handle.
        mClient.send("close", CaptureClient.params(mHandle, null, null), null);
    }

    public void triggerEnable(PropertyCallback callback) {
        setTrigger(Property.TRIGGER_ENABLE, callback);
    }

    public void triggerDisable(PropertyCallback callback) {
        setTrigger(Property.TRIGGER_DISABLE, callback);
    }

    /**
     * Sends a byte trigger property with value 3 (enable) or 4 (disable). callback is called
     * without a null check, so it must not be null.
     */
    private void setTrigger(int value, final PropertyCallback callback) {
        Property trigger = new Property(Property.ID_TRIGGER_DEVICE, Property.TYPE_BYTE, value);
        mClient.send("setproperty", CaptureClient.params(mHandle, "property", trigger.toJsonObject()),
                new CaptureClient.ResultCallback() {
                    @Override
                    public void onResult(CaptureError error, JSONObject result) {
                        // On an error the result is null, so the callback gets a null property.
                        callback.onComplete(error,
                                result == null ? null : Property.fromJsonObject(result.optJSONObject("property")));
                    }
                });
    }
}
