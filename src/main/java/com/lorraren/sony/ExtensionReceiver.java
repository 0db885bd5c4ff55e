/*
 * Marks the legacy watch as connected in shared static state for any broadcast it receives, then
 * hands the intent to WearableExtensionService.
 */
package com.lorraren.sony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorraren.WWApp;

import name.raltelio.common.BaseApp;

public class ExtensionReceiver extends BroadcastReceiver {
    private final static String TAG = "ExtensionReceiver";

    private static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DOLOG.value) Log.d(TAG, "onReceive: " + intent.getAction());
        SonyLegacy.isConnected = true;
        // Retargeting the received intent keeps its action and extras, so the service sees what
        // the host sent.
        intent.setClass(context, WearableExtensionService.class);
        context.startService(intent);
    }
}
