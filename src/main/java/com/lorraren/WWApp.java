/*
 * Application class that points the shared widget library at this app's runner and host wrapper
 * classes. At startup it loads the activated device-type set and the crop flag from preferences,
 * checks the length of a stored purchase value and preloads several classes. activatedTypes is a
 * static in-memory copy of the "activated" preference: activate writes it back when it changes,
 * and isActivated reads it. A preference listener keeps WidgetCommon.shouldCrop current and
 * refreshes all widgets. onUpgrade migrates older preference values, showPurchaseDialog starts a
 * purchase through a Channel, and getDeviceTypeName maps type keys to display names taken from
 * resources.
 */
package com.lorraren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import name.raltelio.common.Utility;
import name.raltelio.common.WidgetPacket;
import name.raltelio.common.channel.Channel;
import name.raltelio.common.compat9.ThemedMaterialDialog;
import name.raltelio.common.widgets.WidgetApp;
import name.raltelio.common.widgets.WidgetCommon;
import name.raltelio.common.widgets.WidgetHostWrapper;
import name.raltelio.common.widgets.WidgetRunner;
import name.raltelio.common.widgets.WidgetService;

public class WWApp extends WidgetApp implements SharedPreferences.OnSharedPreferenceChangeListener {

    @SuppressWarnings("FieldCanBeLocal")
    private static final String TAG = "WWApp";

    public static final int DIALOG_ACTIVATION = 0;
    public static final int DIALOG_INCOMPATIBILITY = 0x02;
    /**
     * Set to 0x10 on debug builds and 0x01 otherwise.
     */
    public static final int DIALOG_VALIDATION_FAILURE = BuildConfig.BUILD_TYPE.equals("debug") ? 0x10 : 0x01;
    /**
     * Holds keys already normalized by WidgetCommon.getDeviceType; only onCreate, onUpgrade and
     * activate replace or change it.
     */
    private static Set<String> activatedTypes = new HashSet<>();
    /**
     * Built lazily on the first getDeviceTypeName call and kept for the life of the process.
     */
    private static HashMap<String, String> typeKeyNames;

    static {
        // These run when the class is initialized, before onCreate, so the library's class hooks
        // already point at the wearable subclasses.
        WidgetRunner.runnerClass = WearableWidgetRunner.class;
        WidgetHostWrapper.hostWrapperClass = WearableHostWrapper.class;
        sharedPrefsMode = MODE_PRIVATE;
    }

