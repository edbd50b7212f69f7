/*
 * Stand-in for the CipherLab RFID SDK, which cannot be had here: what the RFID peripheral uses,
 * nothing more. See rfidapi.RfidManager.
 */
package com.cipherlab.rfid;

public enum DeviceEvent {
    LowBattery(1),
    PowerSavingMode(2),
    OverTemperature(4),
    ScannerFailure(8);

    private final int mValue;

    DeviceEvent(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
