/*
 * Stand-in for the Honeywell decoder SDK, which cannot be had here: the members the C860 screen
 * calls, nothing more. See HSMDecoder.
 */
package com.honeywell.license;

import android.content.Context;

/**
 * Activation is the licence server's answer, which cannot be had here: it always refuses.
 */
public class ActivationManager {

    public static ActivationResult activateEntitlement(Context context, String entitlementId) {
        return ActivationResult.ERROR_REFUSED;
    }
}
