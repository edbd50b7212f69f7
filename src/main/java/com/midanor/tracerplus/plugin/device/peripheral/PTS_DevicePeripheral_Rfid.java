/*
 * Extends the peripheral base with RFID state: scan settings stored by enable, a tag mask and
 * radio power, and memory-bank read sizes loaded from the peripheral's properties after the base
 * settings. Its abstract tag read, write and lock operations return their text through
 * caller-supplied StringBuilders. The inner geiger thread receives RSSI readings through
 * setTagReadRssi and keeps only the latest one whose EPC starts with the mask. It reports that
 * reading to JavaScript once per locator delay. Because it is an inner class, the thread reads the
 * peripheral's current locator delay and peripheral type on every cycle.
 */
package com.midanor.tracerplus.plugin.device.peripheral;

import android.util.Log;

import com.midanor.tracerplus.plugin.device.PTS_Device;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the RFID peripherals: the scan settings that enable gives, the memory bank settings of
 * the peripheral's properties, radio power, tag mask, and the geiger thread that locates a
 * masked tag by its RSSI.
 */
public abstract class PTS_DevicePeripheral_Rfid extends PTS_DevicePeripheral
{
    // ************************************************* Constants & Enumerations *************************************************

    /** Peripheral properties. */
    public static final String JSON_PROP_SCANALLMEMBANKS = "scanAllMemBanks";
    public static final String JSON_PROP_USERMEMBANKBYTECOUNT = "userMemBankByteCount";
    public static final String JSON_PROP_EPCMEMBANKBYTECOUNT = "epcMemBankByteCount";

    private static final String STR_LOG_TAG = "PTS_DevicePeripheral_Rfid";

    public enum ePTS_MemBank
    {
        eReserved,
        eEPC,
        eTID,
        eUser
    }

    public enum ePTS_LockBank
    {
        eKillPassword,
        eAccessPassword,
        eEPC,
        eTID,
        eUser
    }

    public enum ePTS_LockType
    {
        eLock,
        eUnlock,
        ePermaLock
    }

    public enum ePTS_RfidScanStop
    {
        eTagRead,
        eTriggerRelease
    }

    public enum ePTS_TagSession
    {
        S0,
        S1,
        S2,
        S3
    }


    // ************************************************* Data Members *************************************************

    protected boolean m_bIsEnabled_Rfid = false;
    protected boolean m_bDoesHaveRfidReader = false;
    protected PTS_GeigerThread m_pGeigerThread = null;

    /**
     * These defaults hold until enable or the properties replace them. The locator delay is in
     * milliseconds because the geiger thread sleeps for it, and the byte counts start at 64 for
     * the user bank and 16 for EPC.
     */
    private int m_nRadioPower = 30;
    private int m_nScanTimeout = 0;
    private int m_nLocatorDelay = 500;
    private ePTS_RfidScanStop m_eScanStop = ePTS_RfidScanStop.eTriggerRelease;
    private ePTS_TagSession m_eTagSession = ePTS_TagSession.S0;
    private boolean m_bLocatorBeep = false;
    private boolean m_bScanAllMemBanks = false;
    private int m_nUserMemoryBankByteCount = 64;
    private int m_nEPCMemoryBankByteCount = 16;
    private String m_sTagMask = "";
    private volatile boolean m_bIsScanning = false;


    // ************************************************* Peripheral Processing *************************************************

    /**
     * Keeps the scan settings; the radio power goes through setRadioPower.
     */
    public boolean enable(int nRfidPower, int nScanTimeout, int nLocatorDelay, ePTS_RfidScanStop eStopScanAfter,
                          ePTS_TagSession eTagSession, boolean bLocatorBeep)
    {
        m_nScanTimeout = nScanTimeout;
        m_nLocatorDelay = nLocatorDelay;
        m_eScanStop = eStopScanAfter;
        m_eTagSession = eTagSession;
        m_bLocatorBeep = bLocatorBeep;
        // Routed through the setter so that a subclass overriding setRadioPower also applies the
        // new power to its reader.
        setRadioPower(nRfidPower);
        return true;
    }

    public abstract boolean writeToTag(String strTagEPCHex, String strHexDataToWrite, ePTS_MemBank eWriteToMemBank, StringBuilder strbufResults,
                                       int nBankOffsetInWords, int nBankWordsToWrite, String strTagPassword);

    public abstract boolean readTag(String sTagEpcHex, ePTS_MemBank eMemBankToRead, StringBuilder sbMemBankTagData, StringBuilder sbResults,
                                    int nBankOffsetInWords, int nBankWordsToRead, String sTagPassword);

    public abstract boolean lockTag(String strTagEPCHex, ePTS_LockBank eLockBank, ePTS_LockType eLockType, String strTagPassword,
                                    StringBuilder sbOperationResults);

