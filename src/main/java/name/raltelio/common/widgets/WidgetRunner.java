package name.raltelio.common.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.CallSuper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import name.raltelio.common.BaseApp;

/** Common processing for device-specific implementations */
public abstract class WidgetRunner {
    private final static BaseApp.LogFlag DOLOG = WidgetApp.DOLOG;
    private final static String TAG = "WidgetRunner";

    /** Configurable class instantiated to handle an event */
    public static Class<? extends WidgetRunner> runnerClass;

    /** Configurable class instantiated to connect to a wearable */
    public static Class<? extends WidgetService> serviceClass =
    WidgetService.class;

    /** Singleton instance */
    protected static WidgetRunner instance = null;

    /** Whether to run background updates when no devices are connected */
    public static boolean backgroundUpdates;

    /** Known device keys */
    protected final static List<String> KNOWN_DEVICES = new ArrayList<>();
    /** Shared preferences */
    protected SharedPreferences settings;

    /** Whether to enable recognized devices by default */
    public boolean enabledByDefault = false;

    // ========================================================

    /** Get a singleton instance of the class */
    public synchronized static WidgetRunner getInstance(Context context) {
        // The method is synchronized, so concurrent first calls create and construct only one
        // instance; later calls return it unchanged.
        if (instance == null) {
            if (DOLOG.value) Log.d(TAG, "getInstance() running with: context = [" + context + "]");
            try {
                if (DOLOG.value) Log.v(TAG, "runnerClass = " + runnerClass);
                // runnerClass must be set before the first call, and the class needs an accessible
                // no-argument constructor.
                instance = runnerClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set-up happens here rather than in a constructor because newInstance() cannot pass a
            // Context.
            instance.construct(context);
        }
        return instance;
    }

    /** Actual constructor */
    @CallSuper
    protected void construct(Context context) {
        // Uses the application context because the static instance outlives whatever context the
        // caller passed in.
        settings = BaseApp.getSharedPrefs(context.getApplicationContext());
        Resources res = context.getResources();
        // backgroundUpdates is static and is reloaded on each construct; without a stored
        // preference it takes the resource default.
        backgroundUpdates = settings.getBoolean("bg_updates",
		                res.getBoolean(R.bool.pref_bg_updates_default));
    }

    /** Create a Notification for the foreground service */
    public abstract NotificationCompat.Builder getNotification(Context context,
                                                        Object[] connected);

    /** Start or stop the service if needed */
    public Object[] startOrStopService(Context context) {
        ArrayList<Object> result = new ArrayList<>();
        // instantiate known wearable interfaces
        ArrayList<WidgetCommon.WidgetClientType> deviceList =
                                        getEnabledDeviceTypes(context);
        // look for connected devices
        for (WidgetCommon.WidgetClientType wearable : deviceList) {
            // Devices that are enabled but not connected are skipped and their interfaces are not
            // started.
            if (wearable.isConnected(context)) {
                if (DOLOG.value) Log.i(TAG, "starting interface: " +
                                          wearable.toString());
                result.add(wearable);
                wearable.startInterface(context);
            }
        }
        // start or stop service if necessary
        Intent myService = new Intent(context, serviceClass);
        // With nothing connected, the service stays running only if background updates are on.
        if (result.isEmpty()) {
            if (!backgroundUpdates) context.stopService(myService);
        } else {
            // Exact class match: when the service itself calls this, it does not start itself
            // again.
            if (context.getClass() != serviceClass) {
                context.startService(myService);
            }
        }
        // Holds the connected WidgetClientType objects; empty when none are connected.
        return result.toArray();
    }

    /** Get known device keys */
    public Iterator<String> getKnownDevices() {
        // Reads the shared list directly, outside the lock taken by the methods below.
        return KNOWN_DEVICES.iterator();
    }

    /** Get interfaces for all enabled devices */
    public ArrayList<WidgetCommon.WidgetClientType> getEnabledDeviceTypes(
                                                           Context context) {
        ArrayList<WidgetCommon.WidgetClientType> result = new ArrayList<>();
        synchronized (KNOWN_DEVICES) {  // prevent removal during iteration
            for (Iterator<String> it = KNOWN_DEVICES.iterator(); it.hasNext();) {
                String deviceKey = it.next();
                // For key "abc" this reads preference "abc_enabled"; if it is not stored,
                // enabledByDefault decides.
                if (settings.getBoolean(String.format("%s_enabled", deviceKey),
                                        enabledByDefault)) {
                    WidgetCommon.WidgetClientType clientType =
                                        getInterface(context, deviceKey);
                    // A key with no interface is removed from KNOWN_DEVICES for the rest of the
                    // process. Only enabled keys are checked, so disabled unknown keys stay.
                    if (clientType == null) {
                        it.remove();
                        continue;
                    }
                    result.add(clientType);
                }
            }
        }
        return result;
    }

    /** Get and validate device types that are currently enabled */
    public List<String> getEnabledDeviceKeys() {
        List<String> rslt = new ArrayList<>(KNOWN_DEVICES.size());
        synchronized (KNOWN_DEVICES) {  // prevent removal during iteration
            for (Iterator<String> it = KNOWN_DEVICES.iterator(); it.hasNext();) {
                String deviceKey = it.next();
                if (settings.getBoolean(String.format("%s_enabled", deviceKey),
                		                enabledByDefault)) {
                    // Same rule as getEnabledDeviceTypes: an enabled key that fails validation is
                    // dropped from KNOWN_DEVICES.
                    if (validateDeviceType(deviceKey)) {
                        rslt.add(deviceKey);
                    } else {
                        // remove unrecognized device
                        it.remove();
                    }
                }
            }
        }
        return rslt;
    }

    /** Get an interface for a Wearable by key */
    public abstract WidgetCommon.WidgetClientType getInterface(Context context,
                                                               String deviceKey);

    /** Process newly-connected device */
    public abstract void onConnected(Context context, String deviceKey,
                                     boolean forcedAsBonded);

    /** Internal support for getEnabledDeviceKeys() */
    protected abstract boolean validateDeviceType(String deviceKey);
}
