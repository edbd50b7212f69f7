/*
 * Bridges a CipherLab RFID reader, driven through the vendor's RfidManager and its broadcast
 * intents, to the app's generic RFID peripheral base class. initialize gets the manager and
 * registers one BroadcastReceiver for service, tag-data, device-event, firmware, gun and
 * key-mapping actions; it must succeed before any method that calls m_pRfidManager. readTag and
 * writeToTag start a direct tag access, then poll three shared fields until the receiver's
 * tag-data branch fills them from the matching response type. Inventory tag reads become JSON scan
 * events for the JavaScript layer, or go to the geiger thread's RSSI feed while a tag mask is set.
 * Trigger-key intents become trigger press and release JSON events.
 */
package com.midanor.tracerplus.plugin.device.peripheral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.cipherlab.rfid.BeepType;
import com.cipherlab.rfid.DeviceEvent;
import com.cipherlab.rfid.DeviceResponse;
import com.cipherlab.rfid.FWUpdateErrorCode;
import com.cipherlab.rfid.Gen2Settings;
import com.cipherlab.rfid.LockTarget;
import com.cipherlab.rfid.NotificationParams;
import com.cipherlab.rfid.RFIDMemoryBank;
import com.cipherlab.rfid.RFIDMode;
import com.cipherlab.rfid.RfidEpcFilter;
import com.cipherlab.rfid.ScanMode;
import com.cipherlab.rfid.SessionSettings;
import com.cipherlab.rfid.WorkMode;
import com.cipherlab.rfidapi.RfidManager;
import com.midanor.lib.general.PTS_GenLib;
import com.midanor.tracerplus.plugin.device.PTS_Device;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings such as tag session, scan-stop rule, tag mask, memory bank sizes and the geiger thread
 * come from the PTS_DevicePeripheral_Rfid base class. This class turns them into RfidManager calls
 * and keeps the broadcast handshake state used by direct tag access.
 */
public class PTS_DevicePeripheral_CipherLabRfid extends PTS_DevicePeripheral_Rfid
{
    // ************************************************* Constants & Enumerations *************************************************

    private static final int MAX_RADIOPOWER = 30;
    /**
     * Together with MAX_RADIOPOWER, this bounds the transmit power that setRadioPower accepts: 50
     * is stored as 30 and 2 as 5. readTag and writeToTag also raise the power to the maximum for
     * the length of one tag access.
     */
    private static final int MIN_RADIOPOWER = 5;
    /**
     * Readable reader name, passed as the label of each geiger thread that setTagMask creates.
     */
    public static String STR_DEVICE_TYPE_READABLE_CIPHERLAB = "Cipher Lab RFID Reader";
    /**
     * Tag for every Log call in this class, except the device-event branch, which logs under its
     * own tag.
     */
    public static String STR_LOG_TAG = "PTS_DevicePeripheral_CipherLabRfid";


    // ************************************************* Data Members *************************************************

    RfidManager m_pRfidManager = null;


    // ************************************************* Constructors *************************************************

    public PTS_DevicePeripheral_CipherLabRfid(PTS_Device pParentDevice)
    {
        // The constructor only records type and parent; m_pRfidManager stays null until initialize
        // runs.
        super.m_ePeripheralType = ePTS_PeripheralType.CipherLabRFID;
        super.m_pParentDevice = pParentDevice;
        // Tells the base class and parent device that this peripheral provides an RFID reader.
        super.m_bDoesHaveRfidReader = true;
    }


    // ************************************************* Initialization & Shutdown *************************************************

    @Override
    public boolean initialize(PTS_Device pParentDevice)
    {
        // The parent is stored again, so initialize uses the device passed here even if it differs
        // from the constructor's.
        super.m_pParentDevice = pParentDevice;

        // Initialize Java-side parameters.
        _initPeripheralParameters(pParentDevice);
        // _initPeripheralParameters may change m_bIsEnabled from the device JSON. When the
        // peripheral is disabled, no manager is created and no receiver is registered, so
        // m_pRfidManager stays null.
        if (!m_bIsEnabled)
        {
            return false;
        }

        // Becomes true only if getting the manager and registering the receiver both finish
        // without an exception.
        boolean bSuccess = false;
        try
        {
            // Settings
            m_pRfidManager = RfidManager.InitInstance(super.m_pParentDevice.getContext().getActivity());

            // Register broadcast receiver
            IntentFilter oFilter = new IntentFilter();

            // RFID service
            oFilter.addAction("com.cipherlab.rfidservice.SERVICE_CONNECTED");
            // Tag-data intents carry both inventory reads and the results of direct read, write
            // and lock calls; onReceive tells them apart by the "type" extra.
            oFilter.addAction("com.cipherlab.rfidservice.SERVICE_TAG_DATA");
            oFilter.addAction("com.cipherlab.rfidservice.SERVICE_EVENT");
            // The three firmware-update actions are only logged by the receiver.
            oFilter.addAction("com.cipherlab.rfidservice.fwupdate_errormessage");
            oFilter.addAction("com.cipherlab.rfidservice.fwupdate_percent");
            oFilter.addAction("com.cipherlab.rfidservice.fwupdate_finish");

            // RFID Gun
            oFilter.addAction("com.cipherlab.rfidservice.GUN_Attached");
            // Gun attach, detach and power actions are only logged by the receiver.
            oFilter.addAction("com.cipherlab.rfidservice.GUN_Unattached");
            oFilter.addAction("com.cipherlab.rfidservice.GUN_Power");

            // Key Mapping
            //without queueing
            oFilter.addAction("com.cipherlab.keymappingmanager.SEND_KMPKEY_EVENT");
            //with queueing
            oFilter.addAction("com.cipherlab.keymappingmanager.Queueing_RECEIVE_KEY_EVENT");

            // Registered on the activity without a Handler, so Android delivers onReceive on the
            // main thread. The registration must be undone by shutdown on the same activity.
            pParentDevice.getContext().getActivity().registerReceiver(m_pDataReceiver, oFilter);

            bSuccess = true;
        }
        catch (Exception pEx)
        {
            // The failure is only logged, and initialize returns false.
            Log.d(STR_LOG_TAG, "initialize: Exception: " + pEx.getMessage());
        }

        return bSuccess;
    }


