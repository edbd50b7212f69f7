/*
 * Base class for the camera scanner screens. It reads the device handle and continuous-mode flag
 * from the launching Intent, sets up the shared overlay views and gives subclasses border-blink
 * and beep feedback. Subclasses call init before setContentView so the extras and engine are
 * ready, then call initUI once a layout holding the shared view IDs is set. The decode engine,
 * flash, cancel and device name come from the abstract hooks, and the close and flash buttons
 * drive them. The tone generator is created on the first beep and released in onDestroy.
 */
package com.belvomex.capture.socketcam.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belvomex.capture.R;
import com.belvomex.capture.engine.CaptureEngine;

public abstract class SocketCamBaseActivity extends Activity {

    private static final String TAG = SocketCamBaseActivity.class.getSimpleName();
    /**
     * Intent extra holding a preview margin in dp; initUI applies only values from 1 to 180.
     */
    public static final String CAM_CUSTOMIZE_DP_SIZE = "CAM_CUSTOMIZE_DP_SIZE";
    public static final int CAM_CUSTOMIZE_DP_SIZE_VALUE = 120;

    private static final float ALPHA_ANIMATION_START = 0.0f;
    private static final float ALPHA_ANIMATION_END = 1.0f;
    private RelativeLayout parentCamView;
    private TextView camDeviceName;
    ImageView ivFlash;
    /**
     * Tracks the flash button's state only; initUI resets it to off, and it is never read back
     * from the hardware.
     */
    boolean isFlashOn = false;
    private View borderView;

    // Constants for Tone Generator
    private static final int TONE_GENERATOR_VOLUME = 100;
    private static final int TONE_GENERATOR_DURATION = 150;
    private ToneGenerator toneGenerator;

    /**
     * Set from the DECODE_CONTINUOUS_MODE extra in init and false when the extra is absent;
     * subclasses use it to decide whether to keep scanning after a read.
     */
    protected boolean isScanContinuousMode;

    public static final String DECODE_CONTINUOUS_MODE = "DECODE_CONTINUOUS_MODE";
    public static final String EXTRA_DEVICE_HANDLE = "EXTRA_DEVICE_HANDLE";

    protected CaptureEngine captureEngine;
    protected int deviceHandle;

    protected void init(){
        // A missing extra gives handle 0, and subclasses pass that value on to the engine.
        deviceHandle = getIntent().getIntExtra(EXTRA_DEVICE_HANDLE, 0);
        isScanContinuousMode = getIntent().getBooleanExtra(DECODE_CONTINUOUS_MODE, false);
        // The engine is fetched through the subclass hook here, so it is set before initUI or any
        // decode callback.
        captureEngine = getCaptureEngine();
    }

    protected void initUI(){

        // These lookups need a layout holding these IDs, so setContentView must run before initUI.
        parentCamView = findViewById(R.id.parentCamView);
        borderView = findViewById(R.id.barcodeView);
        camDeviceName = findViewById(R.id.camDeviceName);
        ivFlash = findViewById(R.id.ivFlash);
        ImageView ivClose = findViewById(R.id.ivClose);
        camDeviceName.setText(getCamDeviceName());

        checkIfFlashAvailable();

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The subclass reports the cancellation before the screen closes.
                cancelDecode();
                finish();
            }
        });

        isFlashOn = false;
        ivFlash.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_flashlight_off));
        ivFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips between on and off, calling setFlash and swapping the icon to
                // match.
                if (isFlashOn) {
                    setFlash(false);
                    isFlashOn = false;
                    ivFlash.setImageDrawable(ContextCompat.getDrawable(SocketCamBaseActivity.this,
                            R.drawable.ic_flashlight_off));

                } else {
                    setFlash(true);
                    ivFlash.setImageDrawable(ContextCompat.getDrawable(SocketCamBaseActivity.this,
                            R.drawable.ic_flashlight_on));
                    isFlashOn = true;
                }
            }
        });

        if (getIntent().getExtras() != null) {
            int defaultCameraSize = 0;
            // A missing or zero value leaves the padding unchanged, and so does a value outside 1
            // to 180, such as 200.
            int camSize = getIntent().getExtras().getInt(CAM_CUSTOMIZE_DP_SIZE, defaultCameraSize);

            if (camSize > defaultCameraSize && camSize <= 180) {
                setCustomCamSize(camSize);
            }
        }
    }


    private void setCustomCamSize(int size) {
        if (size > 0) {
            float density = getResources().getDisplayMetrics().density;
            // Converts dp to pixels with rounding: 120 dp at density 2.0 gives 240.5, which is
            // truncated to 240 px.
            int margin = (int) (size * density + 0.5f);
            int orientation = getResources().getConfiguration().orientation;
            // Portrait pads top and bottom and landscape pads left and right; any other
            // orientation leaves the padding untouched.
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
                parentCamView.setPadding(0, margin, 0, margin);
            else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                parentCamView.setPadding(margin, 0, margin, 0);
        }
    }

    protected abstract void cancelDecode();

    private void checkIfFlashAvailable() {
        // Any exception here is swallowed, and the button keeps the visibility the layout gave it.
        try {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                ivFlash.setVisibility(View.VISIBLE);
            } else {
                ivFlash.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Implement this in sub classes to set decoder engine
     */
    protected abstract CaptureEngine getCaptureEngine();

    /**
     * Implement this in sub classes to set their respective device names
     */
    protected abstract String getCamDeviceName();

    /**
     * Implement the way to turn device flash ON or OFF
     *
     * @param isFlashEnabled - To inform the flash is enabled or not
     */
    protected abstract void setFlash(boolean isFlashEnabled);

    /**
     * Animation for highlighter view of camera preview
     */
    protected void blinkBorderView() {
        // Fades the border from fully transparent to opaque over 200 ms, giving one pulse per
        // call.
        AlphaAnimation alphaAnim = new AlphaAnimation(ALPHA_ANIMATION_START, ALPHA_ANIMATION_END);
        alphaAnim.setDuration(200);
        borderView.startAnimation(alphaAnim);
    }

    /**
     * Tone generator for SocketCam beep
     */
    protected void beep() {
        // Plays on the music stream at volume 100 (of 0 to 100) for 150 ms, with one generator
        // for every call, released in onDestroy.
        if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, TONE_GENERATOR_VOLUME);
        // The generator is created on first use and kept, so later beeps reuse the same instance.
        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, TONE_GENERATOR_DURATION);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the generator's audio resources; the field stays null if beep never ran.
        if (toneGenerator != null) toneGenerator.release();
    }

    protected void launchAbout(){
        // Opens the about page in whichever app handles web links.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/sdk-about"));
        startActivity(intent);
    }

    protected void launchSurvey(){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/sdk-feedback"));
        startActivity(intent);
    }
}
