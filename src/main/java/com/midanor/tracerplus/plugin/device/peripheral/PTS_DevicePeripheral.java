/*
 * Defines the shared lifecycle of a device driver: initialize, enable or disable per data
 * collector, connect, disconnect, shutdown and reconnect handling. Subclasses fill in the shared
 * state, which is their type, parent device, name, and enabled and auto-connect flags. The helpers
 * read the common settings from the peripheral's properties object. They publish connection
 * changes to JavaScript through PTS_Device's static send, which needs m_ePeripheralType set
 * beforehand.
 */
package com.midanor.tracerplus.plugin.device.peripheral;

import android.content.Context;
import android.util.Log;

import com.midanor.tracerplus.plugin.device.PTS_Device;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the device drivers: a peripheral is made with its PTS_Device, initialized from that
 * device's properties for its type, and reports to JavaScript through PTS_Device.sendJavascript.
 */
public abstract class PTS_DevicePeripheral
{
    // ************************************************* Constants & Enumerations *************************************************

    /** The device type each peripheral names in its events: its ePTS_PeripheralType name. */
    public static final String JSON_PROP_DEVICETYPE_PERIPHERAL_SOCKET = "Socket";
    public static final String JSON_PROP_DEVICETYPE_PERIPHERAL_CIPHERLAB = "CipherLabRFID";

    /** Peripheral properties. */
    public static final String JSON_PROP_ENABLED = "enabled";
    public static final String JSON_PROP_AUTOCONNECT = "autoConnect";

    private static final String STR_LOG_TAG = "PTS_DevicePeripheral";

    public enum ePTS_PeripheralType
    {
        Socket,
        CipherLabRFID
    }

    public enum ePTS_DataCollectorType
    {
        Barcode,
        RFID
    }

    public enum ePTS_DeviceMode
    {
        Barcode,
        Rfid
    }


    // ************************************************* Data Members *************************************************

    protected ePTS_PeripheralType m_ePeripheralType;
    protected PTS_Device m_pParentDevice = null;
    protected boolean m_bIsEnabled = false;
    protected boolean m_bIsAutoConnect = false;
    protected boolean m_bIsEnabled_Barcode = false;
    protected String m_sName = "";


    // ************************************************* Peripheral Processing *************************************************

    public abstract boolean initialize(PTS_Device pDevice);

    public abstract boolean shutdown();

    public abstract boolean enable(ePTS_DataCollectorType eDataCollectorType);

    public abstract boolean disable(ePTS_DataCollectorType eDataCollectorType);

    /**
     * The parameterless forms only report success and change no state; subclasses that need them
     * override them.
     */
    public boolean enable()
    {
        return true;
    }

    public boolean disable()
    {
        return true;
    }

    public abstract boolean connect();

    public abstract boolean disconnect();

    public abstract void handleReconnectPeripherals(Boolean bReconnect);

    /**
     * Only the barcode collector is tracked here, through m_bIsEnabled_Barcode, so asking about
     * RFID gives false unless a subclass overrides this. The general m_bIsEnabled flag plays no
     * part.
     */
    public boolean getIsEnabled(ePTS_DataCollectorType eDataCollectorType)
    {
        return eDataCollectorType.equals(ePTS_DataCollectorType.Barcode) && m_bIsEnabled_Barcode;
    }

    public boolean getIsAutoConnect()
    {
        return m_bIsAutoConnect;
    }

    public void handleAppOnPause(Context pContext)
    {
    }

    public void handleAppOnResume(Context pContext)
    {
    }


    // ************************************************* Helpers *************************************************

    /**
     * Reads the settings of a peripheral from its properties; a missing one keeps its value.
     */
    protected void _initPeripheralParametersFromJson(JSONObject pJSONProperties)
    {
        // optBoolean falls back to the current field value when the key is absent, so calling this
        // again with a partial object keeps earlier settings.
        m_bIsEnabled = pJSONProperties.optBoolean(JSON_PROP_ENABLED, m_bIsEnabled);
        m_bIsAutoConnect = pJSONProperties.optBoolean(JSON_PROP_AUTOCONNECT, m_bIsAutoConnect);
    }

    /**
     * Tells JavaScript that the peripheral connected or disconnected, with its name.
     */
    protected void _handleDeviceConnectionChange(boolean bIsConnected, String sEventType)
    {
        try
        {
            JSONObject pJSONEventData = new JSONObject();
            // With a Socket peripheral named "Scanner1" connecting, the event reads {"event":
            // sEventType, "eventData": true, "deviceName": "Scanner1", "deviceType": "Socket"}.
            pJSONEventData.put(PTS_Device.JSON_PROP_EVENT, sEventType);
            pJSONEventData.put(PTS_Device.JSON_PROP_EVENTDATA, bIsConnected);
            pJSONEventData.put(PTS_Device.JSON_PROP_DEVICENAME, m_sName);
            // A subclass must set m_ePeripheralType before this runs; a null type throws a
            // NullPointerException, which the JSONException handler does not catch.
            pJSONEventData.put(PTS_Device.JSON_PROP_DEVICETYPE, m_ePeripheralType.name());
            PTS_Device.sendJavascript(pJSONEventData);
        }
        catch (JSONException pEx)
        {
            // A failed event is only logged and not retried.
            Log.d(STR_LOG_TAG, "_handleDeviceConnectionChange: JSONException: " + pEx.getMessage());
        }
    }
}
