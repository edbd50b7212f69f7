/*
 * Exercises the CipherLab RFID peripheral under Robolectric. Each test builds it from a device
 * whose CipherLabRFID properties are enabled, then drives it through its public calls and through
 * the broadcasts the reader's service would send. Outcomes are read from two places. One is the
 * RfidManager the peripheral holds, whose switch, mode, filter and power getters show what the
 * peripheral set. The other is the JSON strings the device passes to sendJavascript, collected in
 * order by the recorder. Broadcasts are only delivered when the main looper is idled, so every
 * broadcast and every off-main tag operation idles it explicitly.
 */
package com.midanor.tracerplus.plugin.device.peripheral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.belvomex.capture.testing.Wire;
import com.cipherlab.rfid.Gen2Settings;
import com.cipherlab.rfid.RFIDMode;
import com.cipherlab.rfid.ScanMode;
import com.cipherlab.rfid.SessionSettings;
import com.cipherlab.rfid.WorkMode;
import com.cipherlab.rfidapi.RfidManager;
import com.midanor.tracerplus.plugin.device.PTS_Device;
import com.midanor.tracerplus.plugin.device.PTS_DeviceContext;
import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral.ePTS_DataCollectorType;
import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_Rfid.ePTS_LockBank;
import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_Rfid.ePTS_LockType;
import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_Rfid.ePTS_MemBank;
import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_Rfid.ePTS_RfidScanStop;
import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_Rfid.ePTS_TagSession;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PTS_DevicePeripheral_CipherLabRfidTest {

    private static final String EPC = "E2000017221101441890";

    /**
     * A set-up Robolectric activity that the peripheral can register its broadcast receivers on
     * and that tests send broadcasts through.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Collects every JSON string the device sends to JavaScript; nextEvent takes them in arrival
     * order.
     */
    private final Wire.Recorder<String> javascript = new Wire.Recorder<>();
    private PTS_DevicePeripheral_CipherLabRfid peripheral;
    /**
     * The peripheral's own RfidManager, taken after initialize so its getters show the settings
     * the peripheral applied.
     */
    private RfidManager reader;

    /**
     * Builds a device whose config has a CipherLabRFID entry with the given enabled flag and
     * scanAllMemBanks on; the same name comes back as deviceType in tag events.
     */
    private PTS_Device device(boolean enabled) throws Exception {
        JSONObject properties = new JSONObject().put("enabled", enabled).put("scanAllMemBanks", true);
        return new PTS_Device(new PTS_DeviceContext() {
            public Activity getActivity() { return activity; }
            public void sendJavascript(String json) { javascript.add(json); }
        }, new JSONObject().put("CipherLabRFID", properties));
    }

    @Before
    public void initialize() throws Exception {
        PTS_Device device = device(true);
        peripheral = new PTS_DevicePeripheral_CipherLabRfid(device);
        // An enabled config must initialize successfully; with a disabled one initialize returns
        // false, as aDisabledPeripheralDoesNotInitialize checks.
        assertTrue(peripheral.initialize(device));
        reader = peripheral.m_pRfidManager;
    }

    private JSONObject nextEvent() throws Exception {
        String json = javascript.next();
        // The device may send either a single object or an array of events; for an array only the
        // first element is examined.
        return json.startsWith("[") ? new JSONArray(json).getJSONObject(0) : new JSONObject(json);
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        // Robolectric queues the broadcast on the main looper, so idling it here runs the
        // registered receivers before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Simulates a tag read: EPC and rssi come from the caller, while the user memory data is fixed
     * at lower-case "0a0b", which the uppercase test expects as "0A0B".
     */
    private void tagData(String epc, double rssi) {
        broadcast(new Intent("com.cipherlab.rfidservice.SERVICE_TAG_DATA").putExtra("EPC", epc)
                .putExtra("ReadData", "0a0b").putExtra("rssi", rssi));
    }

    /** Runs a tag operation as the app shell does, off the main thread, while the main thread delivers the reader's broadcasts. */
    private static boolean offMain(Callable<Boolean> operation) throws Exception {
        FutureTask<Boolean> task = new FutureTask<>(operation);
        new Thread(task).start();
        // Pauses 5 ms between passes and idles the main looper on each pass until the task reports
        // done.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Returns the operation's result, or rethrows its exception wrapped in an
        // ExecutionException.
        return task.get();
    }

    @Test
    public void enableTurnsTheReaderOnWithTheSettings() {
        // With the eTagRead stop condition and session S2, the reader is expected in single scan
        // and single-tag mode at power 20.
        peripheral.enable(20, 0, 100, ePTS_RfidScanStop.eTagRead, ePTS_TagSession.S2, false);
        assertEquals(1, reader.GetRFIDSwitchStatus());
        assertEquals(RFIDMode.Inventory, reader.GetRFIDMode());
        Gen2Settings settings = new Gen2Settings();
        reader.GetGen2(settings);
        assertEquals(SessionSettings.S2, settings.Session);
        assertEquals(ScanMode.Single, reader.GetScanMode());
        assertEquals(WorkMode.SingleTagMode, reader.GetWorkMode());
        assertEquals(20, reader.GetTxPower());

        // Enabling again with eTriggerRelease and S1 switches the same reader to continuous scan
        // and multi-tag mode.
        peripheral.enable(20, 0, 100, ePTS_RfidScanStop.eTriggerRelease, ePTS_TagSession.S1, false);
        assertEquals(ScanMode.Continuous, reader.GetScanMode());
        assertEquals(WorkMode.MultiTagMode, reader.GetWorkMode());
    }

    @Test
    public void tagDataReachesJavascriptInUpperCase() throws Exception {
        // Lower-case EPC and a fractional rssi: the event must carry the EPC upper-cased and an
        // rssi readable as the int -41.
        tagData("e200abc", -41.0);
        JSONObject event = nextEvent();
        assertEquals("rfid", event.getString("event"));
        assertEquals("E200ABC", event.getString("eventData"));
        assertEquals("0A0B", event.getString("userMemBank"));
        assertEquals("CipherLabRFID", event.getString("deviceType"));
        assertEquals(-41, event.getInt("rssi"));
    }

    @Test
    public void aTagMaskSendsReadsToTheGeigerUntilCleared() throws Exception {
        peripheral.enable(30, 0, 20, ePTS_RfidScanStop.eTagRead, ePTS_TagSession.S0, true);
        // The mask "e200" is expected to switch on the included-EPC filter with pattern length 16
        // in the low byte and 0 in the high byte.
        peripheral.setTagMask("e200");
        assertEquals(1, reader.GetIncludedEPCFilter().Enable);
        assertEquals(16, reader.GetIncludedEPCFilter().PatternLength_LSB);
        assertEquals(0, reader.GetIncludedEPCFilter().PatternLength_MSB);
        // A read matching the mask now yields an rfidGeiger event carrying the rssi, not an rfid
        // event.
        tagData("E200ABC", -35.0);
        JSONObject event = nextEvent();
        assertEquals("rfidGeiger", event.getString("event"));
        assertEquals(-35, event.getInt("rssi"));

        // Taken before the mask is cleared so the test can still wait on this same thread
        // afterwards.
        PTS_DevicePeripheral_Rfid.PTS_GeigerThread geiger = peripheral.m_pGeigerThread;
        // An empty mask turns the filter off and returns the reader to comprehensive single-scan
        // mode. It is also expected to let the geiger thread end within the 2 s join.
        peripheral.setTagMask("");
        assertEquals(0, reader.GetIncludedEPCFilter().Enable);
        assertEquals(WorkMode.ComprehensiveMode, reader.GetWorkMode());
        assertEquals(ScanMode.Single, reader.GetScanMode());
        geiger.join(2000);
        assertFalse(geiger.isAlive());
    }

    @Test
    public void writtenDataReadsBackAndPowerIsRestored() throws Exception {
        peripheral.enable(ePTS_DataCollectorType.RFID);
        // Power 12 is set first so the test can check that each tag operation leaves the power at
        // 12 afterwards.
        peripheral.setRadioPower(12);
        StringBuilder results = new StringBuilder();
        // Write then read back the same value from the user bank, both off the main thread;
        // results is shared, so the two success messages are concatenated without a separator.
        assertTrue(offMain(() -> peripheral.writeToTag(EPC, "1234ABCD", ePTS_MemBank.eUser, results, 0, 2, "")));
        assertEquals(12, reader.GetTxPower());
        StringBuilder data = new StringBuilder();
        assertTrue(offMain(() -> peripheral.readTag(EPC, ePTS_MemBank.eUser, data, results, 0, 2, "")));
        assertEquals("1234ABCD", data.toString());
        assertEquals("Tag write successfulTag read successful", results.toString());
        assertEquals(12, reader.GetTxPower());
    }

    @Test
    public void lockReportsSuccess() {
        peripheral.enable(ePTS_DataCollectorType.RFID);
        StringBuilder results = new StringBuilder();
        // Unlike the write and read, the lock is called directly on the test thread.
        assertTrue(peripheral.lockTag(EPC, ePTS_LockBank.eUser, ePTS_LockType.eLock, "00000000", results));
        assertEquals("Tag lock successful", results.toString());
    }

    @Test
    public void radioPowerIsClampedTo5To30() {
        // Values outside 5 to 30 are clamped: 1 becomes 5 and 31 becomes 30.
        peripheral.setRadioPower(1);
        assertEquals(5, reader.GetTxPower());
        peripheral.setRadioPower(31);
        assertEquals(30, reader.GetTxPower());
    }

    @Test
    public void triggerKeyFiresPressAndRelease() throws Exception {
        String action = "com.cipherlab.keymappingmanager.SEND_KMPKEY_EVENT";
        // A key-mapping broadcast with key code 545 going down must fire triggerPress; the
        // matching up event fires triggerRelease.
        broadcast(new Intent(action).putExtra("KeyCode_Data", new KeyEvent(KeyEvent.ACTION_DOWN, 545)));
        assertEquals("triggerPress", nextEvent().getString("event"));
        broadcast(new Intent(action).putExtra("KeyCode_Data", new KeyEvent(KeyEvent.ACTION_UP, 545)));
        JSONObject release = nextEvent();
        assertEquals("triggerRelease", release.getString("event"));
        // The release event also reports the data collector mode as the ordinal of
        // ePTS_DeviceMode.Rfid.
        assertEquals(PTS_DevicePeripheral.ePTS_DeviceMode.Rfid.ordinal(), release.getInt("dataCollectorMode"));
    }

    @Test
    public void disableAndShutdownTurnOffAndUnregister() {
        peripheral.enable(ePTS_DataCollectorType.RFID);
        assertTrue(peripheral.disable(ePTS_DataCollectorType.RFID));
        assertEquals(0, reader.GetRFIDSwitchStatus());
        assertTrue(peripheral.shutdown());
        // After shutdown a tag broadcast must produce no JavaScript at all, showing the receivers
        // are no longer registered.
        tagData("E200ABC", -41.0);
        assertTrue(javascript.isEmpty());
    }

    @Test
    public void aDisabledPeripheralDoesNotInitialize() throws Exception {
        PTS_Device device = device(false);
        assertFalse(new PTS_DevicePeripheral_CipherLabRfid(device).initialize(device));
    }

    @Test
    public void aReadWithNoAnswerFails() {
        StringBuilder results = new StringBuilder();
        // The reader was never enabled in this test, so the read is expected to fail with a
        // message giving -1 and the switched-off state.
        assertFalse(peripheral.readTag(EPC, ePTS_MemBank.eEPC, new StringBuilder(), results, -1, -1, ""));
        assertEquals("Failed reading tag memory bank: -1 - RFID is switched off", results.toString());
    }

    @Test
    public void anInvalidMemoryBankFails() {
        StringBuilder results = new StringBuilder();
        // Writing to the TID bank is rejected with its own message rather than a reader error.
        assertFalse(peripheral.writeToTag(EPC, "1234", ePTS_MemBank.eTID, results, 0, 1, ""));
        assertEquals("Invalid memory bank for write operation.", results.toString());
    }
}