    public void setRadioPower(int nRadioPower)
    {
        m_nRadioPower = nRadioPower;
    }

    public void setTagMask(String sTagMask)
    {
        m_sTagMask = sTagMask;
    }

    public String getTagMask()
    {
        return m_sTagMask;
    }

    public ePTS_RfidScanStop getScanStop()
    {
        return m_eScanStop;
    }

    public ePTS_TagSession getTagSession()
    {
        return m_eTagSession;
    }

    public boolean getScanAllMemBanks()
    {
        return m_bScanAllMemBanks;
    }

    public int getUserMemoryBankByteCount()
    {
        return m_nUserMemoryBankByteCount;
    }

    public int getEPCMemoryBankByteCount()
    {
        return m_nEPCMemoryBankByteCount;
    }

    public void setIsScanning(boolean bIsScanning)
    {
        m_bIsScanning = bIsScanning;
    }

    @Override
    protected void _initPeripheralParametersFromJson(JSONObject pJSONProperties)
    {
        // The base settings are read first, then the RFID ones. Each absent key keeps its current
        // value, so the defaults 64 and 16 survive an object without byte counts.
        super._initPeripheralParametersFromJson(pJSONProperties);
        m_bScanAllMemBanks = pJSONProperties.optBoolean(JSON_PROP_SCANALLMEMBANKS, m_bScanAllMemBanks);
        m_nUserMemoryBankByteCount = pJSONProperties.optInt(JSON_PROP_USERMEMBANKBYTECOUNT, m_nUserMemoryBankByteCount);
        m_nEPCMemoryBankByteCount = pJSONProperties.optInt(JSON_PROP_EPCMEMBANKBYTECOUNT, m_nEPCMemoryBankByteCount);
    }


    // ************************************************* Geiger *************************************************

    /**
     * Locates the tags that a mask selects: every locator delay it reports to JavaScript the RSSI
     * last read from such a tag, until setRunning(false).
     */
    public class PTS_GeigerThread extends Thread
    {
        private final String m_sDeviceName;
        private final String m_sTagMask;
        private volatile boolean m_bRunning = true;
        private volatile Integer m_nRssi = null;

        public PTS_GeigerThread(String sDeviceName, String sTagMask)
        {
            m_sDeviceName = sDeviceName;
            // Upper-casing both the mask and each EPC makes the match case-insensitive: mask
            // "e200" matches EPC "E2003412". An empty mask matches every EPC, and a null mask
            // throws here.
            m_sTagMask = sTagMask.toUpperCase();
            setDaemon(true);
        }

        public void setRunning(boolean bRunning)
        {
            m_bRunning = bRunning;
        }

        public void setTagReadRssi(String sTagEpc, int nRssi)
        {
            // A null EPC is ignored. A later matching read in the same window overwrites an
            // earlier one, so only the latest RSSI is kept.
            if ((sTagEpc != null) && sTagEpc.toUpperCase().startsWith(m_sTagMask))
            {
                m_nRssi = nRssi;
            }
        }

        @Override
        public void run()
        {
            while (m_bRunning)
            {
                try
                {
                    // Reads the outer field each cycle, so a delay changed through enable applies
                    // from the next sleep. An interrupt ends the thread at once.
                    Thread.sleep(m_nLocatorDelay);
                }
                catch (InterruptedException pEx)
                {
                    return;
                }

                // Taking and clearing the value means each cycle reports at most one reading.
                // Reads of -60 then -52 within one 500 ms window send a single event with -52, and
                // a window with no matching read sends nothing.
                Integer nRssi = m_nRssi;
                m_nRssi = null;
                // Checking the flag again after the sleep keeps a thread stopped by
                // setRunning(false) from sending one more event; stopping otherwise waits up to
                // one locator delay.
                if (!m_bRunning || (nRssi == null))
                {
                    continue;
                }

                try
                {
                    JSONObject pJSONEventData = new JSONObject();
                    pJSONEventData.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_RFID_GEIGER);
                    pJSONEventData.put(PTS_Device.JSON_PROP_RFID_RSSI, nRssi);
                    pJSONEventData.put(PTS_Device.JSON_PROP_DEVICENAME, m_sDeviceName);
                    // m_ePeripheralType comes from the enclosing peripheral and must be set before
                    // the thread starts.
                    pJSONEventData.put(PTS_Device.JSON_PROP_DEVICETYPE, m_ePeripheralType.name());
                    PTS_Device.sendJavascript(pJSONEventData);
                }
                catch (JSONException pEx)
                {
                    Log.d(STR_LOG_TAG, "PTS_GeigerThread: JSONException: " + pEx.getMessage());
                }
            }
        }
    }
}
