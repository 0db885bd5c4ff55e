/*
 * Stand-in for com.samsung.android.sdk.accessory.ServiceConnectionIndicationBroadcastReceiver of
 * the Samsung Accessory SDK, which no registry serves: the receiver the manifest names for the
 * framework's notice that a peer asks for a service connection. It starts the agents of the app's
 * service profile, so that a running agent is there to accept the peer.
 */
package com.samsung.android.sdk.accessory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceConnectionIndicationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SAAgent.startAgents(context);
    }
}
