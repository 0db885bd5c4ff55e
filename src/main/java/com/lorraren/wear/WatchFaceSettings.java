/*
 * Settings screen for the watch face, editing the shared preferences returned by
 * WearWidgetActivity.getPrefs. Before showing the fragment, the activity converts an old integer
 * interval value into a string of seconds. It then places a single SettingsFragment, reusing one
 * already registered under its tag. The fragment inflates the preference XML, removes or adjusts
 * entries by platform version and screen shape, and fills in build and device summaries. Between
 * attach and detach it runs a preference sync client and mirrors outside changes to stored values
 * into its widgets. The static prefs field is shared by both classes.
 */
package com.lorraren.wear;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.util.Log;
import android.view.WindowManager;

import com.lorraren.R;
import com.lorraren.common.PrefSyncCallbacks;
import com.lorraren.common.PrefSyncService;

import name.raltelio.common.BaseApp;

public class WatchFaceSettings extends Activity {
    private static final BaseApp.LogFlag debug = BaseApp.DOLOG;
    /**
     * Static so the nested fragment can read it; it must be assigned before any fragment uses it.
     */
    private static SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // set up preferences
        prefs = WearWidgetActivity.getPrefs(this);
        // Runs after prefs is set, because super.onCreate can re-attach a saved SettingsFragment
        // whose onAttach reads prefs.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // WF interval used to be stored as an int - fix it
        try {
            // getString throws ClassCastException when the stored value is an int; a missing key
            // just returns null, and nothing is changed.
            prefs.getString("wear_wf_interval", null);
        } catch (ClassCastException cce) {
            // Converts milliseconds to seconds, for example 60000 becomes "60"; the remove and the
            // put go through one editor, so the key is rewritten as a string.
            int interval = prefs.getInt("wear_wf_interval", 60000);
            prefs.edit()
                    .remove("wear_wf_interval")
                    .putString("wear_wf_interval", String.valueOf(interval / 1000))
                    .apply();
        }
        // Reuses a fragment restored under the same tag, so recreation never stacks a second
        // settings fragment.
        Fragment fragment = getFragmentManager().findFragmentByTag("settings_fragment");
        if (fragment == null)
            fragment = new SettingsFragment();
        getFragmentManager().beginTransaction()
                .replace(R.id.content, fragment, "settings_fragment")
                .commit();
    }

    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Lives from onAttach to onDetach; it is created with callbacks and started on attach, and
         * stopped on detach.
         */
        private PrefSyncService.PrefSyncClient syncService;

        @Override
        public void onAttach(Context context) {
            if (debug.value) Log.d("WatchFaceSettings", "onAttach");
            super.onAttach(context);
            syncService = new PrefSyncService.PrefSyncClient(context);
            syncService.callbacks = new PrefSyncCallbacks.PrefSyncCallback();
            syncService.start();
            // Lets onSharedPreferenceChanged refresh widgets when values change outside this
            // screen.
            prefs.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Checked before inflating, because attaching preferences from XML can store their
            // default values. That would make a later check always true.
            boolean hadStatusPosition = prefs.contains("wear_wf_status_position");
            addPreferencesFromResource(R.xml.settings_wear);
            PreferenceScreen screen = getPreferenceScreen();
            screen.setTitle(R.string.settings);
            screen.removePreference(findPreference("sizing_screen"));
            screen.removePreference(findPreference("wf_header"));
            // OLED displays get their own summary for the darken pref
            if (prefs.getBoolean("display_is_oled", false))
                findPreference("wear_wf_darken").setSummary(R.string.pref_wear_wf_darken_summary_oled);
            // adjust lists to remove dialog titles
            if (BaseApp.PLATFORM_VERSION < Build.VERSION_CODES.N) {
                ((ListPreference) findPreference("sizing_type")).setDialogTitle(null);
                ((ListPreference) findPreference("wear_wf_interval")).setDialogTitle(null);
                ((ListPreference) findPreference("wear_wf_bt_disconnect")).setDialogTitle(null);
                ((ListPreference) findPreference("wear_wf_peek_cards")).setDialogTitle(null);
                ((ListPreference) findPreference("wear_wf_status_position")).setDialogTitle(null);
            } else {
                // On N and later the peek-cards and both swipe preferences are removed from the
                // screen.
                screen.removePreference(findPreference("wear_wf_peek_cards"));
                screen.removePreference(findPreference("wear_wf_swipe_right"));
                screen.removePreference(findPreference("wear_wf_swipe_left"));
            }
            // Round screens get "center|top" as the status default, and it is written now only
            // when no position was stored before. Non-round screens lose the whole sizing
            // category.
            if (getResources().getBoolean(R.bool.is_round)) {
                // change default for status position
                findPreference("wear_wf_status_position").setDefaultValue("center|top");
                if (!hadStatusPosition)
                    ((ListPreference) findPreference("wear_wf_status_position")).setValue("center|top");
                // hide screen cutout settings on round watches whose display is as tall as it is wide
                ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                        .getSize(DataConnectionService.displaySize);
                // The display size is written into the static point shared with
                // DataConnectionService. A square size, for example 320x320, removes both cutout
                // preferences, while 360x330 keeps them.
                if (DataConnectionService.displaySize.x == DataConnectionService.displaySize.y) {
                    PreferenceCategory category = (PreferenceCategory)findPreference("sizing_category");
                    category.removePreference(findPreference("ignore_cutouts"));
                    category.removePreference(findPreference("cutout_margin"));
                }
            } else
                screen.removePreference(findPreference("sizing_category"));
            findPreference("about").setTitle(getString(R.string.pref_about_title, getString(R.string.app_name)));
            PackageManager pm = getActivity().getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
                // Summary reads "versionName (versionCode)", for example "1.2 (12)".
                findPreference("build_id").setSummary(pi.versionName + " (" +
                        String.valueOf(pi.versionCode) + ")");
            } catch (PackageManager.NameNotFoundException e) {
                // If the app's own package cannot be found, the build summary is left as inflated
                // and only the stack trace is printed.
                e.printStackTrace();
            }
            // Requires DataConnectionService.deviceId to be non-null, since it is upper-cased
            // here.
            findPreference("device_id").setSummary(Build.MODEL + " " +
                    DataConnectionService.deviceId.toUpperCase());
        }

        @Override
        public void onDetach() {
            if (debug.value) Log.d("WatchFaceSettings", "onDetach");
            // Undoes onAttach: it stops listening before stopping the sync client.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            syncService.stop();
            super.onDetach();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Keys whose preference was removed from the screen give null and are ignored. Only
            // two-state and list preferences are refreshed, each falling back to its current
            // widget value when the key no longer exists.
            Preference pref = this.findPreference(key);
            if (pref != null) {
                if (pref instanceof TwoStatePreference) {
                    TwoStatePreference cbPref = (TwoStatePreference) pref;
                    cbPref.setChecked(prefs.getBoolean(key,
                            cbPref.isChecked()));
                } else if (pref instanceof ListPreference) {
                    ListPreference lpPref = (ListPreference) pref;
                    lpPref.setValue(prefs.getString(key,
                            lpPref.getValue()));
                }
            }
        }
    }
}
