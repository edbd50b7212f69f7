package com.midanor.tracerplus.plugin.device.peripheral;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.midanor.tracerplus.plugin.device.PTS_Device;
import com.belvomex.capture.AppKey;
import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Property;
import com.belvomex.capture.client.CaptureClient;
import com.belvomex.capture.client.ConnectionCallback;
import com.belvomex.capture.client.ConnectionState;
import com.belvomex.capture.client.DataEvent;
import com.belvomex.capture.client.DeviceClient;
import com.belvomex.capture.client.DeviceManagerStateEvent;
import com.belvomex.capture.client.DeviceStateEvent;
import com.belvomex.capture.client.callbacks.PropertyCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Barcode peripheral backed by the Socket Mobile Capture client. Device discovery, readiness and
 * scans arrive asynchronously through m_pListener, and the library connection state arrives
 * through connectionCallback.
 */
public class PTS_DevicePeripheral_Socket extends PTS_DevicePeripheral_Barcode {


    //region Constants
    static public String STR_LOG_TAG = "PTS_DevicePeripheral_Socket";

    /**
     * Joined with the package name to form the app id, so the package com.midanor.tracerplus gives
     * "android:com.midanor.tracerplus".
     */
    static public String SOCKET_APP_ID_PREFIX = "android:"; // prefix for the android application id
    static public String SOCKET_APP_SIGNATURE = "YOUR_SOCKET_APP_SIGNATURE"; // application signature
    static public String SOCKET_DEV_ID = "YOUR_SOCKET_DEVELOPER_ID"; // developer ID
    //endregion


    //region Variables
    CaptureClient m_pSocketClient = null;
    /**
     * Null until the first device state event, and replaced by every one after that.
     */
    private DeviceClient  m_pDeviceClient = null;
    /**
     * Set true only at state 8 and false only at state 0. Other states leave it unchanged.
     */
    private boolean m_bScannerIsAvailable = false;
    private boolean m_bRegisteredForEvents = false;
    //endregion


    //region Constructor
    public PTS_DevicePeripheral_Socket(PTS_Device pDevice)
    {
        // set the peripheral type so the super class knows
        m_ePeripheralType = ePTS_PeripheralType.Socket;

        // set the parent device
        m_pParentDevice = pDevice;
    }
    //endregion


    //region Superclass Implemented Methods: Initialize And Shutdown
    @Override
    public boolean initialize(PTS_Device pDevice) {
        // The enabled check runs after the parameters load. A disabled peripheral returns false
        // and no Capture client is created.
        try
        {
            // set the parent device
            m_pParentDevice = pDevice;

            // initialize the parameters
            _initPeripheralParameters(pDevice);

            // make sure the peripheral is enabled
            if( !m_bIsEnabled ) return false;

            // initialize the library
            return _initializeSocketLibrary();
        }
        catch (Exception ex)
        {
            Log.d(STR_LOG_TAG, "initialize: Exception: " + ex.getMessage());
        }

        return false;
    }

    private boolean _initializeSocketLibrary()
    {
        boolean bResult = false;

        try
        {
            // Without a parent device there is no Activity to supply the package name, so no
            // client is built and false is returned.
            if (m_pParentDevice != null)
            {
                // get our app package name
                String sAppPackageName = m_pParentDevice.getContext().getActivity().getPackageName();

                // Build the AppKey String to pass to BelvoMex's Capture Client
                AppKey pAppKey = new AppKey(SOCKET_APP_SIGNATURE, SOCKET_APP_ID_PREFIX + sAppPackageName, SOCKET_DEV_ID);

                // create the socket client
                m_pSocketClient = new CaptureClient(pAppKey);

                // subscribe to the events
                m_pSocketClient.setListener(m_pListener);

                // connect the callback
                m_pSocketClient.connect(connectionCallback);

                // Set before any connection result is known. connect() reports back asynchronously
                // through connectionCallback, which passes failures to _handleSocketLibraryError.
                bResult = true; // make sure we say we initialized
            }
        }
        catch (Exception ex)
        {
            Log.d(STR_LOG_TAG, ex.getMessage());
        }

        return bResult;
    }

