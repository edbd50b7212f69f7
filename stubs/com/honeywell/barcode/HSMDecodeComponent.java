/*
 * Stand-in for the Honeywell decoder SDK, which cannot be had here: the members the C860 screen
 * calls, nothing more. See HSMDecoder.
 */
package com.honeywell.barcode;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The decoder's camera preview in a layout; this stand-in shows nothing.
 */
public class HSMDecodeComponent extends FrameLayout {

    public HSMDecodeComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
