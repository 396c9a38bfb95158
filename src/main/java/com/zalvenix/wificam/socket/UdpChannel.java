package com.zalvenix.wificam.socket;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The data link to the camera. File bytes go as a stream over TCP (the command link announces the
 * link as "TCP"); DataChannel writes them to the streams set here.
 */
public class UdpChannel extends DataChannel {
    private String host;
    private int port;
    private Socket socket;

    /**
     * The listener is the field that DataChannel holds.
     */
    public UdpChannel setListener(EventListener listener) {
        this.listener = listener;
        return this;
    }

    public void setServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public synchronized boolean connect() {
        // Dropping the old socket first keeps one data link at a time.
        close();
        try {
            Socket link = new Socket();
            // Waits at most 3000 ms; on failure no socket is kept.
            link.connect(new InetSocketAddress(host, port), 3000);
            socket = link;
            // DataChannel reads and writes through these streams; they stop working once this
            // socket is closed.
            setStreams(link.getInputStream(), link.getOutputStream());
            return true;
        } catch (IOException e) {
            Log.i("UdpChannel", "connect: " + e);
            return false;
        }
    }

    public synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }
}
