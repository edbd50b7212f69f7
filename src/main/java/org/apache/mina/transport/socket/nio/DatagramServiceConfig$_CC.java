/*
 * Static helper that forwards a request for session settings to a given datagram service config.
 */
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoSessionConfig;

public final class DatagramServiceConfig$_CC {
  
    /**
     * Returns whatever the passed object's own getSessionConfig yields, adding no logic.
     */
    public static IoSessionConfig $default$getSessionConfig(DatagramServiceConfig _this) {
		return _this.getSessionConfig();
	}
}
