/*
 * Stand-in for the Honeywell decoder SDK, which cannot be had here: the members the C860 screen
 * calls, nothing more. See HSMDecoder.
 */
package com.honeywell.plugins.decode;

import com.honeywell.barcode.HSMDecodeResult;

public interface DecodeResultListener {

    void onHSMDecodeResult(HSMDecodeResult[] results);
}
