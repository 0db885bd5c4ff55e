/*
 * Hosts the main settings screen and swaps in per-device settings fragments on demand. The
 * top-level fragment loads settings_main, rewrites the notification title and routes preference
 * clicks. "invisible" controls whether "bg_updates" is persisted, "bg_updates" sets a change flag,
 * "sizing_screen" opens RoundSettingsActivity and "notification" restarts WidgetService. A
 * "device_type_<type>" key replaces the content with that device's fragment on the back stack. The
 * up arrow finishes the activity from the top level and pops the back stack otherwise, and a wear
 * sync listener runs between onStart and onStop.
 */
package com.lorraren;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.lorraren.common.PrefSyncService;
import com.lorraren.common.WearableCommon;
import com.lorraren.google.GlassSettingsFragment;
import com.lorraren.google.WearSettingsFragment;
import com.lorraren.samsung.GearSettingsFragment;
import com.lorraren.sony.SonySettingsFragment;

import name.raltelio.common.BaseApp;
import name.raltelio.common.widgets.WidgetService;

public class SettingsActivity extends AppCompatActivity {

    public static final String PREF_DEFAULT_DEVICE = "default_device";
    public static final String PREF_DEVICE_LIST = "device_list";
    public static final String PREF_SW2_LPM = "sw2_lpm";
    public static final String PREF_SW2_LPM_INTERVAL = "sw2_lpm_interval";
    public static final String PREF_SW2_LPM_NO_TOUCH = "sw2_lpm_no_touch";
    public static final String PREF_SW1_FRAME = "sw1_show_frame";
    public static final String PREF_GEAR_CLOCK_INTERVAL = "gear_clock_interval";
    public static final String PREF_GEAR_CLOCK_SCREEN_OFF = "screen_off";
    public static final String PREF_GEAR_CLOCK_BT_DISCONNECT = "gear_clock_bt_disconnect";
    public static final String PREF_GEAR_CLOCK_DISABLE_SWIPE = "gear_clock_disable_swipe";
    public static final String PREF_GEAR_CLOCK_DIM_AMBIENT = "gear_clock_dim_ambient";
    public static final String PREF_GLASS_USE_MARGIN = "glass_use_margin";
    /**
     * These four device-type values match the type part that onPreferenceTreeClick takes from
     * "device_type_" keys. WWApp.onUpgrade adds PREF_DEVICE_TYPE_SONY_LEGACY to the activated set.
     */
    public static final String PREF_DEVICE_TYPE_GLASS = "glass";
    public static final String PREF_DEVICE_TYPE_GEAR = "gear";
    public static final String PREF_DEVICE_TYPE_SONY_LEGACY = "sony";
    public static final String PREF_DEVICE_TYPE_WEAR = "wear";
    public static final String PREF_DEVICE_SONY_SW1 = "sony_sw1";
    public static final String PREF_DEVICE_SONY_SW2 = "sony_sw2";

    private static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;
    private static String TAG = "SettingsActivity";
    private static final String TAG_FRAGMENT = "settings_fragment";

    static {
        // one piece of the licensing public key
        WWApp.GMS_PUBLIC_KEY[5] = "YOUR_GMS_KEY_PART_5";
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DOLOG.value) Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

