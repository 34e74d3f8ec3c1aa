/*
 * Times a TCP connect to host and port on a thread that start spawns, then reports to the
 * delegate, which must be set first. The callback runs on that thread: on success with a null
 * error and latency set, on failure with the exception's message and latency kept at its previous
 * value, which is Float.MAX_VALUE if no connect has succeeded.
 */
package com.ellavo.theonevpn.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SimplePing implements Runnable {
    public interface SimplePingDelegate {
        void simplePing(String error, SimplePing pinger);
    }

    public String region;
    public float latency;
    public SimplePingDelegate delegate;
    public String host;
    public int port;
    private int timeout;

    public SimplePing (String host, int port, int timeout) {
        super();

        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.latency = Float.MAX_VALUE;
    }

    public void start () {
        new Thread(this).start();
    }

    @Override
    public void run() {
        long startTime, endTime;
        Socket socket = new Socket();

        startTime = System.currentTimeMillis();
        try {
            socket.connect(
                    new InetSocketAddress(host, port), timeout
            );
            socket.close();

            endTime = System.currentTimeMillis();
            // Elapsed milliseconds become seconds, so a 120 ms connect stores 0.12.
            latency = 0.001f * (endTime - startTime);

            delegate.simplePing(null, this);
        } catch (IOException error) {
            delegate.simplePing(error.getLocalizedMessage(), this);
        }
    }

}
