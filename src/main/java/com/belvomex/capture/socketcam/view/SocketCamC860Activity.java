/*
 * Runs the C860 camera scanner on the HSM decoder library, which needs the app activated with an
 * ID read from the manifest meta-data. init activates the entitlement, configures the decoder with
 * the engine's supported symbologies and its own display settings, and shows a contact dialog when
 * the lookup or activation fails. Between onStart and onStop the activity is registered as result
 * listener and passes accepted reads, with the device handle, to the capture engine. In continuous
 * mode it reports only reads that differ from the previous one; otherwise it reports one read and
 * closes.
 */
package com.belvomex.capture.socketcam.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.honeywell.barcode.CaptureRequestBuilderListener;
import com.honeywell.barcode.HSMDecodeComponent;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.license.ActivationManager;
import com.honeywell.license.ActivationResult;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.decode.DecodeResultListener;
import com.belvomex.capture.R;
import com.belvomex.capture.engine.CaptureEngine;
import com.belvomex.capture.socketcam.engine.CaptureEngineC860;

import java.util.Arrays;
import java.util.List;

public class SocketCamC860Activity extends SocketCamBaseActivity implements DecodeResultListener{

    private static final String TAG = SocketCamC860Activity.class.getSimpleName();
    private HSMDecodeComponent decodeComponent;
    private HSMDecoder hsmDecoder;
    public String entitlementID;
    /**
     * Last barcode bytes seen in continuous mode; it starts null, so the first read is always
     * reported.
     */
    byte[] previousData =null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        setContentView(R.layout.activity_socketcam_c860);
        initUI();

        decodeComponent = findViewById(R.id.barcode_scanner);

        // don't show SocketCam Menu for C860
        ImageButton btnMenu = findViewById(R.id.btn_menu);
        btnMenu.setVisibility(View.GONE);
    }

    @Override
    protected CaptureEngine getCaptureEngine() {
        return CaptureEngineC860.getInstance();
    }

    @Override
    protected void init() {
        // super.init must come first, because it sets captureEngine and deviceHandle used below.
        super.init();

        try {
            ApplicationInfo app = getApplicationContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            // The activation ID is read from the application's manifest meta-data under this name.
            entitlementID = (String) bundle.get("SWIFT_DECODER_ACTIVATION_ID");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to get entitlementID");
            showDialog();
        }

        //Entitling app
        if (ActivationManager.activateEntitlement(this, String.valueOf(entitlementID)) !=
                ActivationResult.SUCCESS) {
            // A failed activation only shows the dialog; the setup below still runs, and the
            // dialog's buttons close the screen.
            Log.e(TAG, "Activation failed");
            showDialog();
        }

        //Setting up the callback
        hsmDecoder = HSMDecoder.getInstance(getApplicationContext());
        // getInstance returns the decoder for the application context, and every setting below is
        // applied to that instance.
        hsmDecoder.setCaptureRequestBuilderListener(new CaptureRequestBuilderListener() {
            @Override
            public void OnCaptureRequestBuilderAvailable(CaptureRequest.Builder captureRequestBuilder) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                }
            }
        });

        // Each format ID the engine gives for this handle is narrowed to int and enabled; formats
        // not in the list keep whatever state the decoder had.
        List<Long> supportedFormats = captureEngine.getSupportedBarcodeFormats(deviceHandle);
        for (Long supportedFormat : supportedFormats) {
            hsmDecoder.enableSymbology(supportedFormat.intValue());
        }

        // The decoder's own flash and sound on decode are turned off, because this activity gives
        // feedback through blinkBorderView and beep.
        hsmDecoder.enableFlashOnDecode(false);
        hsmDecoder.enableSound(false);

        hsmDecoder.enableAimer(true);
        hsmDecoder.setAimerColor(Color.RED);
        hsmDecoder.setOverlayText("");
        hsmDecoder.setOverlayTextColor(Color.WHITE);
    }

    @Override
    protected void onStart(){
        // Pairs with onStop, so results are delivered only while the screen is visible.
        super.onStart();
        //Register the result callback
        hsmDecoder.addResultListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        //De-register the callback
        hsmDecoder.removeResultListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try{
            HSMLog.trace();
            // Clears the capture-request listener that init set on the decoder.
            hsmDecoder.setCaptureRequestBuilderListener(null);
            try {
                finish();
            } catch (Exception ignored) {
                Log.e(TAG, "Exception while finishing activity");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    protected String getCamDeviceName() {
        return getString(R.string.socketcam_c860);
    }

    @Override
    protected void setFlash(boolean isFlashEnabled) {
        if(hsmDecoder!= null)
            hsmDecoder.toggleFlash(isFlashEnabled);
    }

    @Override
    protected void cancelDecode() {
        // Tells the engine that this device's scan ended without data.
        captureEngine.onDataScanCanceled(deviceHandle);
    }

    @Override
    public void onHSMDecodeResult(HSMDecodeResult[] result) {
        Log.d(TAG,"Decoded -- Result : "+result.length);
        // Only the first entry of the result array is used, and these log lines assume at least
        // one entry.
        Log.d(TAG,"Decoded -- Symbology : "+result[0].getSymbologyId()+" - "+result[0].getSymbology());
        // Data will be in the 0'th index of the result array
        byte[] curData = result[0].getBarcodeDataBytes();

        if(isScanContinuousMode) {
            //Check if the data is same as previous
            if (!Arrays.equals(curData, previousData)) {
                blinkBorderView();
                beep();
                captureEngine.onDataScanned(deviceHandle, result[0].getBarcodeDataBytes(), result[0].getSymbologyId());
            }
            previousData = curData;
        }else{
            blinkBorderView();
            beep();
            captureEngine.onDataScanned(deviceHandle, result[0].getBarcodeDataBytes(), result[0].getSymbologyId());
            //De-register the callback
            hsmDecoder.removeResultListener(this);
            // After one reported read the listener is removed and the screen closes, so no second
            // result is handled.
            finish();
        }
    }

    /**
     * Both buttons close this activity, since the decoder could not be activated.
     */
    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.socketcam_c860);
        builder.setMessage(R.string.error_activation_failed);
        builder.setPositiveButton(R.string.contact_belvomex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the contact page in a web link handler before the screen finishes.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/contact-us"));
                startActivity(intent);
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        builder.create().show();
    }

}