        // Reuses a fragment restored under the tag rather than stacking a new one on recreation.
        Fragment fragment = getFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        if (fragment == null) fragment = new SettingsFragment();
        getFragmentManager().beginTransaction()
                .replace(R.id.content, fragment, TAG_FRAGMENT)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        if (DOLOG.value) Log.d(TAG, "onOptionsItemSelected " + item.getItemId());
        switch (item.getItemId()) {

            case android.R.id.home:
                // Device fragments are added under the same tag but on the back stack, so the
                // fragment's class, not its tag, tells whether this is the top level.
                Fragment frag = getFragmentManager().findFragmentById(R.id.content);
                if (frag instanceof SettingsFragment) finish();
                else getFragmentManager().popBackStack();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        private PrefSyncService.PrefListener wearSyncListener;

        @Override
        public void onCreate (Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (DOLOG.value) Log.d(TAG, "FirstFragment.onCreate");
            addPreferencesFromResource(R.xml.settings_main);

            Preference notificationPref = findPreference("notification");
            // Swaps the type_phone word in the title for host_device_type, so the title names the
            // device that hosts the app.
            String title = getString(R.string.pref_notification_title)
                    .replace(getString(R.string.type_phone), getString(R.string.host_device_type));
            notificationPref.setTitle(title);

            // Created once here so that onStart and onStop can resume and pause it each time the
            // fragment becomes visible or hidden.
            wearSyncListener = new PrefSyncService.PrefListener(getActivity());
            wearSyncListener.syncFilter = new WearableCommon.WearSyncFilter();
        }

        @Override
        public void onStart () {
            super.onStart();
            if (DOLOG.value) Log.d(TAG, "FirstFragment.onStart");
            // Replays a click on "invisible" so the "bg_updates" checkbox matches the stored state
            // before the user sees it.
            onPreferenceTreeClick(getPreferenceScreen(), findPreference("invisible"));  // set initial background widget visibility
            wearSyncListener.onResume();
        }

        @Override
        public void onStop () {
            if (DOLOG.value) Log.d(TAG, "onStop");
            wearSyncListener.onPause();
            super.onStop();
        }

        @Override
        public boolean onPreferenceTreeClick (PreferenceScreen preferenceScreen, Preference preference) {
            String key = preference.getKey();
            Context context = getActivity();
            switch (key) {
                case "invisible":
                    CheckBoxPreference prefInvisible = (CheckBoxPreference) preference;
                    CheckBoxPreference prefBgUpdates = (CheckBoxPreference) findPreference("bg_updates");
                    if (prefBgUpdates != null) {
                        if (prefInvisible.isChecked()) {
                            // When "invisible" is checked, the saved "bg_updates" value is shown
                            // again and later toggles are stored again.
                            SharedPreferences settings = preferenceScreen.getSharedPreferences();
                            @SuppressWarnings("deprecation")
                            boolean defVal = context.getResources().getBoolean(R.bool.pref_bg_updates_default);
                            prefBgUpdates.setChecked(settings.getBoolean("bg_updates", defVal));
                            prefBgUpdates.setPersistent(true);
                        } else {
                            // Persistence is turned off before unchecking, so the stored
                            // "bg_updates" value survives while the box shows unchecked; swapping
                            // these two lines would overwrite it with false.
                            prefBgUpdates.setPersistent(false);
                            prefBgUpdates.setChecked(false);
                        }
                    }
                    return true;

                case "bg_updates":
                    // Uses break rather than return, so the method ends at return false and the
                    // click still gets default handling.
                    BaseApp.getSharedPrefs(context).edit().putBoolean("bg_updates_changed", true).apply();
                    break;

                case "sizing_screen":
                    startActivity(new Intent(context, RoundSettingsActivity.class));
                    return true;

                case "notification":
                    Intent i = new Intent(context, WidgetService.class);
                    // Stopping before starting forces a fresh start of the service, even if it is
                    // already running.
                    context.stopService(i);
                    context.startService(i);
                    return true;

                default:
                    if (key.startsWith("device_type_")) {
                        // Takes the third underscore-separated part, so "device_type_gear" gives
                        // "gear"; an unknown type returns false and nothing is shown.
                        String type = key.split("_")[2];
                        DeviceMgmtActivity.DeviceSettingsFragment frag;
                        switch (type) {
                            case "wear":
                                frag = new WearSettingsFragment();
                                break;
                            case "gear":
                                frag = new GearSettingsFragment();
                                break;
                            case "glass":
                                frag = new GlassSettingsFragment();
                                break;
                            case "sony":
                                frag = new SonySettingsFragment();
                                break;
                            default:
                                return false;
                        }
                        FragmentManager fragMgr = getActivity().getFragmentManager();
                        // Added to the back stack so that up, via popBackStack, and back both
                        // return to the main list.
                        fragMgr.beginTransaction()
                                .replace(R.id.content, frag, TAG_FRAGMENT)
                                .addToBackStack(null)
                                .commit();
                        return true;
                    }
            }
            return false;
        }
    }

}
