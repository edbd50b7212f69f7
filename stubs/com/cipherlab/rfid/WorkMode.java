/*
 * Stand-in for the CipherLab RFID SDK, which cannot be had here: what the RFID peripheral uses,
 * nothing more. See rfidapi.RfidManager.
 */
package com.cipherlab.rfid;

public enum WorkMode {
    SingleTagMode,
    MultiTagMode,
    ComprehensiveMode
}
