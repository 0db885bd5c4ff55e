/*
 * On any broadcast it receives, starts DataConnectionService and takes a partial wake lock that
 * keeps the CPU running for 5000 ms.
 */
package com.lorraren.wear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

public class DisconnectReceiver extends BroadcastReceiver {
    private static String TAG;
    protected static final boolean DOLOG = WearApp.DOLOG.value;

    public DisconnectReceiver () {
        // TAG is static but set from the runtime class name here, so it stays null until the first
        // receiver is built.
        TAG = getClass().getSimpleName();
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (DOLOG) Log.d(TAG, "DisconnectReceiver.onReceive");
        Intent myService = new Intent(context, DataConnectionService.class);
        context.startService(myService);
        PowerManager powerMgr =
                (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The timed acquire releases the lock by itself after five seconds, so no release call
        // follows.
        powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG)
                .acquire(5000L);
    }
}
