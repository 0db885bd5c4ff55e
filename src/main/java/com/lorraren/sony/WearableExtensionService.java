/*
 * Acts as the service the Sony extension framework binds to, supplying registration details and
 * creating one client object per device kind. The superclass drives the callbacks:
 * getRegistrationInformation returns a new WearableRegistrationInfo, and a connection change is
 * stored in SonyLegacy.isConnected and then handed to WearableWidgetRunner to start or stop its
 * service. Each create call registers a device tag with WearableWidgetRunner before returning its
 * client.
 */
package com.lorraren.sony;

import android.util.Log;

import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;
import com.sonyericsson.extras.liveware.extension.util.widget.WidgetExtension;
import com.lorraren.WWApp;
import com.lorraren.WearableWidgetRunner;

import name.raltelio.common.BaseApp;

public class WearableExtensionService extends ExtensionService
{
    /**
     * Refers to the same LogFlag object as WWApp, so each check reads its value field at call time
     * and follows later changes.
     */
    private static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;
    private static final String TAG = "WearableExtService";
    /**
     * Passed to the superclass and also written as extension_key by WearableRegistrationInfo, so
     * both sides use this one constant.
     */
    public static final String EXTENSION_KEY = "com.lorraren.sony.extension.key";

    public WearableExtensionService() {
        super(EXTENSION_KEY);
    }

    public void onCreate() {
        super.onCreate();
        if (DOLOG.value) Log.d(TAG, "onCreate");
    }

    public void onDestroy() {
        if (DOLOG.value) Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    protected RegistrationInformation getRegistrationInformation() {
        if (DOLOG.value) Log.d(TAG, "getRegistrationInformation");
        return new WearableRegistrationInfo(this);
    }

    protected boolean keepRunningWhenConnected() {
        return false;
    }

    protected void onConnectionChanged(boolean isConnected) {
        if (DOLOG.value) Log.d(TAG, "onConnectionChanged: " + isConnected);
        // The flag is written before the runner is called, so anything the runner reads from
        // SonyLegacy reflects the new state.
        SonyLegacy.isConnected = isConnected;
        WearableWidgetRunner.getInstance(this).startOrStopService(this);
    }

    /**
     * @see com.sonyericsson.extras.liveware.extension.util.ExtensionService#createWidgetExtension(String)
     */
    public WidgetExtension createWidgetExtension(final String hostAppPackageName) {
        if (DOLOG.value) Log.d(TAG, "createWidgetExtension");
        WearableWidgetRunner.registerDevice(this, "sony_sw1");
        return new SmartWatch1Client(hostAppPackageName, this);
    }

    @Override
    public ControlExtension createControlExtension(String hostAppPackageName) {
        if (DOLOG.value) Log.d(TAG, "createControlExtension");
        WearableWidgetRunner.registerDevice(this, "sony_sw2");
        return new SmartWatch2Client(this, hostAppPackageName);
    }
}
