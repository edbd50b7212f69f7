/*
 * Stand-in for the Honeywell decoder SDK, which cannot be had here: the members the C860 screen
 * calls, nothing more. See HSMDecoder.
 */
package com.honeywell.barcode;

import android.content.Context;

import com.honeywell.plugins.decode.DecodeResultListener;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The decoder keeps the listeners and settings that it is given; it decodes nothing itself (the
 * real one reads the camera), so results reach the listeners only from its caller.
 */
public class HSMDecoder {

    private static HSMDecoder sInstance;

    private final CopyOnWriteArrayList<DecodeResultListener> mResultListeners = new CopyOnWriteArrayList<>();
    private final Set<Integer> mSymbologies = new HashSet<>();
    private CaptureRequestBuilderListener mCaptureRequestBuilderListener;
    private boolean mFlashOnDecode;
    private boolean mSound;
    private boolean mAimer;
    private int mAimerColor;
    private String mOverlayText;
    private int mOverlayTextColor;
    private boolean mFlashOn;

    public static synchronized HSMDecoder getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new HSMDecoder();
        }
        return sInstance;
    }

    public void setCaptureRequestBuilderListener(CaptureRequestBuilderListener listener) {
        mCaptureRequestBuilderListener = listener;
    }

    public void enableSymbology(int symbologyId) {
        mSymbologies.add(symbologyId);
    }

    public void enableFlashOnDecode(boolean enable) {
        mFlashOnDecode = enable;
    }

    public void enableSound(boolean enable) {
        mSound = enable;
    }

    public void enableAimer(boolean enable) {
        mAimer = enable;
    }

    public void setAimerColor(int color) {
        mAimerColor = color;
    }

    public void setOverlayText(String text) {
        mOverlayText = text;
    }

    public void setOverlayTextColor(int color) {
        mOverlayTextColor = color;
    }

    public void addResultListener(DecodeResultListener listener) {
        mResultListeners.addIfAbsent(listener);
    }

    public void removeResultListener(DecodeResultListener listener) {
        mResultListeners.remove(listener);
    }

    public void toggleFlash(boolean on) {
        mFlashOn = on;
    }
}
