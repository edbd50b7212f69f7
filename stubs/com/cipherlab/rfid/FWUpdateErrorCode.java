/*
 * Stand-in for the CipherLab RFID SDK, which cannot be had here: what the RFID peripheral uses,
 * nothing more. See rfidapi.RfidManager.
 */
package com.cipherlab.rfid;

public enum FWUpdateErrorCode {
    SameVersion(1);

    private final int mValue;

    FWUpdateErrorCode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
