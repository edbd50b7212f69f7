/*
 * Stand-in for the Honeywell decoder SDK, which cannot be had here: the members the C860 screen
 * calls, nothing more. See HSMDecoder.
 */
package com.honeywell.misc;

import android.util.Log;

public class HSMLog {

    /** Logs the caller. */
    public static void trace() {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.v("HSMLog", caller.getClassName() + "." + caller.getMethodName());
    }
}
