/*
 * Drives one end-to-end run under Robolectric. It starts a CompanionService and the C820 engine,
 * then builds a bare host activity and a PTS_Device whose context collects every JavaScript event
 * into a queue, and initializes a Socket and a CipherLab RFID peripheral on that device. It then
 * feeds a barcode frame to the scan screen, and a tag broadcast and trigger key events to the
 * host. It also runs a tag write and read from a worker thread. Each stage is checked by waiting
 * for a matching JavaScript event or by printing results, and the peripherals are shut down before
 * the service stops.
 */
package com.midanor.tracerplus.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;

import com.belvomex.capture.R;
import com.belvomex.capture.socketcam.engine.CaptureEngineC820;
import com.belvomex.capture.socketcam.view.SocketCamBaseActivity;
import com.belvomex.capture.socketcam.view.SocketCamC820Activity;
import com.belvomex.capture.testing.Wire;
import com.belvomex.companion.CompanionService;
import com.midanor.tracerplus.plugin.device.PTS_Device;
import com.midanor.tracerplus.plugin.device.PTS_DeviceContext;
import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral;
import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_CipherLabRfid;
import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_Rfid;
import com.midanor.tracerplus.plugin.device.peripheral.PTS_DevicePeripheral_Socket;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramServiceConfig$_CC;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app shell's part, end to end: the Companion service (its stand-in), the C820 engine and
 * screen, the Socket and CipherLab peripherals of one PTS_Device, and the MINA forwarder.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellExample {

    /**
     * Filled by sendJavascript of the device context below and drained by await; the queue is
     * unbounded, so adding to it never blocks the caller.
     */
    private final BlockingQueue<String> javascript = new LinkedBlockingQueue<>();

    /** Waits for the next JavaScript event whose text holds the given piece. */
    private void await(String piece) throws InterruptedException {
        // Each poll waits up to 10 seconds and the wait restarts after every event, so only 10
        // seconds with no event at all ends the loop. Events that do not match are discarded, so a
        // later await sees only events that arrive after this match.
        for (String json; (json = javascript.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (json.contains(piece)) return;
        }
        throw new IllegalStateException("no JavaScript event with " + piece);
    }

    @Test
    public void run() throws Exception {
        CompanionService service = new CompanionService();
        service.start();
        // Wire.start returns the device handle that the scan screen receives as
        // EXTRA_DEVICE_HANDLE further down.
        int deviceHandle = Wire.start(CaptureEngineC820.getInstance());
        System.out.println("Example: C820 engine started, device handle " + deviceHandle);

        Activity shell = Robolectric.buildActivity(Activity.class).setup().get();
        // Socket is enabled with autoConnect, while CipherLabRFID is only enabled; the JSON goes
        // to PTS_Device together with the context below.
        JSONObject properties = new JSONObject()
                .put("Socket", new JSONObject().put("enabled", true).put("autoConnect", true))
                .put("CipherLabRFID", new JSONObject().put("enabled", true));
        PTS_Device device = new PTS_Device(new PTS_DeviceContext() {
            public Activity getActivity() { return shell; }
            public void sendJavascript(String json) {
                System.out.println("Example: JavaScript <- " + json);
                javascript.add(json);
            }
        }, properties);
        PTS_DevicePeripheral_Socket socket = new PTS_DevicePeripheral_Socket(device);
        PTS_DevicePeripheral_CipherLabRfid rfid = new PTS_DevicePeripheral_CipherLabRfid(device);
        // Java evaluates the concatenation left to right, so the Socket peripheral is initialized
        // before the CipherLab one.
        System.out.println("Example: Socket initialized " + socket.initialize(device) + ", CipherLab initialized " + rfid.initialize(device));
        // Blocks until an event containing bcPeripheralConnected arrives, dropping any events
        // before it.
        await("bcPeripheralConnected");

        Intent scan = new Intent(shell, SocketCamC820Activity.class).putExtra(SocketCamBaseActivity.EXTRA_DEVICE_HANDLE, deviceHandle);
        SocketCamC820Activity screen = Robolectric.buildActivity(SocketCamC820Activity.class, scan).setup().get();
        // the camera the screen opened, handed one preview frame
        Camera camera = ReflectionHelpers.getField(screen.findViewById(R.id.barcode_scanner), "mCamera");
        // Wire.frame builds a preview frame for the text, and the shadow camera hands it to the
        // preview callback the screen registered; the next await expects that text back in a
        // JavaScript event.
        shadowOf(camera).invokePreviewCallback(Wire.frame("TRACERPLUS-0001"));
        await("TRACERPLUS-0001");

        // Enables the RFID data collector before the tag and key broadcasts are sent.
        rfid.enable(PTS_DevicePeripheral.ePTS_DataCollectorType.RFID);
        shell.sendBroadcast(new Intent("com.cipherlab.rfidservice.SERVICE_TAG_DATA")
                .putExtra("EPC", "e2000017221101441890").putExtra("ReadData", "cafe").putExtra("rssi", -52.0));
        // Sends a down event and then an up event for key code 545, each in its own broadcast;
        // triggerRelease is awaited after both.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            shell.sendBroadcast(new Intent("com.cipherlab.keymappingmanager.SEND_KMPKEY_EVENT")
                    .putExtra("KeyCode_Data", new KeyEvent(action, 545)));
        }
        // Runs the work queued on the main looper, where the broadcasts reach their receivers,
        // before waiting on the events they cause.
        shadowOf(Looper.getMainLooper()).idle();
        await("triggerRelease");

        StringBuilder results = new StringBuilder();
        StringBuilder data = new StringBuilder();
        // the shell runs tag operations off the main thread, which delivers the reader's answers
        FutureTask<Boolean> tagWork = new FutureTask<>(() ->
                rfid.writeToTag("E2000017221101441890", "0123ABCD", PTS_DevicePeripheral_Rfid.ePTS_MemBank.eUser, results, 0, 2, "")
                        && rfid.readTag("E2000017221101441890", PTS_DevicePeripheral_Rfid.ePTS_MemBank.eUser, data, results, 0, 2, ""));
        new Thread(tagWork).start();
        // The test thread keeps idling the main looper so work queued there runs while the worker
        // waits; the 5 ms sleep keeps the loop from spinning.
        while (!tagWork.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // get rethrows any exception from the task wrapped in an ExecutionException.
        System.out.println("Example: tag write and read " + tagWork.get() + ": " + results + ", user memory " + data);

        // Prints the simple class name of the session config that the default getSessionConfig
        // returns for a new DatagramAcceptorConfig.
        System.out.println("Example: MINA datagram session config "
                + DatagramServiceConfig$_CC.$default$getSessionConfig(new DatagramAcceptorConfig()).getClass().getSimpleName());

        socket.shutdown();
        rfid.shutdown();
        service.stop();
    }
}
