/*
 * Pings a loopback ServerSocket with SimplePing, then pings its port again once the socket is
 * closed. A listening port must give no error and a latency under 2. A closed port must give a
 * non-empty error and Float.MAX_VALUE.
 */
package com.ellavo.theonevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ellavo.theonevpn.util.SimplePing;

import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SimplePingTest {

    private String ping(SimplePing pinger) throws InterruptedException {
        // Holds the one callback result. The delegate turns a null error into "", because
        // ArrayBlockingQueue rejects null, so "" means success.
        final BlockingQueue<String> results = new ArrayBlockingQueue<>(1);
        pinger.delegate = new SimplePing.SimplePingDelegate() {
            @Override
            public void simplePing(String error, SimplePing p) {
                results.add(error == null ? "" : error);
            }
        };
        pinger.start();
        // Waits at most 5 seconds. If the delegate never fires, this returns null, which both
        // tests' assertions then fail on.
        return results.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void aListeningPortGivesALatencyAndAClosedOneAnError() throws Exception {
        int closedPort;
        try (ServerSocket listening = new ServerSocket(0)) {
            SimplePing pinger = new SimplePing("127.0.0.1", listening.getLocalPort(), 2000);
            assertEquals("", ping(pinger));
            assertTrue(pinger.latency < 2f);
            // The port is saved before try-with-resources closes the socket, so the second ping
            // aims at a port that has just stopped listening.
            closedPort = listening.getLocalPort();
        }
        SimplePing pinger = new SimplePing("127.0.0.1", closedPort, 2000);
        String error = ping(pinger);
        assertNotNull(error);
        assertTrue(error, error.length() > 0);
        assertEquals(Float.MAX_VALUE, pinger.latency, 0f);
    }
}
