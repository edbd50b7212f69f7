/*
 * Stand-in for the Honeywell decoder SDK, which cannot be had here: the members the C860 screen
 * calls, nothing more. See HSMDecoder.
 */
package com.honeywell.barcode;

public class HSMDecodeResult {

    private final byte[] mData;
    private final int mSymbologyId;
    private final String mSymbology;

    public HSMDecodeResult(byte[] data, int symbologyId, String symbology) {
        mData = data;
        mSymbologyId = symbologyId;
        mSymbology = symbology;
    }

    public byte[] getBarcodeDataBytes() {
        return mData;
    }

    public int getSymbologyId() {
        return mSymbologyId;
    }

    public String getSymbology() {
        return mSymbology;
    }
}
