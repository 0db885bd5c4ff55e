/*
 * Runs the Glass link as two worker threads that hand off under this object's lock. listen()
 * cancels any old threads and starts an AcceptThread; a successful accept calls connected(), which
 * starts a ConnectedThread and marks the link connected. The reading thread posts each packet to
 * the client and, when reading fails, calls connectionLost() to drop to STATE_NONE. Every callback
 * from a worker first checks that it is still the thread held in acceptThread or connectedThread,
 * so a thread cancelled by a later listen() or stop() cannot change the state.
 */
package com.lorraren.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.lorraren.R;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.UUID;

import name.raltelio.common.BaseApp;
import name.raltelio.common.WidgetPacket;

/**
 * The RFCOMM link to the paired Glass. This side offers the service and listens; the app on the
 * Glass connects to it. Once linked, the service record is withdrawn and packets are read until
 * the link drops. Each packet is one serialized WidgetPacket; single PING bytes between packets
 * are keep-alives and are skipped.
 */
public class BluetoothInterface extends NetworkInterface {
    private static final String TAG = "BluetoothInterface";
    private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG;

    /** The service the Glass app connects to. */
    private static final String SERVICE_NAME = "Widget Mirror";
    private static final UUID SERVICE_UUID = UUID.fromString("5f829157-6355-4ffd-9d36-f8c670c95ec6");
    /**
     * Milliseconds the AcceptThread waits after a failed listen before trying again.
     */
    private static final long RETRY_DELAY = 5000L;
    private static final int PING = 22;

    private AcceptThread acceptThread = null;
    private ConnectedThread connectedThread = null;

    public BluetoothInterface(Context context, NetworkClient client) {
        super(context, client);
    }

    @Override
    public synchronized void listen() {
        if (DOLOG.value) Log.d(TAG, "listen");
        // Cancelling first makes a repeated listen() replace the threads rather than add more; the
        // old threads' later reports are then ignored.
        cancelThreads();
        setState(STATE_LISTEN, true);
        acceptThread = new AcceptThread();
        acceptThread.start();
    }

    @Override
    public synchronized void stop() {
        if (DOLOG.value) Log.d(TAG, "stop");
        cancelThreads();
        // Passing false keeps the client from hearing about the stop.
        setState(STATE_NONE, false);
    }

    @Override
    public void write(byte[] buffer) {
        ConnectedThread link;
        synchronized (this) {
            if (getState() != STATE_CONNECTED)
                return;
            // The thread is read under the lock but written to outside it, so a slow socket write
            // does not block listen, stop or the workers' callbacks; a write to a socket closed in
            // between throws IOException, which ConnectedThread.write only logs.
            link = connectedThread;
        }
        link.write(buffer);
    }

    private void cancelThreads() {
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    /** Reports a new state from a thread, unless that thread has been cancelled since. */
    private synchronized void report(Thread from, int newState) {
        // The state is set only when it differs, so a repeated report, for example a second
        // STATE_FAILED, sends the client no duplicate message.
        if ((from == acceptThread || from == connectedThread) && getState() != newState)
            setState(newState, true);
    }

    /** Hands the accepted socket over from the listening thread to a reading thread. */
    private synchronized boolean connected(AcceptThread from, BluetoothSocket socket,
                                           InputStream input, OutputStream output) {
        // A stale AcceptThread gets false here and closes the socket itself.
        if (from != acceptThread)
            return false;
        // Cleared so a later cancelThreads does not cancel the finished listening thread.
        acceptThread = null;
        sendDeviceAddress(socket.getRemoteDevice().getAddress());
        connectedThread = new ConnectedThread(socket, input, output);
        connectedThread.start();
        setState(STATE_CONNECTED, true);
        return true;
    }

    /** The link dropped: the client is told, and may listen again. */
    private synchronized void connectionLost(ConnectedThread from) {
        if (from != connectedThread)
            return;
        connectedThread = null;
        // Closes the socket, if it is not closed already.
        from.cancel();
        sendStatus(R.string.bt_connection_lost);
        setState(STATE_NONE, true);
    }

    private class AcceptThread extends Thread {
        private volatile boolean cancelled = false;
        private volatile BluetoothServerSocket server = null;

        @Override
        public void run() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            while (!cancelled) {
                // With Bluetooth absent or off, the thread reports STATE_FAILED and ends without
                // retrying.
                if (adapter == null || !adapter.isEnabled()) {
                    report(this, STATE_FAILED);
                    return;
                }
                try {
                    server = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
                    // If cancel ran before server was assigned, its close saw null; breaking here
                    // lets the close after the loop release the new server socket.
                    if (cancelled)
                        break;
                    BluetoothSocket socket = server.accept();
                    // Closing the server right after one accept withdraws the service record, so
                    // no second device can link.
                    close();
                    if (!connected(this, socket, socket.getInputStream(), socket.getOutputStream()))
                        socket.close();
                    return;
                } catch (IOException e) {
                    // Cancel closes the server socket, which makes accept throw; that is a stop,
                    // not a failed listen.
                    if (cancelled)
                        break;
                    Log.w(TAG, "listen failed: " + e.getMessage());
                    sendStatus(R.string.bt_listen_failed);
                }
                // The server is closed before the wait, so the service is not offered during the
                // retry delay.
                close();
                try {
                    sleep(RETRY_DELAY);
                } catch (InterruptedException e) {
                    break;
                }
            }
            close();
        }

        private void close() {
            try {
                if (server != null)
                    server.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed: " + e.getMessage());
            }
            server = null;
        }

        /** Closing the server socket ends a waiting accept; the interrupt ends a retry wait. */
        void cancel() {
            cancelled = true;
            interrupt();
            close();
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream input;
        private final OutputStream output;

        ConnectedThread(BluetoothSocket socket, InputStream input, OutputStream output) {
            this.socket = socket;
            this.input = input;
            this.output = output;
        }

        @Override
        public void run() {
            // Pushback lets the peeked first byte go back to the stream when it is not a PING.
            PushbackInputStream in = new PushbackInputStream(input);
            try {
                while (true) {
                    int b = in.read();
                    if (b < 0)
                        throw new EOFException("end of stream");
                    if (b == PING)
                        continue;
                    in.unread(b);
                    // Each packet was written by its own ObjectOutputStream, so each is read by
                    // its own ObjectInputStream.
                    WidgetPacket packet = WidgetPacket.read(in);
                    // The client is a Handler on the main looper, so the packet is handled on the
                    // main thread.
                    client.obtainMessage(MESSAGE_READ, packet).sendToTarget();
                }
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                Log.w(TAG, "connection lost: " + e);
                connectionLost(this);
            }
        }

        /**
         * Synchronized so two concurrent writes do not interleave their bytes on the socket.
         */
        synchronized void write(byte[] buffer) {
            try {
                output.write(buffer);
                output.flush();
                // Reported only after the flush succeeds; a failed write sends no message.
                client.obtainMessage(MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                Log.w(TAG, "write failed: " + e.getMessage());
            }
        }

        void cancel() {
            try {
                socket.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed: " + e.getMessage());
            }
        }
    }
}
