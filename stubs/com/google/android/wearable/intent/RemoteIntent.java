/*
 * Stand-in for com.google.android.wearable.intent.RemoteIntent of the Wearable Support Library,
 * which no registry serves: opens an activity on the paired device (the phone from the watch, a
 * watch from the phone). The paired device and the Wear service that carries the intent are the
 * host and are not here, so no remote activity can be started: every request reports
 * RESULT_FAILED to its receiver, as the real call does when the other device is unreachable.
 */
package com.google.android.wearable.intent;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

public final class RemoteIntent {
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = 1;

    private RemoteIntent() {
    }

    /** Starts the intent on the connected paired device. */
    public static void startRemoteActivity(Context context, Intent intent, ResultReceiver resultReceiver) {
        startRemoteActivity(context, intent, resultReceiver, null);
    }

    /** Starts the intent on the device with the given node id, or on any paired device for null. */
    public static void startRemoteActivity(Context context, Intent intent, ResultReceiver resultReceiver, String nodeId) {
        if (resultReceiver != null) {
            resultReceiver.send(RESULT_FAILED, null);
        }
    }
}
