/*
 * Stand-in for the Honeywell decoder SDK, which cannot be had here: the members the C860 screen
 * calls, nothing more. See HSMDecoder.
 */
package com.honeywell.license;

public enum ActivationResult {
    SUCCESS,
    ERROR_REFUSED
}
