/*
 * Extends a shared about screen with device-specific details. When the activity is created it
 * writes a build id into the "build_id" preference and looks up the installed Google Play services
 * version. It adds a preference that shows that version and opens its store page, and it drops
 * three system info entries. On start it appends the enabled wearables and that version to the
 * inherited emailHeader builder. onStart reads gmsVersion, which onActivityCreated sets earlier in
 * the fragment lifecycle.
 */
package com.lorraren;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.util.Log;

import java.util.Iterator;

import name.raltelio.common.BaseApp;
import name.raltelio.common.ui.BaseAboutFragment;

/**
 * About screen fragment for LorraRen.
 */
public class AboutFragment extends BaseAboutFragment {
    private static final String TAG = "AboutFragment";
    private static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;
    static {
        // Runs once when the class loads and fills slot 0 of the shared WWApp.GMS_PUBLIC_KEY
        // array.
        WWApp.GMS_PUBLIC_KEY[0] = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjlBQlNQUrhDs02jphKHA8Nj5cKWvHUsaLIlkqm5HTZK2pp3CpoE0YV6Ge7gkCeWsreUqqXWxshJZDa9SDLrx+G";
    }
    private SharedPreferences settings;
    private String gmsVersion;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        settings = BaseApp.getSharedPrefs(getActivity());
        // pkgInfo and channelName come from the base class. For example, version code 42 on
        // channel "play" gives "42/play/release".
        appVersion = String.valueOf(pkgInfo.versionCode)
                + "/" + channelName + "/release";
        findPreference("build_id").setSummary(appVersion);

        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo("com.google.android.gms", 0);
            gmsVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Shown as the summary text when the package lookup fails.
            gmsVersion = "not installed";
        }
        PreferenceCategory sysInfo = (PreferenceCategory) findPreference("system_info");
        Preference newPref = new Preference(getActivity());
        newPref.setTitle(R.string.gms_version_title);
        newPref.setSummary(gmsVersion);
        // Order 101 places this entry after the category's entries that have lower order values.
        newPref.setOrder(101);
        newPref.setIntent(new Intent(Intent.ACTION_VIEW)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setData(Uri.parse("market://details?id=com.google.android.gms")));
        sysInfo.addPreference(newPref);

        // Remove system info items not shown on this screen
        try {
            // A NullPointerException here, for example when the "system_info" category is missing,
            // is swallowed so the screen still opens. Any removals after the one that throws are
            // skipped.
            sysInfo.removePreference(findPreference("system_tz"));
            sysInfo.removePreference(findPreference("system_tz_version"));
            sysInfo.removePreference(findPreference("launcher_pkg"));
        } catch (NullPointerException e) { /* no op */ }
    }

    @Override
    public void onStart() {
        if (DOLOG.value) Log.d(TAG, "Fragment.onStart");
        super.onStart();
        emailHeader.append("Wearable(s):\t\t").append(listEnabledDevices()).append('\n');
        emailHeader.append("GMS version:\t\t").append(gmsVersion).append('\n');
    }

    /**
     * Builds a comma-separated list of the known devices whose "<key>_enabled" flag is true, each
     * named by "<key>_name" or by its key. The "none" string is returned only when no devices are
     * known at all. If devices are known but none is enabled, the result is an empty string. For
     * example, known keys a and b where only b is enabled and named "Watch" give "Watch".
     */
    String listEnabledDevices() {
        String result;
        Iterator<String> devices = WearableWidgetRunner.getInstance(getActivity()).getKnownDevices();
        if (!devices.hasNext()) {
            result = getString(R.string.none);
        } else {
            result = "";
            while (devices.hasNext()) {
                String key = devices.next();
                if (settings.getBoolean(String.format("%s_enabled", key), false)) {
                    if (result.length() > 0) {
                        result += ", ";
                    }
                    String name = settings.getString(String.format("%s_name", key), key);
                    result += name;
                }
            }
        }
        return result;
    }
}
