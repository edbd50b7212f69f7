package com.midanor.tracerplus.plugin.device;

import android.app.Activity;

/**
 * The app shell's side of a PTS_Device: its activity, and the way to its JavaScript layer.
 */
public interface PTS_DeviceContext
{
    Activity getActivity();

    /**
     * Hands one event, as JSON text, to the JavaScript layer.
     */
    void sendJavascript(String sJson);
}
