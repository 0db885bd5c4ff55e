/*
 * Stand-in for com.samsung.android.sdk.accessory.RegisterUponInstallReceiver of the Samsung
 * Accessory SDK, which no registry serves: the receiver the manifest names for the framework's
 * request to register the app's agents. It starts the agents of the app's service profile, which
 * then stand registered while they run.
 */
package com.samsung.android.sdk.accessory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RegisterUponInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SAAgent.startAgents(context);
    }
}