    @Override
    public boolean shutdown()
    {
        // shutdown only unregisters the receiver; it neither turns the RFID switch off nor
        // releases the manager.
        boolean bSuccess = false;
        try
        {
            // Android throws IllegalArgumentException when the receiver was never registered, for
            // example after initialize returned early. The catch below logs it and returns false.
            m_pParentDevice.getContext().getActivity().unregisterReceiver(m_pDataReceiver);
            bSuccess = true;
        }
        catch (Exception pEx)
        {
            Log.d(STR_LOG_TAG, "shutdown: Exception: " + pEx.getMessage());
        }

        return bSuccess;
    }


    private void _initPeripheralParameters(PTS_Device pParentDevice)
    {
        // A null device leaves the peripheral parameters as they were.
        if (pParentDevice == null)
        {
            return;
        }

        try
        {
            // Looks up the JSON block stored for the CipherLabRFID peripheral type; a device
            // without one returns null, and the defaults are kept.
            JSONObject pDevicePropsJson = pParentDevice.getJsonPropertiesForDeviceType(ePTS_PeripheralType.CipherLabRFID);
            if (pDevicePropsJson != null)
            {
                // Parsing is done by the base class, which sets the fields such as m_bIsEnabled
                // that initialize checks afterwards.
                _initPeripheralParametersFromJson(pDevicePropsJson);
            }
        }
        catch (Exception pEx)
        {
            Log.d(STR_LOG_TAG, "_initPeripheralParameters: Exception: " + pEx.getMessage());
        }
    }


    // ************************************************* Peripheral Processing *************************************************

    @Override
    public boolean enable(int nRfidPower, int nScanTimeout, int nLocatorDelay,
                          PTS_DevicePeripheral_Rfid.ePTS_RfidScanStop eStopScanAfter,
                          PTS_DevicePeripheral_Rfid.ePTS_TagSession eTagSession,
                          boolean bLocatorBeep)
    {
        try
        {
            // The base class stores power, timeout, stop rule and session first. The enable(RFID)
            // call that follows reads them back through getTagSession and getScanStop, so this
            // order matters.
            super.enable(nRfidPower, nScanTimeout, nLocatorDelay, eStopScanAfter, eTagSession, bLocatorBeep);

            // Not sure what to do in CipherLab framework, so just calling enable.
            return this.enable(PTS_DevicePeripheral.ePTS_DataCollectorType.RFID);
        }
        catch (Exception pEx)
        {
            // Any exception from either step ends here, and the method returns false.
            Log.d(STR_LOG_TAG, "enable: Exception: " + pEx.getMessage());
        }

        return false;
    }


    @Override
    public boolean enable(PTS_DevicePeripheral.ePTS_DataCollectorType eDataCollectorType)
    {
        boolean bSuccess = false;
        try
        {
            // Barcode only sets the flag; this class sends no barcode command to the reader.
            if (eDataCollectorType.equals(ePTS_DataCollectorType.Barcode))
            {
                m_bIsEnabled_Barcode = true;
            }
            else if (eDataCollectorType.equals(ePTS_DataCollectorType.RFID))
            {
                // The flag is set before the reader calls. If one of those calls throws, the flag
                // stays true while enable returns false.
                m_bIsEnabled_Rfid = true;

                // Powers the RFID module on and puts it in inventory mode before the session and
                // scan settings are applied.
                m_pRfidManager.SetRFIDSwitchStatus(true);
                m_pRfidManager.SetRFIDMode(RFIDMode.Inventory);

                // Read the entire user memory bank while scanning when all memory banks are requested.
                if (getScanAllMemBanks())
                {
                    // Starts a bulk user-bank read alongside inventory, with no EPC filter, from
                    // offset 0. A 64-byte user bank gives a length argument of 32. The data comes
                    // back in the "ReadData" extra, which the receiver sends as the
                    // user-memory-bank property.
                    m_pRfidManager.RFIDReadTagMassive(null, RFIDMemoryBank.User, 0, getUserMemoryBankByteCount() / 2);
                }

                // Session settings
                Gen2Settings oGen2Settings = new Gen2Settings();
                // The current Gen2 settings are read first, so only Session is replaced and the
                // other Gen2 fields keep the reader's values.
                m_pRfidManager.GetGen2(oGen2Settings);
                // A tag session other than S0–S3 leaves Session as it was read from the reader.
                if (this.getTagSession() == PTS_DevicePeripheral_Rfid.ePTS_TagSession.S0)
                {
                    oGen2Settings.Session = SessionSettings.S0;
                }
                else if (this.getTagSession() == PTS_DevicePeripheral_Rfid.ePTS_TagSession.S1)
                {
                    oGen2Settings.Session = SessionSettings.S1;
                }
                else if (this.getTagSession() == PTS_DevicePeripheral_Rfid.ePTS_TagSession.S2)
                {
                    oGen2Settings.Session = SessionSettings.S2;
                }
                else if (this.getTagSession() == PTS_DevicePeripheral_Rfid.ePTS_TagSession.S3)
                {
                    oGen2Settings.Session = SessionSettings.S3;
                }
                m_pRfidManager.SetGen2(oGen2Settings);

                // Scan mode
                if (this.getScanStop().equals(PTS_DevicePeripheral_Rfid.ePTS_RfidScanStop.eTagRead))
                {
                    // Stopping after one tag read gives a single scan in single-tag mode; every
                    // other stop rule gives continuous scanning in multi-tag mode.
                    m_pRfidManager.SetScanMode(ScanMode.Single);
                    m_pRfidManager.SetWorkMode(WorkMode.SingleTagMode);
                }
                else
                {
                    m_pRfidManager.SetScanMode(ScanMode.Continuous);
                    m_pRfidManager.SetWorkMode(WorkMode.MultiTagMode);
                }
            }

            // Also true for a collector type that matches neither branch, even though nothing was
            // changed.
            bSuccess = true;
        }
        catch (Exception pEx)
        {
            Log.d(STR_LOG_TAG, "enable: Exception: " + pEx.getMessage());
        }

        return bSuccess;
    }


    @Override
    public boolean disable(PTS_DevicePeripheral.ePTS_DataCollectorType eDataCollectorType)
    {
        boolean bSuccess = false;
        try
        {
            if (eDataCollectorType.equals(ePTS_DataCollectorType.Barcode))
            {
                // Barcode disable only clears the flag, just as Barcode enable only sets it.
                m_bIsEnabled_Barcode = false;
            }
            else if (eDataCollectorType.equals(ePTS_DataCollectorType.RFID))
            {
                m_bIsEnabled_Rfid = false;
                // Turning the RFID switch off is the only reader call; the mode, session and
                // filter settings are left as they were.
                m_pRfidManager.SetRFIDSwitchStatus(false);
            }

            bSuccess = true;
        }
        catch (Exception pEx)
        {
            Log.d(STR_LOG_TAG, "disable: Exception: " + pEx.getMessage());
        }

        return bSuccess;
    }


