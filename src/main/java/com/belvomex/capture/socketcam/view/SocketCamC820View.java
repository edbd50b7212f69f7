/*
 * Shows the camera preview on a SurfaceView and runs each preview frame through a ZXing
 * MultiFormatReader. setupDecoderForDeviceHandle limits the reader to the formats the C820 engine
 * reports as enabled for a device handle. The preview starts only once the camera is open and the
 * surface exists, whichever comes second. Each decoded frame goes to the DecodeListener as UTF-8
 * bytes, with a symbology id that is the format's position in FORMATS.
 */
package com.belvomex.capture.socketcam.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belvomex.capture.socketcam.engine.CaptureEngineC820;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The C820's camera preview: decodes each preview frame with ZXing, limited to the symbologies
 * the engine has enabled, and hands a read to its DecodeListener.
 */
public class SocketCamC820View extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = SocketCamC820View.class.getSimpleName();

    /**
     * The ZXing format of each symbology, indexed by id as CaptureEngine.SYMBOLOGY_NAMES.
     */
    private static final List<BarcodeFormat> FORMATS = Arrays.asList(null, BarcodeFormat.AZTEC, BarcodeFormat.CODABAR,
            BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.DATA_MATRIX,
            BarcodeFormat.EAN_8, BarcodeFormat.EAN_13, BarcodeFormat.ITF, BarcodeFormat.PDF_417, BarcodeFormat.QR_CODE,
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E);

    public interface DecodeListener {
        void onDecoded(byte[] data, int symbologyId);
    }

    private final MultiFormatReader mReader = new MultiFormatReader();
    private DecodeListener mDecodeListener;
    private Camera mCamera;
    private boolean mTorchOn;
    private boolean mSurfaceReady;
    private boolean mNoFormats;

    public SocketCamC820View(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setupDecoderForDeviceHandle(int deviceHandle) {
        List<BarcodeFormat> formats = new ArrayList<>();
        // Each id from the engine is used directly as an index into FORMATS, so an id outside 0 to
        // 13 throws here.
        for (Long id : CaptureEngineC820.getInstance().getSupportedBarcodeFormats(deviceHandle)) {
            formats.add(FORMATS.get(id.intValue()));
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        mReader.setHints(hints);
        // ZXing's MultiFormatReader falls back to all of its readers when the format list is
        // empty, so this flag is what makes onPreviewFrame skip decoding for a handle with nothing
        // enabled.
        mNoFormats = formats.isEmpty();
    }

    public void setDecodeListener(DecodeListener listener) {
        mDecodeListener = listener;
    }

    public void startCamera() {
        if (mCamera != null) return;
        // Camera.open opens the first back-facing camera and returns null when there is none,
        // which leaves the view without a camera.
        mCamera = Camera.open();
        if (mCamera == null) {
            Log.e(TAG, "No camera");
            return;
        }
        mCamera.setPreviewCallback(this);
        // Applied on open because setTorchOn or setTorchOff may have been called while no camera
        // was held; at that point they only record the setting.
        applyTorch();
        if (mSurfaceReady) {
            startPreview(getHolder());
        }
    }

    public void stopCamera() {
        if (mCamera == null) return;
        // Clearing the callback before release keeps onPreviewFrame from being called with a
        // released camera.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    public void setTorchOn() {
        mTorchOn = true;
        applyTorch();
    }

    public void setTorchOff() {
        mTorchOn = false;
        applyTorch();
    }

    private void applyTorch() {
        if (mCamera == null) return;
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setFlashMode(mTorchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(parameters);
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Unable to start the preview", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mCamera != null) startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        // Only the preview stops here; the camera stays open so the next surfaceCreated can
        // restart it.
        if (mCamera != null) mCamera.stopPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mDecodeListener == null || mNoFormats) return;
        // PlanarYUVLuminanceSource takes the first width times height bytes as luminance, which is
        // the Y plane at the front of an NV21 preview frame; the crop covers the whole frame.
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
            // The id is the format's index in FORMATS; for example QR_CODE gives 11.
            mDecodeListener.onDecoded(result.getText().getBytes(StandardCharsets.UTF_8), FORMATS.indexOf(result.getBarcodeFormat()));
        } catch (NotFoundException e) {
            // no barcode in this frame
        } finally {
            // Resetting after every frame, hit or miss, keeps state from one decodeWithState call
            // from carrying into the next frame.
            mReader.reset();
        }
    }
}
