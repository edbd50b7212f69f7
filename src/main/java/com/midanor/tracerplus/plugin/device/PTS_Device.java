/*
 * Holds the shell's context and the properties of each peripheral type. JSON events are routed to
 * JavaScript through the most recently constructed instance, which the constructor records in a
 * static field. The static sendJavascript methods serialize their argument and hand the text to
 * that device's context; before any device exists they drop it silently. Peripherals read their
 * settings with getJsonPropertiesForDeviceType, keyed by the peripheral type's enum name.
 */
package com.midanor.tracerplus.plugin.device;

import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The device that the app shell makes: its context, and the properties of each peripheral type
 * (the properties object holds one object per ePTS_PeripheralType name).
 */
public class PTS_Device
{
    // ************************************************* Event JSON *************************************************

    public static final String JSON_PROP_EVENT = "event";
    public static final String JSON_PROP_EVENTDATA = "eventData";
    public static final String JSON_PROP_DEVICETYPE = "deviceType";
    public static final String JSON_PROP_DEVICENAME = "deviceName";
    public static final String JSON_PROP_BARCODETYPE = "barcodeType";
    public static final String JSON_PROP_DATACOLLECTORMODE = "dataCollectorMode";
    public static final String JSON_PROP_RFID_RSSI = "rssi";
    public static final String JSON_PROP_RFID_USERMEMBANK = "userMemBank";

    public static final String JSON_PROP_EVENTTYPE_BARCODE = "barcode";
    public static final String JSON_PROP_EVENTTYPE_BC_PERIPHERAL_CONNECTED = "bcPeripheralConnected";
    public static final String JSON_PROP_EVENTTYPE_RFID = "rfid";
    public static final String JSON_PROP_EVENTTYPE_RFID_GEIGER = "rfidGeiger";
    public static final String JSON_PROP_EVENTTYPE_TRIGGERPRESS = "triggerPress";
    public static final String JSON_PROP_EVENTTYPE_TRIGGERRELEASE = "triggerRelease";

    /**
     * The device whose context hears the static sendJavascript: the last one made.
     */
    private static volatile PTS_Device s_pDevice = null;

    private final PTS_DeviceContext m_pContext;
    private final JSONObject m_pProperties;

    public PTS_Device(PTS_DeviceContext pContext, JSONObject pProperties)
    {
        m_pContext = pContext;
        m_pProperties = pProperties;
        // Because the device registers itself here, a newer device takes over all static sends,
        // even while an older one is still in use.
        s_pDevice = this;
    }

    public PTS_DeviceContext getContext()
    {
        return m_pContext;
    }

    public JSONObject getJsonPropertiesForDeviceType(PTS_DevicePeripheral.ePTS_PeripheralType eType)
    {
        // Returns null when the properties lack that type's name or hold a non-object there, such
        // as a missing "CipherLabRFID" entry.
        return m_pProperties.optJSONObject(eType.name());
    }

    public static void sendJavascript(JSONObject pJson)
    {
        _sendJavascript(pJson.toString());
    }

    public static void sendJavascript(JSONArray pJson)
    {
        _sendJavascript(pJson.toString());
    }

    private static void _sendJavascript(String sJson)
    {
        // Read once into a local so that the null check and the send use the same device if
        // another one is constructed meanwhile.
        PTS_Device pDevice = s_pDevice;
        if (pDevice != null)
        {
            pDevice.m_pContext.sendJavascript(sJson);
        }
    }
}