    @Override
    public boolean getIsEnabled(PTS_DevicePeripheral.ePTS_DataCollectorType eDataCollectorType)
    {
        boolean bIsEnabled = false;
        try
        {
            // Reports only the locally kept flags, not the reader's switch state. A type matching
            // neither branch gives false, and so does a null argument, whose exception the catch
            // absorbs.
            if (eDataCollectorType.equals(ePTS_DataCollectorType.Barcode))
            {
                bIsEnabled = m_bIsEnabled_Barcode;
            }
            else if (eDataCollectorType.equals(ePTS_DataCollectorType.RFID))
            {
                bIsEnabled = m_bIsEnabled_Rfid;
            }
        }
        catch (Exception pEx)
        {
            Log.d(STR_LOG_TAG, "getIsEnabled: Exception: " + pEx.getMessage());
        }

        return bIsEnabled;
    }


    @Override
    public boolean writeToTag(String strTagEPCHex, String strHexDataToWrite, PTS_DevicePeripheral_Rfid.ePTS_MemBank eWriteToMemBank, StringBuilder strbufResults, int nBankOffsetInWords, int nBankWordsToWrite, String strTagPassword)
    {
        boolean bSuccess = false;
        // The power in use is captured before the try, so the finally block can put it back after
        // the maximum-power access.
        int nPrevTxPower = m_pRfidManager.GetTxPower();

        try
        {
            // Convert given memory bank to framework memory bank.
            RFIDMemoryBank eMemBank = RFIDMemoryBank.EPC;
            // A negative offset selects a default start. User and Reserved start at word 0, and
            // EPC starts at word 2, past the CRC and PC words that Gen2 places at the front of
            // that bank.
            if (eWriteToMemBank.equals(ePTS_MemBank.eUser))
            {
                eMemBank = RFIDMemoryBank.User;
                if (nBankOffsetInWords < 0) nBankOffsetInWords = 0;
            }
            else if (eWriteToMemBank.equals(ePTS_MemBank.eReserved))
            {
                eMemBank = RFIDMemoryBank.Reserved;
                if (nBankOffsetInWords < 0) nBankOffsetInWords = 0;
            }
            else if (eWriteToMemBank.equals(PTS_DevicePeripheral_Rfid.ePTS_MemBank.eEPC))
            {
                eMemBank = RFIDMemoryBank.EPC;
                if (nBankOffsetInWords < 0) nBankOffsetInWords = 2;
            }
            else
            {
                // TID and any other bank end in the catch, which puts this message in
                // strbufResults.
                throw new Exception("Invalid memory bank for write operation.");
            }

            byte[] bufAccessPassword = null;
            // An empty password string passes a null access password to the framework.
            if (!strTagPassword.isEmpty())
            {
                bufAccessPassword = PTS_GenLib.HexStringToByteArray(strTagPassword);
            }

            // Word offset and word count are passed to the framework doubled.
            int nWriteFromByte = nBankOffsetInWords * 2;
            // Example: offset 2 words and 6 words to write become a start of 4 and a length of 12.
            int nWriteLengthInBytes = nBankWordsToWrite * 2;

            // Reset tag access info to wait for device response.
            m_bTagAccessInProgress = true;
            // The shared fields are reset before the call, so a result left from an earlier access
            // cannot satisfy the wait below. The receiver sets them when a type 5 tag-data intent
            // arrives.
            m_bTagAccessSuccess = false;
            m_sTagAccessResult = "";

            // Temporarily set tx power to max to help increase range that user will need to be in / stay in to access the tag.
            m_pRfidManager.SetTxPower(MAX_RADIOPOWER);

            // Convert data given in string form to byte array.
            byte[] bufTagEpc = PTS_GenLib.HexStringToByteArray(strTagEPCHex);
            // The data to write is hex text turned into bytes by the same helper as the EPC and
            // password.
            byte[] bufWordsToWrite = PTS_GenLib.HexStringToByteArray(strHexDataToWrite);

            // The returned DeviceResponse only reports how the request went. Whether the tag was
            // written is reported later through the tag-data broadcast.
            DeviceResponse oWriteResp = m_pRfidManager.RFIDDirectWriteTagByEPC(bufAccessPassword, bufTagEpc, eMemBank, nWriteFromByte, nWriteLengthInBytes, bufWordsToWrite);
            // Waits at most 200 checks of 10 ms, about 2 seconds, for the receiver to clear
            // m_bTagAccessInProgress. After a timeout the success flag is still false, so the
            // check below fails.
            int nCheckCount = 200;
            while (m_bTagAccessInProgress && (nCheckCount-- > 0))
            {
                Thread.sleep(10);
            }

            // Success needs both OperationSuccess from the call and a success response from the
            // broadcast. The message then carries the receiver's text, for example "Incorrect
            // Password." for response 6.
            if ((oWriteResp != DeviceResponse.OperationSuccess) || !m_bTagAccessSuccess)
            {
                throw new Exception("Tag write failed: " + m_sTagAccessResult);
            }

            // The caller reads the outcome from strbufResults as well as from the return value.
            strbufResults.append("Tag write successful");
            bSuccess = true;
        }
        catch (Exception pEx)
        {
            // Every failure, from a bank check, a conversion or the handshake, is reported through
            // the exception message.
            strbufResults.append(pEx.getMessage());
            Log.d(STR_LOG_TAG, "writeToTag: Exception: " + pEx.getMessage());
        }
        finally
        {
            // Reset tx power.
            m_pRfidManager.SetTxPower(nPrevTxPower);

            // Only the success flag is cleared here; the in-progress flag and result text keep
            // their values until the next access resets them.
            m_bTagAccessSuccess = false;
        }

        return bSuccess;
    }


