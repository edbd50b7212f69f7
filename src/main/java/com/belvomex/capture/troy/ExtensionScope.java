package com.belvomex.capture.troy;

/**
 * Where a reverse client's devices are offered: here, to this application only.
 */
public enum ExtensionScope {
    LOCAL
}
