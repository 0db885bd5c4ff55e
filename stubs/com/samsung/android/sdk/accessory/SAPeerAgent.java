/*
 * Stand-in for com.samsung.android.sdk.accessory.SAPeerAgent of the Samsung Accessory SDK, which no
 * registry serves. The Gear watch is the host and is not rebuilt: a peer agent is the watch-side
 * app as whoever plays the watch drives it. It asks a phone agent for a service connection, sends
 * it messages, takes the ones the phone sends back, and goes away.
 */
package com.samsung.android.sdk.accessory;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SAPeerAgent {
    private final SAPeerAccessory accessory;
    /** What the phone has sent to this peer, oldest first. */
    private final LinkedBlockingQueue<byte[]> inbox = new LinkedBlockingQueue<>();
    /** The phone's end of the connection, null while there is none. */
    volatile SASocket socket;

    public SAPeerAgent(SAPeerAccessory accessory) {
        this.accessory = accessory;
    }

    public SAPeerAccessory getAccessory() {
        return accessory;
    }

    /**
     * Asks the running phone agent of the given name (the name in its service profile) for a
     * service connection, which the agent accepts.
     * @return false if no agent of that name is running
     */
    public boolean requestServiceConnection(String agentName) {
        SAAgent agent = SAAgent.find(agentName);
        if (agent == null) return false;
        agent.acceptServiceConnection(this);
        return true;
    }

    /** Sends data to the phone, whose socket gets it in onReceive. */
    public void send(int channelId, byte[] data) throws IOException {
        SASocket connected = socket;
        if (connected == null) throw new IOException("no service connection");
        connected.deliver(channelId, data);
    }

    /**
     * Takes the next message the phone sent, waiting up to the given time.
     * @return the message, or null if none came
     */
    public byte[] receive(long timeoutMillis) throws InterruptedException {
        return inbox.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** The watch goes away: the phone's socket loses its connection for the given reason. */
    public void disconnect(int reason) {
        SASocket connected = socket;
        socket = null;
        if (connected != null) connected.lose(reason);
    }

    /** Called by the phone's socket for each send. */
    void take(byte[] data) {
        inbox.add(data);
    }
}