    @Override
    public boolean readTag(String sTagEpcHex, PTS_DevicePeripheral_Rfid.ePTS_MemBank eMemBankToRead, StringBuilder sbMemBankTagData, StringBuilder sbResults, int nBankOffsetInWords, int nBankWordsToRead, String sTagPassword)
    {
        boolean bSuccess = false;
        int nPrevTxPower = m_pRfidManager.GetTxPower();

        try
        {
            // Convert given memory bank to framework memory bank.
            RFIDMemoryBank eMemBank = RFIDMemoryBank.EPC;
            // A negative word count selects a per-bank default. User reads the whole bank, for
            // example 64 bytes giving 32 words; Reserved reads 4 words; EPC reads its whole bank;
            // TID reads 2 words.
            int nLengthToReadInWords = nBankWordsToRead;
            if (eMemBankToRead.equals(ePTS_MemBank.eUser))
            {
                eMemBank = RFIDMemoryBank.User;
                if (nBankOffsetInWords < 0) nBankOffsetInWords = 0;
                if (nLengthToReadInWords < 0)
                {
                    nLengthToReadInWords = this.getUserMemoryBankByteCount() / 2;
                }
            }
            else if (eMemBankToRead.equals(ePTS_MemBank.eReserved))
            {
                eMemBank = RFIDMemoryBank.Reserved;
                if (nBankOffsetInWords < 0) nBankOffsetInWords = 0;
                // Four words cover the two 2-word Gen2 passwords, kill and access, that fill the
                // Reserved bank.
                if (nLengthToReadInWords < 0) nLengthToReadInWords = 4;
            }
            else if (eMemBankToRead.equals(ePTS_MemBank.eEPC))
            {
                eMemBank = RFIDMemoryBank.EPC;
                // As in writeToTag, the EPC default starts at word 2, past CRC and PC, and the
                // length is derived from the configured EPC bank byte count.
                if (nBankOffsetInWords < 0) nBankOffsetInWords = 2;
                if (nLengthToReadInWords < 0) nLengthToReadInWords = this.getEPCMemoryBankByteCount() / 2;
            }
            else if (eMemBankToRead.equals(ePTS_MemBank.eTID))
            {
                eMemBank = RFIDMemoryBank.TID;
                if (nBankOffsetInWords < 0) nBankOffsetInWords = 0;
                if (nLengthToReadInWords < 0) nLengthToReadInWords = 2;
            }
            else
            {
                // Only User, Reserved, EPC and TID can be read; any other bank lands in the catch
                // with this message.
                throw new Exception("Invalid memory bank for read operation.");
            }

            // Access password
            byte[] bufAccessPassword = null;
            // An empty password string means no access password is passed.
            if (!sTagPassword.isEmpty())
            {
                bufAccessPassword = PTS_GenLib.HexStringToByteArray(sTagPassword);
            }

            // Offset and length are passed to the framework doubled.
            int nReadFromByte = nBankOffsetInWords * 2;		// Starting address for bank being accessed.
            // Example: an EPC read with offset 2 and 6 words becomes byte start 4 and 12 bytes, so
            // the expected hex reply is 24 characters.
            int nReadLengthInBytes = nLengthToReadInWords * 2;		// Amount to read from bank being accessed.

            // Reset tag access info to wait for device response.
            m_bTagAccessInProgress = true;
            m_bTagAccessSuccess = false;
            // Cleared so that only a type 3 response that arrives after this call can fill the
            // result and success flag.
            m_sTagAccessResult = "";

            // Temporarily set tx power to max to help increase range that user will need to be in / stay in to access the tag.
            m_pRfidManager.SetTxPower(MAX_RADIOPOWER);

            byte[] bufTagEPC = PTS_GenLib.HexStringToByteArray(sTagEpcHex);
            int intReadTimeout = 2;
            // The int return value is used only in the failure message below.
            int ret = m_pRfidManager.RFIDDirectReadTagByEPC(bufAccessPassword, bufTagEPC, eMemBank,
                    nReadFromByte, nReadLengthInBytes, intReadTimeout);

            int nCheckCount = 200;
            // Same wait as writeToTag: up to 200 checks 10 ms apart for the receiver to clear the
            // in-progress flag.
            while (m_bTagAccessInProgress && (nCheckCount-- > 0))
            {
                Thread.sleep(10);
            }

            // Check to see if memory bank result was returned.
            String sTagAccessResult = m_sTagAccessResult;
            // A good read needs the success flag and a hex string of exactly twice the byte count.
            // Response 1 stores the text "Tag read successful", which fails this length check
            // unless its length happens to match.
            if ((sTagAccessResult == null) || (sTagAccessResult.length() != (nReadLengthInBytes * 2)) || (!m_bTagAccessSuccess))
            {
                // This message uses the call's return value and the manager's last error, not the
                // receiver's result text.
                throw new Exception("Failed reading tag memory bank: " + ret + " - " + m_pRfidManager.GetLastError());
            }

            // Only the hex data goes to sbMemBankTagData; the status text goes to sbResults.
            sbMemBankTagData.append(sTagAccessResult);
            sbResults.append("Tag read successful");
            bSuccess = true;
        }
        catch (Exception pEx)
        {
            sbResults.append(pEx.getMessage());
            Log.d(STR_LOG_TAG, "readTag: Exception: " + pEx.getMessage());
        }
        finally
        {
            // All three handshake fields are cleared, unlike in writeToTag, so the next access
            // starts from a known state.
            m_bTagAccessSuccess = false;
            m_bTagAccessInProgress = false;
            m_sTagAccessResult = "";

            // Reset tx power.
            m_pRfidManager.SetTxPower(nPrevTxPower);
        }

        return bSuccess;
    }


