package com.belvomex.capture.client;

/**
 * A change of state of a device manager (the service reports none of these here).
 */
public class DeviceManagerStateEvent {
}
