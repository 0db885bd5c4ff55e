package com.lorraren.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import name.raltelio.common.WidgetPacket;

/**
 * A link to one remote device that carries WidgetPackets. The link reports to its NetworkClient,
 * which is a Handler, with these messages:
 * 1 = state change (arg1 is the new state), 2 = packet read (obj is the WidgetPacket),
 * 3 = write done (obj is the bytes written), 4 = device address (data under
 * WidgetPacket.DEVICE_ADDR), 5 = status text (data under WidgetPacket.TOAST).
 */
public abstract class NetworkInterface {
    /** The link cannot run at all, for example because Bluetooth is off. */
    protected static final int STATE_FAILED = -1;
    /** Not linked, and not trying to link. */
    protected static final int STATE_NONE = 0;
    /** Waiting for the remote device. */
    protected static final int STATE_LISTEN = 1;
    protected static final int STATE_CONNECTING = 2;
    protected static final int STATE_CONNECTED = 3;

    protected static final int MESSAGE_STATE_CHANGE = 1;
    protected static final int MESSAGE_READ = 2;
    protected static final int MESSAGE_WRITE = 3;
    protected static final int MESSAGE_DEVICE_ADDR = 4;
    protected static final int MESSAGE_TOAST = 5;

    protected final Context context;
    protected final NetworkClient client;
    private int state = STATE_NONE;

    protected NetworkInterface(Context context, NetworkClient client) {
        this.context = context;
        this.client = client;
    }

    /** A name for a state, for the log. */
    public static String describeState(int state) {
        switch (state) {
            case STATE_FAILED: return "failed";
            case STATE_NONE: return "none";
            case STATE_LISTEN: return "listen";
            case STATE_CONNECTING: return "connecting";
            case STATE_CONNECTED: return "connected";
            default: return "unknown (" + state + ")";
        }
    }

    public synchronized int getState() {
        return state;
    }

    /** Sets the state; the client hears of it only when notify is true. */
    protected synchronized void setState(int newState, boolean notify) {
        state = newState;
        if (notify)
            client.obtainMessage(MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
    }

    /** Tells the client the address of the device it is linked to. */
    protected void sendDeviceAddress(String address) {
        Message msg = client.obtainMessage(MESSAGE_DEVICE_ADDR);
        Bundle data = new Bundle();
        data.putString(WidgetPacket.DEVICE_ADDR, address);
        msg.setData(data);
        msg.sendToTarget();
    }

    /** Gives the client a line of status text. */
    protected void sendStatus(int resId) {
        Message msg = client.obtainMessage(MESSAGE_TOAST);
        Bundle data = new Bundle();
        data.putString(WidgetPacket.TOAST, context.getString(resId));
        msg.setData(data);
        msg.sendToTarget();
    }

    /** Waits for the remote device to link to this side, unless stopped, until the link is up. */
    public abstract void listen();

    /** Drops the link and stops trying. The client is not told. */
    public abstract void stop();

    /** Sends bytes over the link; they are dropped while it is not connected. */
    public abstract void write(byte[] buffer);

    /**
     * The side that uses a link: it sends and receives the packets, and handles the link's
     * messages on the main thread.
     */
    public static abstract class NetworkClient extends Handler {
        protected NetworkClient() {
            super(Looper.getMainLooper());
        }

        public abstract boolean sendPacket(WidgetPacket packet);

        public abstract void receivePacket(WidgetPacket packet);
    }
}