    @Override
    public boolean lockTag(String strTagEPCHex, PTS_DevicePeripheral_Rfid.ePTS_LockBank eLockBank, PTS_DevicePeripheral_Rfid.ePTS_LockType eLockType, String strTagPassword, StringBuilder sbOperationResults)
    {
        // The outer try exists only so the finally block clears the success flag on every exit,
        // including the return of bSuccess.
        try
        {
            boolean bSuccess = false;
            try
            {
                // Map the application enumerations to the framework enumerations.
                LockTarget eTarget = LockTarget.EPCBank;
                // Maps the app's lock bank to the framework's LockTarget; EPC is both the starting
                // value and its own branch.
                if (eLockBank.equals(PTS_DevicePeripheral_Rfid.ePTS_LockBank.eUser))
                {
                    eTarget = LockTarget.UserBank;
                }
                else if (eLockBank.equals(ePTS_LockBank.eKillPassword))
                {
                    eTarget = LockTarget.KillPassword;
                }
                else if (eLockBank.equals(ePTS_LockBank.eAccessPassword))
                {
                    eTarget = LockTarget.AccessPassword;
                }
                else if (eLockBank.equals(ePTS_LockBank.eTID))
                {
                    eTarget = LockTarget.TIDBank;
                }
                else if (eLockBank.equals(PTS_DevicePeripheral_Rfid.ePTS_LockBank.eEPC))
                {
                    eTarget = LockTarget.EPCBank;
                }
                else
                {
                    // Banks outside the five mapped ones go to the inner catch, which appends this
                    // message to sbOperationResults.
                    throw new Exception("Invalid lock bank for read operation.");
                }

                byte[] bufAccessPassword = null;
                if (!strTagPassword.isEmpty())
                {
                    bufAccessPassword = PTS_GenLib.HexStringToByteArray(strTagPassword);
                }

                // Convert data given in string form to byte array.
                byte[] bufTagEpc = PTS_GenLib.HexStringToByteArray(strTagEPCHex);

                // A lock type other than lock, unlock or permanent lock makes no reader call and
                // is reported as a failure with this code.
                DeviceResponse oLockRespCode = DeviceResponse.OperationFail;
                if (eLockType.equals(ePTS_LockType.eLock))
                {
                    oLockRespCode = m_pRfidManager.RFIDDirectLockTag(bufAccessPassword, bufTagEpc, eTarget);
                }
                else if (eLockType.equals(ePTS_LockType.eUnlock))
                {
                    oLockRespCode = m_pRfidManager.RFIDDirectUnlockTag(bufAccessPassword, bufTagEpc, eTarget);
                }
                else if (eLockType.equals(ePTS_LockType.ePermaLock))
                {
                    oLockRespCode = m_pRfidManager.RFIDDirectPermanentLockTag(bufAccessPassword, bufTagEpc, eTarget);
                }
                // Unlike read and write, the result comes only from the direct call's
                // DeviceResponse; lockTag does not wait for the type 6 broadcast that the receiver
                // also handles.
                bSuccess = (oLockRespCode == DeviceResponse.OperationSuccess);

                // On failure, the framework's response code is added to the text for the caller.
                sbOperationResults.append(bSuccess ? "Tag lock successful" : "Tag lock failed: " + oLockRespCode);
            }
            catch (Exception pEx)
            {
                sbOperationResults.append(pEx.getMessage());
                // Errors here are printed as a stack trace instead of going to Log under
                // STR_LOG_TAG.
                pEx.printStackTrace();
            }

            return bSuccess;
        }
        finally
        {
            m_bTagAccessSuccess = false;
        }
    }


    @Override
    public void setRadioPower(int nRadioPower)
    {
        try
        {
            // Range check the power level to ensure it is valid.
            if (nRadioPower < MIN_RADIOPOWER)
            {
                // Clamps into the 5–30 range: 0 becomes 5 and 45 becomes 30.
                nRadioPower = MIN_RADIOPOWER;
            }
            else if (nRadioPower > MAX_RADIOPOWER)
            {
                nRadioPower = MAX_RADIOPOWER;
            }

            // The base class stores the clamped value, so its getter never reports a power outside
            // the range.
            super.setRadioPower(nRadioPower);

            // Set the power level on the reader.
            if (m_pRfidManager != null)
            {
                // Before initialize, or after initialize returned early, only the stored value
                // changes and the reader is not touched.
                m_pRfidManager.SetTxPower(nRadioPower);
            }
        }
        catch (Exception pEx)
        {
            Log.d(STR_LOG_TAG, "setRadioPower: Exception: " + pEx.getMessage());
        }
    }


    @Override
    public void setTagMask(String sTagMask)
    {
        try
        {
            // The base class keeps the mask; the getTagMask calls below and in the receiver read
            // it from there.
            super.setTagMask(sTagMask);

            // A non-empty mask switches to locating one tag by signal strength; a null or empty
            // mask goes back to normal inventory.
            if ((getTagMask() != null) &&
                    (getTagMask().length() > 0))
            {
                // Locating needs continuous multi-tag reads, so both modes are forced whenever the
                // work mode differs.
                if (m_pRfidManager.GetWorkMode() != WorkMode.MultiTagMode)
                {
                    m_pRfidManager.SetWorkMode(WorkMode.MultiTagMode);
                    m_pRfidManager.SetScanMode(ScanMode.Continuous);
                }

                RfidEpcFilter pEpcFilter = new RfidEpcFilter();
                pEpcFilter.EPCPattern1 = getTagMask();
                pEpcFilter.Enable = 1;
                // The pattern is matched from bit 0 of the EPC.
                pEpcFilter.Startbit_LSB = 0;
                pEpcFilter.Startbit_MSB = 0;
                // The mask is hex, so its length in bits is four times its character count, split
                // into low and high bytes. A 24-character mask gives 96 and 0; an 80-character
                // mask gives 320, so the low byte is 64 and the high byte is 1.
                pEpcFilter.PatternLength_LSB = (byte) (getTagMask().length() * 4);
                pEpcFilter.PatternLength_MSB = (byte) ((getTagMask().length() * 4) >> 8);
                m_pRfidManager.SetIncludedEPCFilter(pEpcFilter);

                // Use no beep for mask scanning.
                NotificationParams pNotifParams = new NotificationParams();
                // The reader beep is muted while locating, since the geiger thread gives the
                // proximity feedback.
                pNotifParams.ReaderBeep = BeepType.Mute;
                m_pRfidManager.SetNotification(pNotifParams);

                // Stop the previous mask's geiger thread, then create and start a new one for the mask.
                if (m_pGeigerThread != null)
                {
                    // Each new mask gets its own thread; the old one is only told to stop, and its
                    // reference is then replaced.
                    m_pGeigerThread.setRunning(false);
                }
                // The receiver feeds this thread through setTagReadRssi for every tag-data intent
                // that arrives while the mask is set.
                m_pGeigerThread = new PTS_DevicePeripheral_Rfid.PTS_GeigerThread(STR_DEVICE_TYPE_READABLE_CIPHERLAB, getTagMask());
                m_pGeigerThread.start();
            }
            else
            {
                // With no mask, the included-EPC filter is switched off and its pattern and length
                // are zeroed.
                RfidEpcFilter pEpcFilter = new RfidEpcFilter();
                pEpcFilter.EPCPattern1 = "";
                pEpcFilter.Enable = 0;
                pEpcFilter.Startbit_LSB = 0;
                pEpcFilter.Startbit_MSB = 0;
                pEpcFilter.PatternLength_LSB = 0;
                pEpcFilter.PatternLength_MSB = 0;
                m_pRfidManager.SetIncludedEPCFilter(pEpcFilter);

                // The scan mode is reapplied from the stop rule only when the work mode actually
                // changes to ComprehensiveMode.
                if (m_pRfidManager.GetWorkMode() != WorkMode.ComprehensiveMode)
                {
                    m_pRfidManager.SetWorkMode(WorkMode.ComprehensiveMode);
                    if (getScanStop().equals(ePTS_RfidScanStop.eTagRead))
                    {
                        m_pRfidManager.SetScanMode(ScanMode.Single);
                    }
                    else
                    {
                        m_pRfidManager.SetScanMode(ScanMode.Continuous);
                    }
                }

                // Turn beep back on now.
                NotificationParams pNotifParams = new NotificationParams();
                // The default reader beep comes back when locating ends.
                pNotifParams.ReaderBeep = BeepType.Default;
                m_pRfidManager.SetNotification(pNotifParams);

                // Tell geiger thread to stop if it has been created.
                if (m_pGeigerThread != null)
                {
                    // The thread is asked to stop, but its reference is kept.
                    m_pGeigerThread.setRunning(false);
                }
            }
        }
        catch (Exception pEx)
        {
            Log.d(STR_LOG_TAG, "setTagMask: Exception: " + pEx.getMessage());
        }
    }


