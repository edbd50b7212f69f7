/*
 * Drives SocketCamC820Activity under Robolectric with the C820 engine running against the
 * companion service and a capture client listening on the engine's guid. A scan is simulated by
 * pushing a generated QR preview frame into the shadow camera's preview callback, and reads are
 * checked by polling that client's decoded-data events. Other tests click the flash, close and
 * menu views, check the top padding taken from a size extra, and follow the upgrade dialogs, the
 * broadcast and the started activities. Each test starts the service, engine and client first, and
 * the service is stopped after it.
 */
package com.belvomex.capture.socketcam.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belvomex.capture.R;
import com.belvomex.capture.engine.CaptureEngine;
import com.belvomex.capture.socketcam.engine.CaptureEngineC820;
import com.belvomex.capture.socketcam.utilities.DataSourceSharedPreference;
import com.belvomex.capture.testing.Wire;
import com.belvomex.companion.CompanionService;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SocketCamC820ActivityTest {

    private final CompanionService service = new CompanionService();
    private int deviceHandle;
    private int client;

    @Before
    public void startEngine() throws Exception {
        service.start();
        deviceHandle = Wire.start(CaptureEngineC820.getInstance());
        // This client receives the C820 device's events, so reads and cancels from the activity
        // can be checked from the service side.
        client = Wire.listen(CaptureEngineC820.GUID);
    }

    @After
    public void stopService() {
        service.stop();
    }

    private SocketCamC820Activity open(boolean continuous, Integer size) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SocketCamC820Activity.class)
                .putExtra(SocketCamBaseActivity.EXTRA_DEVICE_HANDLE, deviceHandle)
                .putExtra(SocketCamBaseActivity.DECODE_CONTINUOUS_MODE, continuous);
        // The size extra is only added when given, so passing null exercises the case where it is
        // missing.
        if (size != null) intent.putExtra(SocketCamBaseActivity.CAM_CUSTOMIZE_DP_SIZE, size);
        // setup takes the activity through create, start and resume, so its camera and views exist
        // by the time it is returned.
        return Robolectric.buildActivity(SocketCamC820Activity.class, intent).setup().get();
    }

    private static Camera camera(SocketCamC820Activity activity) {
        // Reads the private mCamera field through reflection, because its shadow is what replays
        // preview frames.
        return ReflectionHelpers.getField(activity.socketCamView, "mCamera");
    }

    private static void scan(SocketCamC820Activity activity, String text) throws Exception {
        // Wire.frame draws the QR code into a 640x480 NV21 frame, which is delivered as though the
        // camera preview produced it.
        shadowOf(camera(activity)).invokePreviewCallback(Wire.frame(text));
    }

    @Test
    public void showsItsName() {
        assertEquals("SocketCam C820", ((TextView) open(false, null).findViewById(R.id.camDeviceName)).getText().toString());
    }

    @Test
    public void aSingleReadReachesTheServiceAndFinishes() throws Exception {
        SocketCamC820Activity activity = open(false, null);
        scan(activity, "HELLO-1");
        // In single mode the read reaches the client with the scanned text and the name "QR Code".
        // The barcode view then gets an animation and the activity finishes.
        JSONObject read = Wire.nextRead(client);
        assertEquals("HELLO-1", Wire.text(read));
        assertEquals("QR Code", read.getString("name"));
        assertNotNull(activity.findViewById(R.id.barcodeView).getAnimation());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noEnabledSymbologyReadsNothing() throws Exception {
        HashMap<String, Integer> settings = new HashMap<>();
        // With every symbology set to 0 nothing is enabled, so the frame yields no read: no
        // animation runs and the activity stays open.
        for (String name : CaptureEngine.SYMBOLOGY_NAMES) settings.put(name, 0);
        new DataSourceSharedPreference(RuntimeEnvironment.getApplication()).set("SocketCam C820", settings);
        SocketCamC820Activity activity = open(false, null);
        scan(activity, "HELLO-0");
        assertNull(activity.findViewById(R.id.barcodeView).getAnimation());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void continuousModeStaysAndDropsAnImmediateRepeat() throws Exception {
        SocketCamC820Activity activity = open(true, null);
        // In continuous mode a read equal to the one just before it is dropped. Scans A, A, B give
        // two reads, A then B, and the activity stays open.
        scan(activity, "READ-A");
        scan(activity, "READ-A");
        scan(activity, "READ-B");
        assertEquals("READ-A", Wire.text(Wire.nextRead(client)));
        assertEquals("READ-B", Wire.text(Wire.nextRead(client)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void flashButtonTogglesTheTorchAndIcon() {
        SocketCamC820Activity activity = open(false, null);
        View flash = activity.findViewById(R.id.ivFlash);
        // Each click toggles the flash: the first sets torch mode and the "on" icon, the second
        // sets flash off and the "off" icon.
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flashlight_on, shadowOf(activity.ivFlash.getDrawable()).getCreatedFromResId());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flashlight_off, shadowOf(activity.ivFlash.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void closeButtonCancelsAndFinishes() throws Exception {
        SocketCamC820Activity activity = open(false, null);
        activity.findViewById(R.id.ivClose).performClick();
        // Close sends a scan-canceled event to the client. nextEvent fails if none of the next ten
        // events carries that id.
        Wire.nextEvent(client, com.belvomex.capture.Event.ID_SCAN_CANCELED);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sizeExtraPadsTheViewOnlyFrom1To180() {
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        // The padding is the size in dp turned into pixels and rounded, as size * density + 0.5
        // cast to int; at density 1.0, 100 gives 100 px. Sizes 0 and 181 lie outside 1 to 180 and
        // leave no padding.
        assertEquals((int) (100 * density + 0.5f), open(false, 100).findViewById(R.id.parentCamView).getPaddingTop());
        assertEquals(0, open(false, 0).findViewById(R.id.parentCamView).getPaddingTop());
        assertEquals(0, open(false, 181).findViewById(R.id.parentCamView).getPaddingTop());
    }

    private static void choose(SocketCamC820Activity activity, int item) {
        // Clicks the menu button, then calls the latest popup's item listener directly with the
        // chosen item.
        activity.findViewById(R.id.btn_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void upgradeSendsTheBroadcastAndFallsBackToTheStore() throws Exception {
        // With checkActivities on, starting an activity that nothing resolves fails. This is the
        // condition under which the test expects the version error dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        SocketCamC820Activity activity = open(false, null);
        Wire.Recorder<String> broadcasts = new Wire.Recorder<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { broadcasts.add(intent.getAction()); }
        };
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
        // Registers for the upgrade action on the local broadcast manager so the broadcast can be
        // recorded. The receiver is removed in finally even if an assertion fails.
        manager.registerReceiver(receiver, new IntentFilter("com.belvomex.capture.android.ACTION_SOCKETCAM_UPGRADE_TIME"));
        try {
            choose(activity, R.id.menu_upgrade);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the work posted by the click before the broadcast is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("com.belvomex.capture.android.ACTION_SOCKETCAM_UPGRADE_TIME", broadcasts.next());
            AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.error_companion_version), shadowOf(upgrade).getMessage().toString());
            // Activity checking is turned off before the second confirm, so the store-page intent
            // is recorded and can be read back.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
            upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("https://play.google.com/store/apps/details?id=com.belvomex.companion",
                    shadowOf(activity).getNextStartedActivity().getDataString());
        } finally {
            manager.unregisterReceiver(receiver);
        }
    }

    @Test
    public void upgradeOpensTheCompanionLinkAndMenuPagesOpen() {
        SocketCamC820Activity activity = open(false, null);
        choose(activity, R.id.menu_about);
        // The about and survey items each start a view intent carrying their own page link.
        assertEquals("https://vendor.example/sdk-about", shadowOf(activity).getNextStartedActivity().getDataString());
        choose(activity, R.id.menu_survey);
        assertEquals("https://vendor.example/sdk-feedback", shadowOf(activity).getNextStartedActivity().getDataString());
        choose(activity, R.id.menu_upgrade);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without activity checking, confirming the upgrade starts the companion link, whose appId
        // parameter begins with "android:", and the activity finishes.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("sktcompanion://entitlements/c860?appId=android:"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuButtonIsGoneBelowApi29() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 28 and restored in finally so later code sees the real level. At 28
        // the menu button is GONE, and at the restored level it is visible.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            assertEquals(View.GONE, open(false, null).findViewById(R.id.btn_menu).getVisibility());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(View.VISIBLE, open(false, null).findViewById(R.id.btn_menu).getVisibility());
    }
}
