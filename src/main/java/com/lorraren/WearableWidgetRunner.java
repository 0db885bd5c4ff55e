/*
 * Keeps the sorted list of known wearable device keys, saves it to shared preferences, and maps
 * each device type to its client interface and status notification. registerDevice and construct
 * both change the shared KNOWN_DEVICES list while synchronized on it, and both sort it with
 * DeviceComparator. The order in the saved string set is not relied on; the list is sorted again
 * each time it is loaded.
 */
package com.lorraren;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.lorraren.google.GlassClient;
import com.lorraren.google.WearClientType;
import com.lorraren.samsung.GearClientType;
import com.lorraren.sony.SonyLegacy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import name.raltelio.common.BaseApp;
import name.raltelio.common.widgets.WidgetApp;
import name.raltelio.common.widgets.WidgetCommon;
import name.raltelio.common.widgets.WidgetRunner;

public class WearableWidgetRunner extends WidgetRunner {
    private static final String TAG = "WearableWidgetRunner";
    protected static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;

    static {
        WidgetApp.GMS_PUBLIC_KEY[2] = Character.valueOf('d').toString();
    }

    public static boolean registerDevice(Context context, String deviceKey) {
        boolean newDevice;
        // When the list is still empty, getInstance is called before the lookup.
        if (KNOWN_DEVICES.isEmpty()) getInstance(context);
        // Both the membership check and the insert happen under the lock, so a key is only ever
        // added once.
        synchronized (KNOWN_DEVICES) {
            newDevice = !KNOWN_DEVICES.contains(deviceKey);
            if (newDevice) {
                if (DOLOG.value) Log.d(TAG, "registerDevice running for [" + deviceKey + "]");
                KNOWN_DEVICES.add(deviceKey);
                SharedPreferences settings = BaseApp.getSharedPrefs(context);
                SharedPreferences.Editor editor = settings.edit();
                String typeKey = WidgetCommon.getDeviceType(deviceKey);
                if (!settings.contains(String.format("%s_enabled", deviceKey))) {
                    // A new device inherits its type key's enabled flag, and is enabled if the
                    // type has none; an existing flag is never overwritten.
                    editor.putBoolean(String.format("%s_enabled", deviceKey), settings.getBoolean(String.format("%s_enabled", typeKey), true));
                }

                // When the key differs from its type key, the type key leaves the list and its
                // link group, widget IDs and screen shape and size are copied to the device key.
                // Each value is copied only if it is present, so the fallback defaults are never
                // written.
                if (!typeKey.equals(deviceKey)) {
                    // move new widgets to registered subkey and delete root key
                    KNOWN_DEVICES.remove(typeKey);
                    if (settings.contains(String.format("%s_link_group", typeKey))) {
                        editor.putInt(String.format("%s_link_group", deviceKey), settings.getInt(String.format("%s_link_group", typeKey), 0));
                    }
                    if (settings.contains(String.format("widget_%s_ids", typeKey))) {
                        editor.putString(String.format("widget_%s_ids", deviceKey), settings.getString(String.format("widget_%s_ids", typeKey), null));
                    }
                    if (settings.contains(String.format("%s_screen_shape", typeKey))) {
                        editor.putString(String.format("%s_screen_shape", deviceKey), settings.getString(String.format("%s_screen_shape", typeKey), "round"));
                    }
                    if (settings.contains(String.format("%s_screen_width", typeKey))) {
                        editor.putInt(String.format("%s_screen_width", deviceKey), settings.getInt(String.format("%s_screen_width", typeKey), 300));
                    }
                    if (settings.contains(String.format("%s_screen_height", typeKey))) {
                        editor.putInt(String.format("%s_screen_height", deviceKey), settings.getInt(String.format("%s_screen_height", typeKey), 300));
                    }
                }

                Collections.sort(KNOWN_DEVICES, new DeviceComparator(WWApp.appContext));
                // A LinkedHashSet keeps the sorted order while it is copied; apply writes the
                // change in the background.
                Set<String> saver = new LinkedHashSet<>(KNOWN_DEVICES.size());
                saver.addAll(KNOWN_DEVICES);
                editor.putStringSet("device_list", saver).apply();
            }
        }
        return newDevice;
    }

