/*
 * Stand-in for com.samsung.android.sdk.accessory.SASocket of the Samsung Accessory SDK, which no
 * registry serves: the phone's end of a service connection with one peer agent. Messages from the
 * peer and the loss of the connection reach the subclass on the main thread, as service callbacks
 * do.
 */
package com.samsung.android.sdk.accessory;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

public abstract class SASocket {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile SAPeerAgent peer;

    /** @param name the name the socket is known by in the framework's log */
    protected SASocket(String name) {
    }

    public abstract void onError(int channelId, String errorMessage, int errorCode);

    public abstract void onReceive(int channelId, byte[] data);

    public abstract void onServiceConnectionLost(int reason);

    /** Sends data to the connected peer agent. */
    public void send(int channelId, byte[] data) throws IOException {
        SAPeerAgent connected = peer;
        if (connected == null) throw new IOException("no service connection");
        connected.take(data);
    }

    /** Ends the connection from this side. */
    public void close() {
        SAPeerAgent connected = peer;
        peer = null;
        if (connected != null && connected.socket == this) connected.socket = null;
    }

    public boolean isConnected() {
        return peer != null;
    }

    public SAPeerAgent getConnectedPeerAgent() {
        return peer;
    }

    /** Joins this socket to the peer that asked for the connection. */
    void connect(SAPeerAgent peerAgent) {
        peer = peerAgent;
        peerAgent.socket = this;
    }

    /** Hands a message from the peer to onReceive. */
    void deliver(final int channelId, final byte[] data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onReceive(channelId, data);
            }
        });
    }

    /** The peer went away: reports the loss to onServiceConnectionLost. */
    void lose(final int reason) {
        peer = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                onServiceConnectionLost(reason);
            }
        });
    }
}
