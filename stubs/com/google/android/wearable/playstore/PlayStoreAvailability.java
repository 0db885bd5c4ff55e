/*
 * Stand-in for com.google.android.wearable.playstore.PlayStoreAvailability of the Wearable Support
 * Library, which no registry serves: tells a watch whether its paired phone has the Play Store. The
 * real call asks the watch's companion service, which is the host and is not here, so the answer
 * is always that it cannot be told.
 */
package com.google.android.wearable.playstore;

import android.content.Context;

public final class PlayStoreAvailability {
    public static final int PLAY_STORE_ON_PHONE_ERROR_UNKNOWN = 0;
    public static final int PLAY_STORE_ON_PHONE_AVAILABLE = 1;
    public static final int PLAY_STORE_ON_PHONE_UNAVAILABLE = 2;

    private PlayStoreAvailability() {
    }

    public static int getPlayStoreAvailabilityOnPhone(Context context) {
        return PLAY_STORE_ON_PHONE_ERROR_UNKNOWN;
    }
}