    /**
     * Pause and resume need no work here; the receiver stays registered until shutdown.
     */
    @Override
    public void handleAppOnPause(Context pContext)
    {
    }


    @Override
    public void handleAppOnResume(Context pContext)
    {
    }


    /**
     * Connection is handled by the vendor service, as the SERVICE_CONNECTED broadcast shows, so
     * connect just returns false.
     */
    @Override
    public boolean connect()
    {
        return false;
    }


    /**
     * disconnect likewise makes no reader call and returns false.
     */
    @Override
    public boolean disconnect()
    {
        return false;
    }


    /**
     * No reconnect handling for this peripheral; the method ignores bForceReconnect.
     */
    @Override
    public void handleReconnectPeripherals(Boolean bForceReconnect)
    {
    }


    /**
     * Set to true by readTag and writeToTag before a direct access. The receiver sets it to false
     * after it has written the result for tag-data types 3, 5 and 6, which ends the polling loops.
     */
    private Boolean m_bTagAccessInProgress = false;
    /**
     * True only after a success response from the receiver; every access method clears it in its
     * finally block.
     */
    private Boolean m_bTagAccessSuccess = false;
    /**
     * Holds either hex tag data for read response 0 or a status text such as "Timeout." for a
     * failed access.
     */
    private String m_sTagAccessResult = "";