    @Override
    public void onCreate () {
        super.onCreate();
        if (DOLOG.value) Log.d(TAG, "onCreate, BUILD_TYPE = " + DIALOG_VALIDATION_FAILURE);

        appContext = this;
        Resources res = getResources();
        SharedPreferences settings = getSharedPrefs(this);
        settings.registerOnSharedPreferenceChangeListener(this);
        // a copy: the set the preferences return must not be changed
        activatedTypes = new HashSet<>(settings.getStringSet("activated", new HashSet<String>()));
        // Crop defaults to the pref_crop_default resource until the user sets it;
        // onSharedPreferenceChanged keeps it current afterwards.
        WidgetCommon.shouldCrop = settings.getBoolean("crop", res.getBoolean(R.bool.pref_crop_default));

        // The preference key is derived at runtime by XOR-ing the hex-decoded bytes with
        // WidgetPacket.TOAST; showPurchaseDialog derives its key in the same way.
        String purchaseKeysPref = Utility.stringXOR(Utility.hexStringToByteArray("030605141100300912071C"), WidgetPacket.TOAST);
        String purchaseKeys = settings.getString(purchaseKeysPref, "01234567890123456789012345");
        // The default has 26 characters, so a missing entry is left alone; a stored value of any
        // other length is removed.
        if (purchaseKeys.length() != 26) settings.edit().remove(purchaseKeysPref).apply();

        // preload classes
        try {
            // Class.forName initializes each class, so their static blocks run at startup rather
            // than on first use; SettingsActivity's GMS_PUBLIC_KEY assignment is one of them. A
            // missing class is only printed.
            Class.forName("com.lorraren.AboutFragment");
            Class.forName("com.lorraren.BluetoothStateReceiver");
            Class.forName("com.lorraren.LinkFragment");
            Class.forName("com.lorraren.MainActivity");
            Class.forName("com.lorraren.SettingsActivity");
            Class.forName("com.lorraren.WelcomeActivity");
            Class.forName("name.raltelio.common.widgets.WidgetService");
            Class.forName("name.raltelio.common.widgets.WidgetHostView");
            Class.forName("name.raltelio.common.widgets.WidgetHostWrapper");
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean isDebugBuild () {
        return BuildConfig.BUILD_TYPE.equals("debug");
    }

    @Override
    protected void onUpgrade (int oldVersion, int newVersion) {
        if (DOLOG.value) Log.d(TAG, "onUpgrade");
        SharedPreferences prefs = getSharedPrefs(this);
        SharedPreferences.Editor editor = prefs.edit();

        // Only "transparent" is migrated: it becomes two boolean flags and the old key is dropped.
        // Any other value stays as it is.
        String bg = prefs.getString("background", "black");
        if (bg.equals("transparent")) {
            editor.putBoolean("background_transparent", true).putBoolean("background_color", false).remove("background");
        }

        String keyFmt = "%s_screen_shape";
        // String.format gives "wear_screen_shape", the same as oldKey. This writes back the stored
        // value, or "round" when none is stored, so the value becomes explicit; width and height
        // do the same with 300.
        String newKey = String.format(keyFmt, "wear");
        String oldKey = "wear_screen_shape";
        String newVal = prefs.getString(oldKey, "round");
        editor.putString(newKey, newVal);

        keyFmt = "%s_screen_width";
        newKey = String.format(keyFmt, "wear");
        oldKey = "wear_screen_width";
        int newWidth = prefs.getInt(oldKey, 300);
        editor.putInt(newKey, newWidth);
        keyFmt = "%s_screen_height";
        newKey = String.format(keyFmt, "wear");
        oldKey = "wear_screen_height";
        int newHeight = prefs.getInt(oldKey, 300);
        editor.putInt(newKey, newHeight);

        // Copies the stored set, using the current in-memory set as the fallback.
        activatedTypes = new HashSet<>(prefs.getStringSet("activated", activatedTypes));
        // Adds the legacy Sony type when the activated set holds sony_sw1 or a preference named
        // sony_sw2 exists.
        if (activatedTypes.contains(SettingsActivity.PREF_DEVICE_SONY_SW1)
                || prefs.contains(SettingsActivity.PREF_DEVICE_SONY_SW2)) {
            activatedTypes.add(SettingsActivity.PREF_DEVICE_TYPE_SONY_LEGACY);
            editor.putStringSet("activated", activatedTypes);
        }

        // All edits go out in one apply, after every read above.
        editor.apply();
    }

    public static void activate (Context context, String deviceType, boolean activate) {
        String key = WidgetCommon.getDeviceType(deviceType);
        // Writes only when the state actually changes, so activating an already active type does
        // nothing.
        if (activate != activatedTypes.contains(key)) {
            if (activate) activatedTypes.add(key);
            else activatedTypes.remove(key);
            getSharedPrefs(context).edit()
                    .putStringSet("activated", activatedTypes)
                    .apply();

        }
    }

    public static boolean isActivated (String deviceType) {
        String key = WidgetCommon.getDeviceType(deviceType);
        // Reads only the in-memory set, which matches the preference once onCreate has loaded it.
        return activatedTypes.contains(key);
    }

    @Override
    public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key) {
        // Only "crop" is handled; the current flag is the fallback if the key was removed, and
        // then every widget is refreshed.
        if (key.equals("crop")) {
            WidgetCommon.shouldCrop = sharedPreferences.getBoolean(key, WidgetCommon.shouldCrop);
            WidgetService.refreshAll();
        }
    }

    /**
     * Value holder that pairs a widget client type with whether it passed validation.
     */
    public static class ValidationEvent {
        public WidgetCommon.WidgetClientType type;
        public boolean isValid;

        public ValidationEvent (WidgetCommon.WidgetClientType type, boolean isValid) {
            this.type = type;
            this.isValid = isValid;
        }
    }

    public static Dialog showPurchaseDialog (final Activity activity, final Channel channel) {
        AlertDialog.Builder bob = new ThemedMaterialDialog.Builder(activity)
                .setMessage(R.string.multi_widget_pitch)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int id) {
                        // Cancelling refreshes the options menu before the dialog closes.
                        activity.invalidateOptionsMenu();
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    @SuppressLint("TrulyRandom")
                    public void onClick (DialogInterface dialog, int id) {
                        Bundle params = new Bundle();
                        // Only the "google" channel gets extra parameters; other channels get an
                        // empty bundle.
                        if (activity.getString(R.string.channel_name).equalsIgnoreCase("google")) {
                            SharedPreferences sharedPreferences = activity
                                    .getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                            String key = Utility.stringXOR(Utility.hexStringToByteArray("030605141100300912071C"), WidgetPacket.TOAST);
                            String keygen;
                            // The random token is created once and reused afterwards; 130 random
                            // bits written in base 32 give at most 26 digits.
                            if (sharedPreferences.contains(key)) {
                                keygen = sharedPreferences.getString(key, null);
                            } else {
                                keygen = new BigInteger(130, new SecureRandom()).toString(32);
                                sharedPreferences.edit().putString(key, keygen).apply();
                            }
                            params.putString("sync_item", keygen);
                            params.putInt("request_code", 3);
                        }
                        // The bundle goes to the channel together with the multi-widget item code.
                        channel.purchaseItem(activity, activity.getString(R.string.item_code_ww_multi), params);
                        dialog.dismiss();
                    }
                });
        Dialog dialog = bob.create();
        dialog.show();
        return dialog;
    }

    public static String getDeviceTypeName (Resources resources, String deviceType) {
        // The first call builds the map. Keys and names are paired by index, so the two arrays
        // must be the same length, and an unknown key returns null.
        if (typeKeyNames == null) {
            String[] deviceKeys = resources.getStringArray(R.array.device_type_keys);
            String[] deviceNames = resources.getStringArray(R.array.device_type_names);
            if (deviceKeys.length != deviceNames.length)
                throw new AssertionError("Inconsistent device lists found in app resources");
            typeKeyNames = new HashMap<>(deviceKeys.length);
            for (int i = 0; i < deviceKeys.length; i++) {
                typeKeyNames.put(deviceKeys[i], deviceNames[i]);
            }
        }
        return typeKeyNames.get(deviceType);
    }

    static {
        // Fills slot 8 of the shared key array when WWApp is initialized.
        GMS_PUBLIC_KEY[8] = Utility.stringXOR(Utility.hexStringToByteArray("1436112E332A3556333424293B47352C322832241D"), WidgetPacket.DEVICE_ADDR);
    }

}
