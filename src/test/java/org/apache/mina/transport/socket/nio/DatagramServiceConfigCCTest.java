/*
 * Checks that $default$getSessionConfig, given a DatagramAcceptorConfig, returns the very object
 * the config's own non-null getSessionConfig returns.
 */
package org.apache.mina.transport.socket.nio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DatagramServiceConfigCCTest {

    @Test
    public void forwardsToTheConfigsSessionConfig() {
        DatagramAcceptorConfig config = new DatagramAcceptorConfig();
        assertNotNull(config.getSessionConfig());
        assertSame(config.getSessionConfig(), DatagramServiceConfig$_CC.$default$getSessionConfig(config));
    }
}
