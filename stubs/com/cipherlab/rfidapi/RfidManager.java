/*
 * Stand-in for the CipherLab RFID SDK's reader manager, which cannot be had here: the members
 * the RFID peripheral calls, and getters of the settings it keeps. It keeps the settings it is
 * given and answers them back, keeps tag memory per EPC and bank, and answers a direct read,
 * write or lock as the reader service does, with a SERVICE_TAG_DATA broadcast (type 3, 5, 6).
 * While the reader is switched off it answers nothing.
 */
package com.cipherlab.rfidapi;

import android.content.Context;
import android.content.Intent;

import com.cipherlab.rfid.DeviceResponse;
import com.cipherlab.rfid.Gen2Settings;
import com.cipherlab.rfid.LockTarget;
import com.cipherlab.rfid.NotificationParams;
import com.cipherlab.rfid.RFIDMemoryBank;
import com.cipherlab.rfid.RFIDMode;
import com.cipherlab.rfid.RfidEpcFilter;
import com.cipherlab.rfid.ScanMode;
import com.cipherlab.rfid.SessionSettings;
import com.cipherlab.rfid.WorkMode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RfidManager {

    public static final String ACTION_TAG_DATA = "com.cipherlab.rfidservice.SERVICE_TAG_DATA";
    private static final int TYPE_READ = 3;
    private static final int TYPE_WRITE = 5;
    private static final int TYPE_LOCK = 6;

    private final Context mContext;
    private boolean mSwitchedOn;
    private RFIDMode mMode;
    private ScanMode mScanMode = ScanMode.Continuous;
    private WorkMode mWorkMode = WorkMode.ComprehensiveMode;
    private SessionSettings mSession = SessionSettings.S0;
    private int mTxPower = 30;
    private RfidEpcFilter mIncludedEpcFilter = new RfidEpcFilter();
    private NotificationParams mNotification = new NotificationParams();
    private String mLastError = "";
    private final Map<String, byte[]> mTagMemory = new HashMap<>();

    private RfidManager(Context context) {
        mContext = context;
    }

    public static RfidManager InitInstance(Context context) {
        return new RfidManager(context);
    }

    public String GetServiceVersion() {
        return "stand-in";
    }

    public String GetAPIVersion() {
        return "stand-in";
    }

    /**
     * Always reports a connection in this stub, unlike the SDK, which reports whether it is
     * connected to the reader service.
     */
    public boolean GetConnectionStatus() {
        return true;
    }

    public String GetLastError() {
        return mLastError;
    }

    public int SetRFIDSwitchStatus(boolean on) {
        mSwitchedOn = on;
        return 0;
    }

    public int GetRFIDSwitchStatus() {
        return mSwitchedOn ? 1 : 0;
    }

    public int SetRFIDMode(RFIDMode mode) {
        mMode = mode;
        return 0;
    }

    public RFIDMode GetRFIDMode() {
        return mMode;
    }

    public int SetScanMode(ScanMode scanMode) {
        mScanMode = scanMode;
        return 0;
    }

    public ScanMode GetScanMode() {
        return mScanMode;
    }

    public int SetWorkMode(WorkMode workMode) {
        mWorkMode = workMode;
        return 0;
    }

    public WorkMode GetWorkMode() {
        return mWorkMode;
    }

    public int SetGen2(Gen2Settings settings) {
        mSession = settings.Session;
        return 0;
    }

    public int GetGen2(Gen2Settings settings) {
        settings.Session = mSession;
        return 0;
    }

    public int SetTxPower(int power) {
        mTxPower = power;
        return 0;
    }

    public int GetTxPower() {
        return mTxPower;
    }

    public int SetIncludedEPCFilter(RfidEpcFilter filter) {
        mIncludedEpcFilter = filter;
        return 0;
    }

    public RfidEpcFilter GetIncludedEPCFilter() {
        return mIncludedEpcFilter;
    }

    public int SetNotification(NotificationParams params) {
        mNotification = params;
        return 0;
    }

    /**
     * Inventory reads the given part of each tag's bank as well; this stand-in reads no tags.
     */
    public int RFIDReadTagMassive(byte[] password, RFIDMemoryBank bank, int address, int length) {
        return 0;
    }

    /**
     * Reads length bytes from the byte address; a bank never written reads as zeros.
     */
    public int RFIDDirectReadTagByEPC(byte[] password, byte[] epc, RFIDMemoryBank bank, int address, int length, int timeout) {
        if (!isAnswering()) return -1;
        byte[] memory = Arrays.copyOf(memory(epc, bank), Math.max(address + length, memory(epc, bank).length));
        answer(TYPE_READ, epc, Arrays.copyOfRange(memory, address, address + length));
        return 0;
    }

    /**
     * Writes length bytes of data from the byte address.
     */
    public DeviceResponse RFIDDirectWriteTagByEPC(byte[] password, byte[] epc, RFIDMemoryBank bank, int address, int length, byte[] data) {
        if (!isAnswering()) return DeviceResponse.OperationFail;
        byte[] memory = Arrays.copyOf(memory(epc, bank), Math.max(address + length, memory(epc, bank).length));
        System.arraycopy(Arrays.copyOf(data, length), 0, memory, address, length);
        mTagMemory.put(key(epc, bank), memory);
        answer(TYPE_WRITE, epc, null);
        return DeviceResponse.OperationSuccess;
    }

    /**
     * The password and lock target are ignored here and no tag changes: lock, unlock and permanent
     * lock each only broadcast a type 6 success while the reader is switched on, unlike a real
     * reader, which applies the lock to the tag.
     */
    public DeviceResponse RFIDDirectLockTag(byte[] password, byte[] epc, LockTarget target) {
        return lock(epc);
    }

    public DeviceResponse RFIDDirectUnlockTag(byte[] password, byte[] epc, LockTarget target) {
        return lock(epc);
    }

    public DeviceResponse RFIDDirectPermanentLockTag(byte[] password, byte[] epc, LockTarget target) {
        return lock(epc);
    }

    private DeviceResponse lock(byte[] epc) {
        if (!isAnswering()) return DeviceResponse.OperationFail;
        answer(TYPE_LOCK, epc, null);
        return DeviceResponse.OperationSuccess;
    }

    private boolean isAnswering() {
        mLastError = mSwitchedOn ? "" : "RFID is switched off";
        return mSwitchedOn;
    }

    private byte[] memory(byte[] epc, RFIDMemoryBank bank) {
        byte[] memory = mTagMemory.get(key(epc, bank));
        return memory == null ? new byte[0] : memory;
    }

    private static String key(byte[] epc, RFIDMemoryBank bank) {
        return hex(epc) + "/" + bank;
    }

    private void answer(int type, byte[] epc, byte[] readData) {
        Intent intent = new Intent(ACTION_TAG_DATA)
                .putExtra("type", type)
                .putExtra("response", 0)
                .putExtra("EPC", hex(epc))
                .putExtra("EPC_length", epc.length);
        if (readData != null) {
            intent.putExtra("ReadData", hex(readData)).putExtra("ReadData_length", readData.length);
        }
        mContext.sendBroadcast(intent);
    }

    private static String hex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }
}