    // Create a Data Broadcast Receiver
    private final BroadcastReceiver m_pDataReceiver = new BroadcastReceiver()
    {
        // Dispatches on the intent action; every action registered in initialize has its own
        // branch.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("com.cipherlab.rfidservice.SERVICE_CONNECTED"))
            {
                String packageName = intent.getStringExtra("PackageName");

                String service_Version = m_pRfidManager.GetServiceVersion();
                String api_Version = m_pRfidManager.GetAPIVersion();

                // The connection checks only log: a switch status of -1 and a scan mode of Err
                // each lead to logging GetLastError.
                if (m_pRfidManager.GetConnectionStatus())
                {
                    int intRFIDSwitchStatus = m_pRfidManager.GetRFIDSwitchStatus();
                    if (intRFIDSwitchStatus != -1)
                    {
                        Log.i(STR_LOG_TAG, "GetRFIDSwitchStatus = " + intRFIDSwitchStatus);
                    }
                    else
                    {

                        String strError = m_pRfidManager.GetLastError();
                        Log.e(STR_LOG_TAG, "GetLastError = " + strError);
                    }

                    ScanMode eScanMode = m_pRfidManager.GetScanMode();
                    if (eScanMode == ScanMode.Err)
                    {
                        String strError = m_pRfidManager.GetLastError();
                        Log.e(STR_LOG_TAG, "GetLastError = " + strError);
                    }
                    else
                    {
                        Log.i(STR_LOG_TAG, "GetScanMode = " + eScanMode);
                        if ((eScanMode == ScanMode.Continuous) ||
                                (eScanMode == ScanMode.Single) ||
                                (eScanMode == ScanMode.Alternate))
                        {
                        }
                    }
                }
            }
            else if (intent.getAction().equals("com.cipherlab.rfidservice.SERVICE_TAG_DATA"))
            {
                // Absent extras fall back to -1 for type and response, 0 for RSSI and lengths, and
                // null for strings.
                int intType = intent.getIntExtra("type", -1);
                int intResponse = intent.getIntExtra("response", -1);
                double dblRssi = intent.getDoubleExtra("rssi", 0);
                String stringPC = intent.getStringExtra("PC");
                String stringEPC = intent.getStringExtra("EPC");
                String stringTID = intent.getStringExtra("TID");
                String stringReadData = intent.getStringExtra("ReadData");
                int intEPC_length = intent.getIntExtra("EPC_length", 0);
                int intTID_length = intent.getIntExtra("TID_length", 0);
                int intReadData_length = intent.getIntExtra("ReadData_length", 0);

                // Tag read response.
                if (intType == 3)
                {
                    // Read responses 0 and 1 are successes, with response 0 carrying the hex data.
                    // Failures map 2, 6, 7 and 251 to fixed texts and any other code to "Unknown
                    // Failure.".
                    if (intResponse == 0)
                    {
                        m_sTagAccessResult = stringReadData;
                        m_bTagAccessSuccess = true;
                    }
                    else if (intResponse == 1)
                    {
                        m_sTagAccessResult = "Tag read successful";
                        m_bTagAccessSuccess = true;
                    }
                    else
                    {
                        m_bTagAccessSuccess = false;

                        if (intResponse == 2)
                        {
                            m_sTagAccessResult = "Timeout.";
                        }
                        else if (intResponse == 6)
                        {
                            m_sTagAccessResult = "Incorrect Password.";
                        }
                        else if (intResponse == 7)
                        {
                            m_sTagAccessResult = "Operation Failed.";
                        }
                        else if (intResponse == 251)
                        {
                            m_sTagAccessResult = "Device Busy.";
                        }
                        else
                        {
                            m_sTagAccessResult = "Unknown Failure.";
                        }
                    }

                    // The in-progress flag is cleared last, after result and success are written,
                    // so a polling loop that sees it cleared reads the final values.
                    m_bTagAccessInProgress = false;
                    // Access responses return here, so they never become scan events.
                    return;
                }
                // Tag write response.
                else if (intType == 5)
                {
                    // Write responses 0 and 1 both count as success and store the same text.
                    if (intResponse == 0)
                    {
                        m_bTagAccessSuccess = true;
                        m_sTagAccessResult = "Tag write successful";
                    }
                    else if (intResponse == 1)
                    {
                        m_bTagAccessSuccess = true;
                        m_sTagAccessResult = "Tag write successful";
                    }
                    else
                    {
                        m_bTagAccessSuccess = false;

                        if (intResponse == 2)
                        {
                            m_sTagAccessResult = "Timeout.";
                        }
                        else if (intResponse == 6)
                        {
                            m_sTagAccessResult = "Incorrect Password.";
                        }
                        else if (intResponse == 7)
                        {
                            m_sTagAccessResult = "Operation Failed.";
                        }
                        else if (intResponse == 251)
                        {
                            m_sTagAccessResult = "Device Busy.";
                        }
                        else
                        {
                            m_sTagAccessResult = "Unknown Failure.";
                        }
                    }

                    // The write wait in writeToTag ends here.
                    m_bTagAccessInProgress = false;
                    return;

                }
                // Tag lock response.
                else if (intType == 6)
                {
                    // Lock response 0 sets success; response 1 changes neither the flag nor the
                    // text; other codes use the same failure texts as read and write.
                    if (intResponse == 0)
                    {
                        m_bTagAccessSuccess = true;
                        m_sTagAccessResult = "Tag lock operation successful";
                    }
                    else if (intResponse == 1)
                    {
                        // Response 1 leaves the current result unchanged.
                    }
                    else
                    {
                        m_bTagAccessSuccess = false;

                        if (intResponse == 2)
                        {
                            m_sTagAccessResult = "Timeout.";
                        }
                        else if (intResponse == 6)
                        {
                            m_sTagAccessResult = "Incorrect Password.";
                        }
                        else if (intResponse == 7)
                        {
                            m_sTagAccessResult = "Operation Failed.";
                        }
                        else if (intResponse == 251)
                        {
                            m_sTagAccessResult = "Device Busy.";
                        }
                        else
                        {
                            m_sTagAccessResult = "Unknown Failure.";
                        }
                    }

                    // The in-progress flag is cleared for lock responses too, although lockTag
                    // does not poll for it.
                    m_bTagAccessInProgress = false;
                    return;
                }
                // Authenticate response.
                else if (intType == 8)
                {
                    // Authenticate data is only logged, and this branch does not return, so a type
                    // 8 intent also goes through the scan-event code below.
                    if (intResponse == 0)
                    {
                        Log.i(STR_LOG_TAG, "Authenticate response data=" + stringReadData);
                    }
                }

                // Inventory reads, and any type not returned above, build a one-item array.
                JSONArray pScannedItems = new JSONArray();
                JSONObject pScannedItem = new JSONObject();
                try
                {
                    // Check for RFID tag masking. If active, don't add to scanned items. Instead, process issued rssi value as a geiger.
                    Boolean bHasTagMask = ((getTagMask() != null) && (getTagMask().length() > 0));
                    // While a mask is set, the read only updates the geiger thread with the RSSI
                    // cut to an int and sends no scan event. setTagMask creates m_pGeigerThread
                    // whenever it stores a non-empty mask.
                    if (bHasTagMask)
                    {
                        m_pGeigerThread.setTagReadRssi(stringEPC, (int) dblRssi);
                    }
                    else
                    {
                        // Report tag data in upper case.
                        if (stringEPC != null)
                        {
                            // EPC and user data are upper-cased so that hex reported to JavaScript
                            // has one letter case.
                            stringEPC = stringEPC.toUpperCase();
                        }
                        if (stringReadData != null)
                        {
                            stringReadData = stringReadData.toUpperCase();
                        }

                        // Each event carries the EPC, the user-bank data from the bulk read set up
                        // in enable, the peripheral type and the RSSI.
                        pScannedItem.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_RFID);
                        pScannedItem.put(PTS_Device.JSON_PROP_EVENTDATA, stringEPC);
                        pScannedItem.put(PTS_Device.JSON_PROP_RFID_USERMEMBANK, stringReadData);
                        pScannedItem.put(PTS_Device.JSON_PROP_DEVICETYPE, PTS_DevicePeripheral.JSON_PROP_DEVICETYPE_PERIPHERAL_CIPHERLAB);
                        // The cast drops the fraction toward zero, so -61.7 dBm is reported as
                        // -61.
                        pScannedItem.put(PTS_Device.JSON_PROP_RFID_RSSI, (int) dblRssi);
                        pScannedItems.put(pScannedItem);
                    }
                }
                catch (JSONException pJsonEx)
                {
                }
                catch (Exception pEx)
                {
                    pEx.printStackTrace();
                }

                // Send event to GAP JavaScript layer.
                if (pScannedItems.length() > 0)
                {
                    // Masked reads add nothing to the array, so no event is sent for them.
                    PTS_Device.sendJavascript(pScannedItems);
                }
                return;
            }
            else if (intent.getAction().equals("com.cipherlab.rfidservice.SERVICE_EVENT"))
            {
                // Device events such as low battery or over-temperature are only logged, and the
                // reader state is left unchanged.
                int intMask = intent.getIntExtra("mask", -1);
                Log.d(STR_LOG_TAG, "[Intent_RFIDSERVICE_EVENT] DeviceEvent=" + intMask);

                if (intMask == DeviceEvent.LowBattery.getValue())
                {
                    Log.i("RFID_Service", "LowBattery ");
                }
                else if (intMask == DeviceEvent.PowerSavingMode.getValue())
                {
                    Log.i("RFID_Service", "PowerSavingMode ");
                }
                else if (intMask == DeviceEvent.OverTemperature.getValue())
                {
                    Log.i("RFID_Service", "OverTemperature ");
                }
                else if (intMask == DeviceEvent.ScannerFailure.getValue())
                {
                    Log.i("RFID_Service", "ScannerFailure ");
                }
            }
            else if (intent.getAction().equals("com.cipherlab.rfidservice.fwupdate_errormessage"))
            {
                String strErrorMessage = intent.getStringExtra("FWUpdate_ErrorMessage");
                int intErrorCode = intent.getIntExtra("FWUpdate_ErrorCode", -1);
                if (strErrorMessage != null)
                {
                    Log.d(STR_LOG_TAG, "FWUpdate Error : " + strErrorMessage + "(" + intErrorCode + ")");
                    // The firmware error code is compared with the framework's SameVersion value
                    // only to log it.
                    if (intErrorCode == FWUpdateErrorCode.SameVersion.getValue())
                    {
                        Log.d(STR_LOG_TAG, "SameVersion");
                    }
                }
                Log.d(STR_LOG_TAG, "Intent_FWUpdate_ErrorMessage");
            }
            else if (intent.getAction().equals("com.cipherlab.rfidservice.fwupdate_percent"))
            {
                // Update progress is logged as a percentage, defaulting to 0 when the extra is
                // missing.
                int intPercent = intent.getIntExtra("FWUpdate_Percent", 0);
                Log.d(STR_LOG_TAG, "Intent_FWUpdate_Percent: " + intPercent);
            }
            else if (intent.getAction().equals("com.cipherlab.rfidservice.fwupdate_finish"))
            {
                Log.d(STR_LOG_TAG, "Intent_FWUpdate_Finish");
            }
            else if (intent.getAction().equals("com.cipherlab.rfidservice.GUN_Attached"))
            {
                Log.d(STR_LOG_TAG, "Intent_GUN_Attached");

            }
            else if (intent.getAction().equals("com.cipherlab.rfidservice.GUN_Unattached"))
            {
                Log.d(STR_LOG_TAG, "Intent_GUN_Unattached");
            }
            else if (intent.getAction().equals("com.cipherlab.rfidservice.GUN_Power"))
            {
                Log.d(STR_LOG_TAG, "Intent_GUN_Power");
                boolean blnPowerState = intent.getBooleanExtra("GUN_ACPower", false);
                boolean blnGunConnectionState = intent.getBooleanExtra("GUN_Connected", false);
            }
            // ------------------------------------------------------------------------------------
            // Key Mapping
            else if (intent.getAction().equals("com.cipherlab.keymappingmanager.SEND_KMPKEY_EVENT"))
            {
                // The key event comes in the "KeyCode_Data" extra. For the trigger, a key-down
                // starts scanning and any other action, including key-up, stops it.
                KeyEvent eKeyEvent = (KeyEvent) intent.getExtras().get("KeyCode_Data");
                Log.d(STR_LOG_TAG, "KEY PRESSS1 ?" + eKeyEvent.getAction());
                Log.d(STR_LOG_TAG, "KEY PRESSS1 ?" + eKeyEvent.getKeyCode());
                // 545 = Trigger key
                if (eKeyEvent.getKeyCode() == 545)
                {
                    if (eKeyEvent.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        _startScanning(false);
                    }
                    else
                    {
                        _stopScanning(false);
                    }
                }

                // Log all extras of the key event.
                Bundle bundle = intent.getExtras();
                // Every extra is dumped to the log, with "NULL" for null values.
                if (bundle != null)
                {
                    for (String key : bundle.keySet())
                    {
                        Log.e(STR_LOG_TAG, "KEY PRESSS1 " + key + " : " + ((bundle.get(key) != null) ? bundle.get(key) : "NULL"));
                    }
                }
            }
            else if (intent.getAction().equals("com.cipherlab.keymappingmanager.Queueing_RECEIVE_KEY_EVENT"))
            {
                // The queued key-mapping intent triggers the same start and stop mapping as the
                // unqueued one; it just logs the action and key code afterwards.
                KeyEvent eKeyEvent = (KeyEvent) intent.getExtras().get("KeyCode_Data");
                // 545 = Trigger key
                if (eKeyEvent.getKeyCode() == 545)
                {
                    if (eKeyEvent.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        _startScanning(false);
                    }
                    else
                    {
                        _stopScanning(false);
                    }
                }

                Log.d(STR_LOG_TAG, "KEY PRESSS2 ?" + eKeyEvent.getAction());
                Log.d(STR_LOG_TAG, "KEY PRESSS2 ?" + eKeyEvent.getKeyCode());
            }
        }
    };


    // ************************************************* Trigger Key Processing *************************************************

    private Lock m_lock = new ReentrantLock();

    /**
     * Starting a scan here only reports a trigger press to JavaScript and sets the scanning flag;
     * it sends no command to the reader. m_lock serialises it with _stopScanning.
     */
    private void _startScanning(boolean bIsSoft)
    {
        boolean bIsScanning = false;

        try
        {
            m_lock.lock();

            try
            {
                JSONObject oScannedItemData = new JSONObject();
                oScannedItemData.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_TRIGGERPRESS);
                oScannedItemData.put(PTS_Device.JSON_PROP_DEVICETYPE, PTS_DevicePeripheral.JSON_PROP_DEVICETYPE_PERIPHERAL_CIPHERLAB);
                // The data collector mode is sent as the ordinal of the Rfid device mode.
                oScannedItemData.put(PTS_Device.JSON_PROP_DATACOLLECTORMODE, ePTS_DeviceMode.Rfid.ordinal());

                // Send event to GAP platform.
                PTS_Device.sendJavascript(oScannedItemData);
            }
            catch (JSONException pJsonEx)
            {
                pJsonEx.printStackTrace();
            }
            catch (Exception pEx)
            {
                pEx.printStackTrace();
            }

            // Set even when building or sending the JSON failed, because the inner catches absorb
            // those errors.
            bIsScanning = true;
        }
        catch (Exception pEx)
        {
            pEx.printStackTrace();
        }
        finally
        {
            // The flag update and the unlock sit in finally, so both run whether or not the event
            // was sent.
            setIsScanning(bIsScanning);
            m_lock.unlock();
        }
    }


    private void _stopScanning(boolean bIsSoft)
    {
        try
        {
            m_lock.lock();

            // The scanning flag is cleared before the release event is sent, the reverse of the
            // press order.
            setIsScanning(false);

            try
            {
                JSONObject oScannedItemData = new JSONObject();
                oScannedItemData.put(PTS_Device.JSON_PROP_EVENT, PTS_Device.JSON_PROP_EVENTTYPE_TRIGGERRELEASE);
                oScannedItemData.put(PTS_Device.JSON_PROP_DEVICETYPE, PTS_DevicePeripheral.JSON_PROP_DEVICETYPE_PERIPHERAL_CIPHERLAB);
                oScannedItemData.put(PTS_Device.JSON_PROP_DATACOLLECTORMODE, ePTS_DeviceMode.Rfid.ordinal());

                // Send event to GAP platform.
                PTS_Device.sendJavascript(oScannedItemData);
            }
            catch (JSONException pJsonEx)
            {
                pJsonEx.printStackTrace();
            }
            catch (Exception pEx)
            {
                pEx.printStackTrace();
            }

            // Releases the lock taken at the top; the inner catches absorb JSON and send errors,
            // so they do not skip this unlock.
            m_lock.unlock();
        }
        catch (Exception pEx)
        {
            pEx.printStackTrace();
        }
    }

}
