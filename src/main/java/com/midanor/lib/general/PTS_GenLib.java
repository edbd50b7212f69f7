package com.midanor.lib.general;

public class PTS_GenLib
{
    /**
     * "0A1b" gives {0x0A, 0x1B}. An odd trailing digit is dropped.
     */
    public static byte[] HexStringToByteArray(String sHex)
    {
        byte[] bufData = new byte[sHex.length() / 2];
        for (int i = 0; i < bufData.length; i++)
        {
            bufData[i] = (byte) Integer.parseInt(sHex.substring(2 * i, 2 * i + 2), 16);
        }
        return bufData;
    }
}
