/*
 * Connects a camera screen to the capture engine. The owning activity forwards its lifecycle calls
 * here, and these start and stop the view's camera. Each accepted read goes to the engine under
 * the device handle before the optional DataDecodedListener hears of it. In single mode the first
 * read detaches the listener and finishes the activity. In continuous mode only a read equal to
 * the previous one is dropped, and that previous read survives activity recreation through the
 * saved-state bundle.
 */
package com.belvomex.capture.socketcam.client;

import android.app.Activity;
import android.os.Bundle;

import com.belvomex.capture.engine.CaptureEngine;
import com.belvomex.capture.socketcam.view.SocketCamC820View;

import java.util.Arrays;

/**
 * Ties the C820 camera view to its screen's lifecycle and reports each read to the engine.
 */
public class SocketCamC820Manager implements SocketCamC820View.DecodeListener {

    private static final String KEY_LAST_READ = "SocketCamC820Manager.lastRead";

    public interface DataDecodedListener {
        void onDataDecoded();
    }

    private final Activity mActivity;
    private final SocketCamC820View mView;
    private final int mDeviceHandle;
    private final boolean mIsContinuousMode;
    private final CaptureEngine mEngine;
    private DataDecodedListener mDataDecodedListener;
    /** In continuous mode a read equal to this one, the read just before it, is dropped. */
    private byte[] mLastRead;

    public SocketCamC820Manager(Activity activity, Bundle savedInstanceState, SocketCamC820View view, int deviceHandle,
                                boolean isContinuousMode, CaptureEngine engine) {
        mActivity = activity;
        mView = view;
        mDeviceHandle = deviceHandle;
        mIsContinuousMode = isContinuousMode;
        mEngine = engine;
        if (savedInstanceState != null) {
            mLastRead = savedInstanceState.getByteArray(KEY_LAST_READ);
        }
        view.setDecodeListener(this);
    }

    public void setDataDecodedListener(DataDecodedListener listener) {
        mDataDecodedListener = listener;
    }

    public void onResume() {
        mView.startCamera();
    }

    public void onPause() {
        mView.stopCamera();
    }

    public void onDestroy() {
        // Detaching first keeps a frame that arrives while the camera shuts down from reporting a
        // read on a destroyed screen.
        mView.setDecodeListener(null);
        mView.stopCamera();
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putByteArray(KEY_LAST_READ, mLastRead);
    }

    public void onDataScanCanceled() {
        mEngine.onDataScanCanceled(mDeviceHandle);
    }

    @Override
    public void onDecoded(byte[] data, int symbologyId) {
        // Only back-to-back repeats are dropped: reads A, A, B, A report A, B, A.
        if (mIsContinuousMode && Arrays.equals(data, mLastRead)) return;
        mLastRead = data;
        mEngine.onDataScanned(mDeviceHandle, data, symbologyId);
        if (mDataDecodedListener != null) mDataDecodedListener.onDataDecoded();
        if (!mIsContinuousMode) {
            // one read is all a single-mode screen takes
            mView.setDecodeListener(null);
            mActivity.finish();
        }
    }
}