    private void _handleSocketLibraryError(int nError)
    {
        try {
            // Every case, including default, assigns a message. The check in the Runnable still
            // skips an empty one.
            String sErrMessage = "";

            // map the error code to a message
            switch (nError) {
                case -590: // invalid client handle
                {
                    sErrMessage = "Socket Mobile Error: " + "Invalid client handle. Client handle is available as a result of opening Capture";
                    break;
                }

                // These three codes share one message.
                case -32500:
                case -587:
                case -586:
                {
                    sErrMessage = "Socket Mobile Error: " + "Unable to start Companion Service. Upgrade Companion from Play Store";
                    break;
                }

                case -588: // capture closed
                {
                    sErrMessage = "Socket Mobile Error: " + "Capture client is closed";
                    break;
                }

                case -589: // missing capture extension
                {
                    sErrMessage = "Socket Mobile Error: " + "Context is required while building CaptureExtension";
                    break;
                }

                case -47: // bluetooth permission denied
                {
                    sErrMessage = "Socket Mobile Error: " + "Bluetooth permission is not granted";
                    break;
                }

                default: // something has gone wrong
                {
                    sErrMessage = "Socket Mobile Error: " + "Unknown Error";
                }
            }

            // make the toast
            Activity pActivity = m_pParentDevice.getContext().getActivity();
            if (pActivity != null)
            {
                // Copied into a final local because sErrMessage is reassigned and the anonymous
                // Runnable can only capture a final value.
                final String sMessage = sErrMessage;
                // The toast is created on the UI thread because this method is reached from
                // connectionCallback rather than from UI code.
                pActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if( sMessage != null && sMessage.length() > 0 )
                        {
                            Toast pToast = Toast.makeText(pActivity, sMessage, Toast.LENGTH_LONG);
                            pToast.show();
                        }
                    }
                });
            }
        }
        catch (Exception ex)
        {
            Log.d(STR_LOG_TAG, "_handleSocketLibraryError: Exception: " + ex.getMessage());
        }
    }

    /**
     * The order is: disable the trigger, then close the reader, then drop the library connection.
     * If the close fails, this returns false and the library stays connected.
     */
    @Override
    public boolean shutdown() {
        try
        {
            // disable the peripheral
            disable();

            // disconnect from device
            if (!_disconnectFromReader())
            {
                return false; // failed to disconnect
            }

            // disconnect from the library
            if (m_pSocketClient != null)
            {
                // are we still connected?
                if (m_pSocketClient.isConnected())
                {
                    // disconnect
                    m_pSocketClient.disconnect();
                }
            }
        }
        catch (Exception ex)
        {
            Log.d(STR_LOG_TAG, "shutdown: Exception: " + ex.getMessage());
        }

        return true;
    }
    //endregion


    //region Superclass Implemented Methods: Connect and Disconnect
    @Override
    public boolean enable(ePTS_DataCollectorType eDataCollectorType) {
        try
        {
            // Only the Barcode collector type is handled. Other types change nothing.
            if( eDataCollectorType.equals(ePTS_DataCollectorType.Barcode) )
            {
                m_bIsEnabled_Barcode = true;

                // now enable the peripheral
                enable();
            }

            return true;

        } catch (Exception e) {
            Log.d(STR_LOG_TAG, "enable: Exception: " + e.getMessage());
        }
        return false;
    }

    @Override
    public boolean disable(ePTS_DataCollectorType eDataCollectorType) {
        try
        {
            if( eDataCollectorType.equals(ePTS_DataCollectorType.Barcode) )
            {
                m_bIsEnabled_Barcode = false;

                // now disable the peripheral
                disable();
            }

            return true;

        } catch (Exception e) {
            Log.d(STR_LOG_TAG, "disable: Exception: " + e.getMessage());
        }
        return false;
    }

    /**
     * The trigger request is fire-and-forget. The empty callback ignores any CaptureError, and
     * true is returned before the device answers. With no device client yet, only the superclass
     * state changes.
     */
    @Override
    public boolean enable() {

        // let the super class know
        super.enable();

        // enable the peripheral
        if( m_pDeviceClient != null )
        {
            m_pDeviceClient.triggerEnable(new PropertyCallback() {
                @Override
                public void onComplete(CaptureError captureError, Property property) {

                }
            });
        }

        return true;
    }

    /**
     * Mirrors enable(). The result of triggerDisable is ignored, and true is returned right away.
     */
    @Override
    public boolean disable() {
        // let the super class know
        super.disable();

        // disable the peripheral
        if( m_pDeviceClient != null )
        {
            m_pDeviceClient.triggerDisable(new PropertyCallback() {
                @Override
                public void onComplete(CaptureError captureError, Property property) {

                }
            });
        }

        return true;
    }

    /**
     * open() only starts the connection. Readiness arrives later as state 8 in onDeviceStateEvent.
     * Nothing happens until a device has been reported.
     */
    @Override
    public boolean connect() {
        try
        {
            if( m_pDeviceClient != null )
            {
                // connect to the device
                m_pDeviceClient.open();
            }
        }
        catch (Exception ex)
        {
            Log.d(STR_LOG_TAG, "_connect: Exception: " + ex.getMessage());
            ex.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean disconnect() {
        try
        {
            return _disconnectFromReader();
        }
        catch (Exception ex)
        {
            Log.d(STR_LOG_TAG, "_connect: Exception: " + ex.getMessage());
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * bReconnect is not consulted. This always tries to open the current device client.
     */
    @Override
    public void handleReconnectPeripherals(Boolean bReconnect) {

        try
        {
            // reconnect to the reader
            this.connect();
        }
        catch (Exception ex)
        {

        }
    }

    @Override
    public boolean reconnect()
    {
        return true;
    }

    /**
     * This peripheral has no pairing barcode, so callers get an empty string.
     */
    @Override
    public String getPairingBarcode()
    {
        return "";
    }
    //endregion


    //region Private Methods: Helper Methods
    private void _initPeripheralParameters(PTS_Device pDevice)
    {
        // With no device, or no Socket properties, the fields keep their previous values.
        if( pDevice == null ) return;

        try
        {
            // get our properties
            JSONObject pJSONProperties = pDevice.getJsonPropertiesForDeviceType(ePTS_PeripheralType.Socket);

            // make sure we found properties
            if( pJSONProperties == null ) return;

            // init the properties from json
            _initPeripheralParametersFromJson( pJSONProperties );
        }
        catch (Exception ex)
        {
            Log.d(STR_LOG_TAG, "_initPeripheralParameters: Exception: " + ex.getMessage());
        }
    }

    /**
     * Succeeds when there is no device client. A close that throws returns false and skips the
     * name reset and the event.
     */
    private boolean _disconnectFromReader()
    {
        boolean bIsDisconnectSuccessful = false;

        try {
            // m_pDeviceClient is kept after close, so a later connect() reopens the same device.
            if (m_pDeviceClient != null) {
                // disconnect from the reader
                m_pDeviceClient.close();

                // reset our name
                m_sName = "";

                // fire the disconnected event
                _handleDeviceConnectionChange(false, PTS_Device.JSON_PROP_EVENTTYPE_BC_PERIPHERAL_CONNECTED);
            }

            // report success
            bIsDisconnectSuccessful = true;

        }
        catch (Exception ex)
        {
            Log.d(STR_LOG_TAG, "_disconnectFromReader: Exception: " + ex.getMessage());
        }

        return bIsDisconnectSuccessful;
    }
    //endregion


    //region Private Methods: Event Handlers
    CaptureClient.Listener m_pListener = new CaptureClient.Listener() {

        // called when the device manager changes its state
        @Override
        public void onDeviceManagerStateEvent(DeviceManagerStateEvent event) {
            try
            {
                Log.d(STR_LOG_TAG, "SOCKET FUNC: BLE " + m_pDeviceClient.getDeviceName());
            }
            catch (Exception ex)
            {
            }
        }

        /**
         * Called when the state of a device changes.
         *
         * @param event the device state event
         */
        @Override
        public void onDeviceStateEvent(DeviceStateEvent event) {
            // Every state event overwrites m_pDeviceClient with the reported device. connect(),
            // enable() and disconnect() then act on whichever device reported last, including one
            // that just went away.
            try
            {
                // get the reported device
                m_pDeviceClient = event.getDevice();

                // depending on the state since we are only supporting barcode
                int nDevState = event.getState().intValue();
                // States other than 0, 2, 4 and 8 are ignored. Only 8 sets the name and marks the
                // scanner usable, and only 0 clears them.
                switch (nDevState) {
                    // With auto-connect the device is opened as soon as it is available. Otherwise
                    // it waits for connect() or handleReconnectPeripherals.
                    case 2: // The device is available for an action (Open)
                    {
                        // do we need to connect right away
                        if( PTS_DevicePeripheral_Socket.this.getIsAutoConnect() )
                        {
                            // connect to the device
                            connect();
                        }

                        Log.d(STR_LOG_TAG, "SOCKET FUNC: device available " + m_pDeviceClient.getDeviceName());

                        break;
                    }
                    case 4: // The device is open
                    {
                        // device is open
                        Log.d(STR_LOG_TAG, "SOCKET FUNC: device open " + m_pDeviceClient.getDeviceName());
                        break;
                    }
                    // Clears the name and fires the same event as _disconnectFromReader, so
                    // listeners see one disconnected state whether the device left or was closed.
                    case 0: // The device is gone
                    {
                        // device is not available
                        m_bScannerIsAvailable = false;

                        // set the name
                        m_sName = "";

                        // we are now disconnected... fire the event
                        _handleDeviceConnectionChange(false, PTS_Device.JSON_PROP_EVENTTYPE_BC_PERIPHERAL_CONNECTED);

                        Log.d(STR_LOG_TAG, "SOCKET FUNC: device gone " + m_pDeviceClient.getDeviceName());

                        break;
                    }
                    case 8: // The device is ready and can be used
                    {
                        // device is ready
                        m_bScannerIsAvailable = true;
                        // Read from the device just reported, because m_pDeviceClient was replaced
                        // at the top of this handler.
                        m_sName = m_pDeviceClient.getDeviceName();

                        // we're now connected... fire the event
                        _handleDeviceConnectionChange(true, PTS_Device.JSON_PROP_EVENTTYPE_BC_PERIPHERAL_CONNECTED);

                        Log.d(STR_LOG_TAG, "SOCKET FUNC: device ready " + m_pDeviceClient.getDeviceName());

                        break;
                    }
                }
            }
            catch (Exception ex)
            {

            }

        }

        /**
         * Called when data is available from one of the devices.
         *
         * @param event
         */
        @Override
        public void onData(DataEvent event) {

            // JSON failures are logged by the inner catch. Any other exception is swallowed here
            // without a log.
            try
            {
                try {
                    // get the barcode
                    String sBarcode = event.getData().getString();

                    // get the barcode type from the data source
                    String sBarcodeType = event.getData().getDataSource().getName();

                    // fire the event
                    JSONObject pJSONBarcodeEventData = new JSONObject();
                    // The event carries the barcode text, the symbology name from the data source,
                    // and the Socket device type for the JavaScript side.
                    pJSONBarcodeEventData.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_BARCODE);
                    pJSONBarcodeEventData.put(PTS_Device.JSON_PROP_BARCODETYPE, sBarcodeType);
                    pJSONBarcodeEventData.put(PTS_Device.JSON_PROP_EVENTDATA, sBarcode);
                    pJSONBarcodeEventData.put(PTS_Device.JSON_PROP_DEVICETYPE, PTS_DevicePeripheral.JSON_PROP_DEVICETYPE_PERIPHERAL_SOCKET);

                    // fire to javascript
                    PTS_Device.sendJavascript(pJSONBarcodeEventData);

                } catch (JSONException je) {
                    Log.d(STR_LOG_TAG, "onData: JSONException: " + je.getMessage());
                }

            }
            catch (Exception ex)
            {

            }
        }

        /**
         * Called when an error occurred while communicating with an
         * asynchronous device client.
         *
         * @param captureError the error
         */
        @Override
        public void onError(CaptureError captureError) {
            try
            {
                // Only -590 and -588 rebuild the client. _initializeSocketLibrary replaces
                // m_pSocketClient with a new one and reconnects it with the same listener and
                // callback. All other codes are only logged.
                Log.d(STR_LOG_TAG, "SOCKET FUNC error:" + captureError.getMessage());

                // handle the socket error
                int nErrorCode = captureError.getCode();

                // capture closed or invalid client handle
                if( nErrorCode == -590
                        || nErrorCode == -588 )
                {
                    // we're knocked out, reinitialize
                    PTS_DevicePeripheral_Socket.this._initializeSocketLibrary();
                }
            }
            catch (Exception ex)
            {
            }
        }
    };

    /**
     * Only state 0 is acted on, and only when it carries an error. States 1 to 3 are logged and
     * nothing else.
     */
    ConnectionCallback connectionCallback = new ConnectionCallback() {
        /**
         * Called each time the connection state changes.
         *
         * @param state the current connection state
         */
        @Override
        public void onConnectionStateChanged(ConnectionState state) {
            // determine the state
            switch( state.intValue() )
            {
                case ConnectionState.DISCONNECTED:
                {
                    Log.d(STR_LOG_TAG, "SOCKET FUNC");
                    boolean bHasError = state.hasError();

                    // check for an error
                    if( bHasError )
                    {
                        // get the error
                        CaptureError pCaptureError =  state.getError();
                        // The code is passed on for a toast. Unlike onError, this path does not
                        // reinitialize the library.
                        int nErrorCode = pCaptureError.getCode();

                        // handle the error
                        _handleSocketLibraryError(nErrorCode);
                    }

                    break;
                }
                case ConnectionState.CONNECTING:
                {
                    Log.d(STR_LOG_TAG, "SOCKET FUNC");
                    break;
                }
                case ConnectionState.CONNECTED:
                {
                    Log.d(STR_LOG_TAG, "SOCKET FUNC");
                    break;
                }
                case ConnectionState.DISCONNECTING:
                {
                    Log.d(STR_LOG_TAG, "SOCKET FUNC");
                    break;
                }
            }
        }
    };
    //endregion
}
