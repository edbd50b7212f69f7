/*
 * Runs the C820 capture engine against the companion service and checks two behaviours. The first
 * is that the barcode formats the engine reports follow the symbology settings stored in shared
 * preferences. The second is that property requests forwarded from the service are either held and
 * echoed back or refused with an error. Before each test the service is started, and Wire.start
 * starts the engine and waits for its device handle; the service is stopped afterwards.
 */
package com.belvomex.capture.engine;

import static org.junit.Assert.assertEquals;

import com.belvomex.capture.Property;
import com.belvomex.capture.socketcam.engine.CaptureEngineC820;
import com.belvomex.capture.socketcam.utilities.DataSourceSharedPreference;
import com.belvomex.capture.testing.Wire;
import com.belvomex.companion.CompanionService;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaptureEngineTest {

    private final CompanionService service = new CompanionService();
    /**
     * getInstance returns one shared engine, so every test in this class drives the same object.
     */
    private final CaptureEngine engine = CaptureEngineC820.getInstance();
    private int deviceHandle;

    @Before
    public void startEngine() throws Exception {
        service.start();
        deviceHandle = Wire.start(engine);
    }

    @After
    public void stopService() {
        service.stop();
    }

    @Test
    public void supportedFormatsFollowTheStoredSettings() {
        // With nothing stored for the device, the expected count is one less than the number of
        // entries in SYMBOLOGY_NAMES.
        assertEquals(CaptureEngine.SYMBOLOGY_NAMES.length - 1, engine.getSupportedBarcodeFormats(deviceHandle).size());
        HashMap<String, Integer> settings = new HashMap<>();
        settings.put("QR Code", 1);
        settings.put("Code 128", 0);
        // Once a map is stored under the device name, only its entries set to 1 are reported. Here
        // that is one of two entries, and names absent from the map are not listed, so the list
        // shrinks to a single format.
        new DataSourceSharedPreference(RuntimeEnvironment.getApplication()).set("SocketCam C820", settings);
        List<Long> formats = engine.getSupportedBarcodeFormats(deviceHandle);
        assertEquals(1, formats.size());
        // The list holds Long values, so the element is unboxed to long before it is compared with
        // 11.
        assertEquals(11L, (long) formats.get(0));
    }

    @Test
    public void forwardedPropertiesAreHeldOrRefused() throws Exception {
        JSONObject trigger = new Property(Property.ID_TRIGGER_DEVICE, Property.TYPE_BYTE, Property.TRIGGER_ENABLE).toJsonObject();
        // nothing is stored for the device yet: the engine's answer to the forwarded get is
        Wire.awaitProperty(deviceHandle, trigger, "\"result\"");
        // The service stores the value it is sent. awaitProperty then polls getproperty up to 100
        // times, 20 ms apart, until the answer echoes that value, because the reply can arrive
        // after the call returns.
        Wire.call("setproperty", new JSONObject().put("handle", deviceHandle).put("property", trigger));
        Wire.awaitProperty(deviceHandle, trigger, "\"value\":" + Property.TRIGGER_ENABLE);

        JSONObject unknown = new Property(99, Property.TYPE_BYTE, 1).toJsonObject();
        // Calling onGetPropertyRequest directly with an id the engine does not know (99) makes its
        // answer to the service carry error code -15.
        engine.onGetPropertyRequest(new JSONObject().put("handle", deviceHandle).put("property", unknown));
        Wire.awaitProperty(deviceHandle, unknown, "\"code\":-15");
    }
}
