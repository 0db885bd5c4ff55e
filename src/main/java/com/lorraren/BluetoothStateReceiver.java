/*
 * Reacts to broadcasts that carry a BluetoothDevice extra. Each one asks WearableWidgetRunner to
 * start or stop its service. For Glass devices, ACL connect and disconnect actions also update
 * GlassClient's connection flag. Intents without a device extra are ignored.
 */
package com.lorraren;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorraren.google.GlassClient;

import name.raltelio.common.BaseApp;
import name.raltelio.common.Utility;
import name.raltelio.common.WidgetPacket;

/**
 * Starts or stops the widget service on Bluetooth device events, and tracks
 * the ACL connection state of Glass devices.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {
    private static final String TAG = "BluetoothStateReceiver";
    private static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;
    static {
        // Runs at class load and stores the result of Utility.stringXOR, applied to the
        // hex-decoded constant and WidgetPacket.DEVICE_ADDR, in slot 6 of WWApp.GMS_PUBLIC_KEY.
        WWApp.GMS_PUBLIC_KEY[6] =
                Utility.stringXOR(Utility.hexStringToByteArray("0A3D240F532F0A10295107522A451E01255D002F360B06164057"),
                        WidgetPacket.DEVICE_ADDR);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without a device are dropped before the service is touched.
        if (!intent.hasExtra(BluetoothDevice.EXTRA_DEVICE)) return;
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String action = intent.getAction();
        if (DOLOG.value) Log.d(TAG, "onReceive: " + action + " for " + device);
        // use this as a way to re-start the service if necessary
        WearableWidgetRunner.getInstance(context).startOrStopService(context);
        // Any other action for a Glass device leaves its connection flag unchanged.
        if (GlassClient.isGlass(device)) {
            if (DOLOG.value) Log.v(TAG, "onReceive for Glass, action = " + action);
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                GlassClient.setAclConnected(true, context);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                GlassClient.setAclConnected(false, context);
            }
        }
    }
}
