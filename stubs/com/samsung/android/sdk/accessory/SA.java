/*
 * Stand-in for com.samsung.android.sdk.accessory.SA of the Samsung Accessory SDK, which no registry
 * serves. The accessory framework is the host and is not rebuilt: here it stands in this process
 * (SAAgent, SASocket, SAPeerAgent), so it is always present.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
    public SA() {
    }

    /**
     * Readies the accessory library for the app. The real library throws when the phone lacks the
     * framework; the stand-in framework is part of the app, so nothing is refused.
     */
    public void initialize(Context context) throws SsdkUnsupportedException {
    }
}
