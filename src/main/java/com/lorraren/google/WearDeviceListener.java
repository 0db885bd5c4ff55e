/*
 * Receives messages and peer-disconnect events from Wear nodes, decodes each message body into a
 * WidgetPacket and routes it to WearClientType. A packet whose action ends in "action_disconnect"
 * drops the client for the sending node. Any other packet goes to the client that
 * WearClientType.connectClient returns for the packet's device ID and source node. The
 * lastRequestId field, shared across calls, drops a message that repeats the immediately preceding
 * request ID.
 */
package com.lorraren.google;

import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;
import com.lorraren.WWApp;

import java.io.ByteArrayInputStream;

import name.raltelio.common.BaseApp;
import name.raltelio.common.WidgetPacket;

/**
 * Handles receipt of WidgetPackets from a Wear device, and/or connection/disconnection events.
 */
public class WearDeviceListener extends WearableListenerService {
    private static final String TAG = "WearDeviceListener";
    private static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;

    /**
     * Only the latest request ID is kept, so a repeat is caught only when it arrives straight
     * after its original; -1 is the value before any message.
     */
    private int lastRequestId = -1;                                     // for checking duplicate packets

    @Override
    public void onPeerDisconnected(Node peer) {
        if (DOLOG.value) Log.d(TAG, "onPeerDisconnected: " + peer);

        WearClientType.disconnectClient(peer.getId());
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (DOLOG.value) {
            Log.v(TAG, "onMessageReceived() A message from wearable was received:"
                    + messageEvent.getRequestId() + " " + messageEvent.getPath());
        }

        // check for duplicate packet
        if (messageEvent.getRequestId() == lastRequestId) {
            Log.w(TAG, "duplicate message discarded: " + lastRequestId);
            return;
        } else {
            // The ID is recorded before decoding, so a repeat of a corrupt message is discarded
            // without being parsed again.
            lastRequestId = messageEvent.getRequestId();
        }

        // get the packet
        WidgetPacket packet;
        final ByteArrayInputStream bis = new ByteArrayInputStream(messageEvent.getData());
        try {
            packet = WidgetPacket.read(bis);
        } catch (Exception e) {
            Log.e(TAG, "Corrupt packet received: " + bis);
            e.printStackTrace();
            return;
        }
        if (DOLOG.value) Log.d(TAG, "Packet received: " + packet);

        // respond to the packet
        if (packet.action.endsWith("action_disconnect")) {
            // The client is found by the sending node's ID here, not by a device ID from the
            // packet.
            WearClientType.disconnectClient(messageEvent.getSourceNodeId());
        } else {
            // The device ID comes from the packet's "extra_device" item and is upper-cased before
            // lookup, so IDs that differ only in case reach the same client.
            String deviceID = (String) packet.items.get("extra_device");
            WearClientType.connectClient(this,
                    deviceID.toUpperCase(), messageEvent.getSourceNodeId()).receivePacket(packet);
        }
    }

}