    @Override protected void construct(Context context) {
        super.construct(context);
        enabledByDefault = true;
        // The stored set has no order, so the list is sorted again after loading; a missing entry
        // yields an empty list.
        Set<String> loader = settings.getStringSet("device_list", new HashSet<String>());
        //noinspection SynchronizeOnNonFinalField
        synchronized (KNOWN_DEVICES) {
            KNOWN_DEVICES.clear();
            KNOWN_DEVICES.addAll(loader);
            Collections.sort(KNOWN_DEVICES, new DeviceComparator(context));
        }
    }

    static class DeviceComparator implements Comparator<String> {
        private final List<String> typeKeys;

        DeviceComparator(Context context) {
            String[] keys = context.getResources().getStringArray(R.array.device_type_keys);
            typeKeys = new ArrayList<>(Arrays.asList(keys));
        }

        /**
         * Keys are split on "_": the first part is ranked by its place in device_type_keys, and
         * indexOf gives -1 for an unknown type, so unknown types sort first. On a tie the second
         * parts are compared as strings. For example, "wear" comes before "wear_b" because ""
         * sorts before "b", and parts after the second are ignored.
         */
        @Override public int compare(String key1, String key2) {
            String[] parts1 = key1.split("_");
            String[] parts2 = key2.split("_");
            int typeIndex1 = typeKeys.indexOf(parts1[0]);
            int typeIndex2 = typeKeys.indexOf(parts2[0]);
            int typeComparo = typeIndex1 - typeIndex2;
            // This is reached only when the types tie. A key without an underscore counts as
            // having an empty suffix.
            if (typeComparo == 0) typeComparo = (parts1.length > 1 ? parts1[1] : "").compareTo(parts2.length > 1 ? parts2[1] : "");
            return typeComparo;
        }

        @Override public boolean equals(Object obj) { return false; }
    }

    /**
     * True only for glass, wear, gear and sony, the same types that getInterface can serve.
     */
    @Override protected boolean validateDeviceType(String deviceKey) {
        boolean didConnect = true;
        switch (WidgetCommon.getDeviceType(deviceKey)) {
            case "glass": break;
            case "wear": break;
            case "gear": break;
            case "sony": break;
            default: didConnect = false; // unknown device type
        }
        return didConnect;
    }

    public static class DeviceEvent {
        /**
         * May be null, as in the event the tabs fragment posts after an ownership check.
         */
        public String deviceKey;
        public DeviceEvent(String deviceKey) { this.deviceKey = deviceKey; }
    }

    @Override public WidgetCommon.WidgetClientType getInterface(Context context, String deviceKey) {
        switch (WidgetCommon.getDeviceType(deviceKey)) {
            case "sony": return SonyLegacy.getInstance();
            case "gear": return GearClientType.getInstance(context);
            case "wear": return WearClientType.getInstance(context);
            case "glass": return GlassClient.getInstance(context);
            // Any other type has no client, so callers get null.
            default: return null;
        }
    }

    @Override @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NotificationCompat.Builder getNotification(Context context, Object[] names) {
        NotificationCompat.Builder notifB = null;

        SharedPreferences settings = BaseApp.getSharedPrefs(context);
        // Returns null when no names are given or the notification preference, whose default comes
        // from a boolean resource, is off.
        if (names.length > 0 && settings.getBoolean("notification", context.getResources().getBoolean(R.bool.pref_notification_default)) ) {
            notifB = new NotificationCompat.Builder(context)
                    .setContentText(context.getString(R.string.notification_body, TextUtils.join(", ", names)))
                    .setSmallIcon(R.drawable.ic_notif_small);
            PackageManager pkgMgr = context.getPackageManager();
            Intent mainIntent = pkgMgr.getLaunchIntentForPackage(context.getPackageName());
            // Tapping the notification opens the app's launch activity (request code 0, no flags).
            notifB.setContentIntent(PendingIntent.getActivity(context, 0, mainIntent, 0));

            if (BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.JELLY_BEAN)
                notifB.setPriority(Notification.PRIORITY_MIN);
            if (BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.LOLLIPOP)
                notifB.setColor(context.getResources().getColor(R.color.theme_primary))
                        .setVisibility(Notification.VISIBILITY_PUBLIC);
            // The app name is set as the title only on versions below N.
            if (BaseApp.PLATFORM_VERSION < Build.VERSION_CODES.N) notifB.setContentTitle(context.getString(R.string.app_name));
        }
        return notifB;
    }

    @Override
    public void onConnected(Context context, String deviceKey, boolean isWatchface) {}
}
