/*
 * Drives SocketCamC860Activity with the C860 engine running against the companion service and a
 * capture client listening on its guid. Decoding is simulated by calling onHSMDecodeResult
 * directly, and reads come back through the client's decoded-data events. The tests cover the
 * activation-failure dialog shown on opening, the symbologies and listener handed to the decoder
 * singleton, single and continuous modes, and the flash and close buttons. The service, engine and
 * client are started before each test, and the service is stopped after it.
 */
package com.belvomex.capture.socketcam.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.belvomex.capture.Event;
import com.belvomex.capture.R;
import com.belvomex.capture.engine.CaptureEngine;
import com.belvomex.capture.socketcam.engine.CaptureEngineC860;
import com.belvomex.capture.testing.Wire;
import com.belvomex.companion.CompanionService;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.plugins.decode.DecodeResultListener;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SocketCamC860ActivityTest {

    private final CompanionService service = new CompanionService();
    private int deviceHandle;
    private int client;

    @Before
    public void startEngine() throws Exception {
        service.start();
        deviceHandle = Wire.start(CaptureEngineC860.getInstance());
        client = Wire.listen(CaptureEngineC860.GUID);
    }

    @After
    public void stopService() {
        service.stop();
    }

    private SocketCamC860Activity open(boolean continuous) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SocketCamC860Activity.class)
                .putExtra(SocketCamBaseActivity.EXTRA_DEVICE_HANDLE, deviceHandle)
                .putExtra(SocketCamBaseActivity.DECODE_CONTINUOUS_MODE, continuous);
        return Robolectric.buildActivity(SocketCamC860Activity.class, intent).setup().get();
    }

    private static void decode(SocketCamC860Activity activity, String text) {
        // Builds one result from the text's UTF-8 bytes with id 5. The read is expected to name
        // the symbology as SYMBOLOGY_NAMES[5], taken from that id.
        activity.onHSMDecodeResult(new HSMDecodeResult[] {new HSMDecodeResult(text.getBytes(StandardCharsets.UTF_8), 5, "Code 128")});
    }

    @Test
    public void refusedActivationShowsTheDialogWhoseButtonsFinish() {
        SocketCamC860Activity activity = open(false);
        // The activation-failed dialog is showing as soon as the activity opens. Its positive
        // button starts the contact page and finishes, while the negative button only finishes.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_activation_failed), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://vendor.example/contact-us", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());

        SocketCamC860Activity cancelled = open(false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void decoderIsGivenTheEnginesSymbologies() {
        SocketCamC860Activity activity = open(false);
        // getInstance returns the decoder the activity configured. Every format id the engine
        // reports must appear, as an int, in its mSymbologies, and the activity must be among its
        // result listeners.
        HSMDecoder decoder = HSMDecoder.getInstance(activity);
        for (Long id : CaptureEngineC860.getInstance().getSupportedBarcodeFormats(deviceHandle)) {
            assertTrue(ReflectionHelpers.<Set<Integer>>getField(decoder, "mSymbologies").contains(id.intValue()));
        }
        assertTrue(ReflectionHelpers.<List<DecodeResultListener>>getField(decoder, "mResultListeners").contains(activity));
    }

    @Test
    public void aSingleResultReachesTheEngineAndFinishes() throws Exception {
        SocketCamC860Activity activity = open(false);
        decode(activity, "C860-1");
        JSONObject read = Wire.nextRead(client);
        assertEquals("C860-1", Wire.text(read));
        assertEquals(5, read.getInt("id"));
        assertEquals(CaptureEngine.SYMBOLOGY_NAMES[5], read.getString("name"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void continuousModeDropsAnImmediateRepeat() throws Exception {
        // The same repeat rule as on the C820 applies: A, A, B yields reads A then B, and the
        // activity stays open.
        SocketCamC860Activity activity = open(true);
        decode(activity, "C860-A");
        decode(activity, "C860-A");
        decode(activity, "C860-B");
        assertEquals("C860-A", Wire.text(Wire.nextRead(client)));
        assertEquals("C860-B", Wire.text(Wire.nextRead(client)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void flashGoesToTheDecoderAndCloseCancels() throws Exception {
        SocketCamC860Activity activity = open(false);
        activity.findViewById(R.id.ivFlash).performClick();
        // The flash state is read from the decoder's mFlashOn field, which flips on each click.
        assertTrue(ReflectionHelpers.<Boolean>getField(HSMDecoder.getInstance(activity), "mFlashOn"));
        activity.findViewById(R.id.ivFlash).performClick();
        assertFalse(ReflectionHelpers.<Boolean>getField(HSMDecoder.getInstance(activity), "mFlashOn"));
        activity.findViewById(R.id.ivClose).performClick();
        // Close sends a scan-canceled event to the client and then finishes the activity.
        Wire.nextEvent(client, Event.ID_SCAN_CANCELED);
        assertTrue(activity.isFinishing());
    }
}
