/*
 * Stand-in for the CipherLab RFID SDK, which cannot be had here: what the RFID peripheral uses,
 * nothing more. See rfidapi.RfidManager.
 */
package com.cipherlab.rfid;

public class RfidEpcFilter {
    public String EPCPattern1 = "";
    public int Enable;
    public byte Startbit_LSB;
    public byte Startbit_MSB;
    public byte PatternLength_LSB;
    public byte PatternLength_MSB;
}
