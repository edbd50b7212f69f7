package com.midanor.tracerplus.plugin.device.peripheral;

/**
 * Base of the barcode peripherals: they can pair by a barcode and reconnect.
 */
public abstract class PTS_DevicePeripheral_Barcode extends PTS_DevicePeripheral
{
    public abstract boolean reconnect();

    /**
     * @return the barcode a user scans to pair the peripheral, or "" when it has none
     */
    public abstract String getPairingBarcode();
}
