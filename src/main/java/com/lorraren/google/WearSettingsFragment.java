/*
 * Builds the Wear settings screen from settings_wear, removes sections that do not apply to the
 * hosting activity, and keeps the shown widgets in step with stored preferences while the fragment
 * is started. onCreate records which position keys had no stored value. onStart then loads
 * rectangular or round alignment choices into those list preferences, based on the stored screen
 * shape, and sets "center|top" on round screens for keys that were unset. Between onStart and
 * onStop it listens for shared-preference changes and resumes a PrefSyncService listener filtered
 * by WearSyncFilter. It also warns about short update intervals and opens RoundSettingsActivity
 * for the sizing entry.
 */
package com.lorraren.google;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.util.Log;

import com.lorraren.DeviceMgmtActivity;
import com.lorraren.R;
import com.lorraren.RoundSettingsActivity;
import com.lorraren.SettingsActivity;
import com.lorraren.WWApp;
import com.lorraren.WearableWidgetRunner;
import com.lorraren.common.PrefSyncService;
import com.lorraren.common.WearableCommon;

import name.raltelio.common.BaseApp;
import name.raltelio.common.compat9.ThemedMaterialDialog;

import java.util.HashSet;
import java.util.Set;

public class WearSettingsFragment
        extends DeviceMgmtActivity.DeviceSettingsFragment
        implements Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = WearSettingsFragment.class.getSimpleName();

    private static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;

    // for synching values with other devices
    private PrefSyncService.PrefListener syncListener;

    /**
     * Store that onStart registers this fragment on and onStop unregisters it from.
     */
    private SharedPreferences settings;

    // Position keys that had no stored value before the XML stored its defaults
    private final Set<String> unsetPositions = new HashSet<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DOLOG.value) Log.d(TAG, "FirstFragment.onCreate");

        // Inherited clientType is bound to the interface the runner returns for the "wear" key.
        clientType = WearableWidgetRunner.getInstance(activity).getInterface(activity, "wear");

        // Only keys absent from the store are recorded, so a value the user already chose is never
        // overwritten by onStart.
        for (String key : new String[]{"wear_wf_status_position", "wear_wf_hotword_position"})
            if (!getPreferenceManager().getSharedPreferences().contains(key)) unsetPositions.add(key);
        addPreferencesFromResource(R.xml.settings_wear);
        // Only the interval preference routes its changes through onPreferenceChange on this
        // screen.
        findPreference("wear_wf_interval").setOnPreferenceChangeListener(this);
        final PreferenceScreen prefScreen = this.getPreferenceScreen();
        // The sizing category and about entries are removed for every host; the sizing screen and
        // header are removed below only for particular host types.
        prefScreen.removePreference(findPreference("sizing_category"));
        prefScreen.removePreference(findPreference("about"));
        // Don't show round-screen preferences on smartphone or Wear version. And on a WatchFace
        // version, hide the redundant header.
        if ((activity instanceof SettingsActivity) || (activity instanceof DeviceMgmtActivity)) {
            prefScreen.removePreference(findPreference("sizing_screen"));
        } else if (activity instanceof WatchfaceSettingsActivity) {
            prefScreen.removePreference(findPreference("wf_header"));
        }

        // Created once per fragment; it is resumed in onStart and paused in onStop.
        syncListener = new PrefSyncService.PrefListener(activity);
        syncListener.syncFilter = new WearableCommon.WearSyncFilter();

        settings = BaseApp.getSharedPrefs(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        if (DOLOG.value) Log.d(TAG, "FirstFragment.onStart");

        // The round screen status may have changed, so
        // update status position entries and defaults.

        final String format = String.format("%s_screen_shape", "wear");
        // The formatted key is "wear_screen_shape"; with no stored value the rectangular choices
        // are used.
        String shape =
                WWApp.getSharedPrefs(getActivity()).getString(format, "rectangular");
        final String[] keys = new String[]{"wear_wf_status_position", "wear_wf_hotword_position"};
        for (String key : keys) {
            final ListPreference pref = (ListPreference) findPreference(key);
            if (pref != null) {
                // remove returns true only the first time a key is seen, so "center|top" is forced
                // at most once per fragment instance, while later onStart calls only refresh the
                // entry lists.
                final boolean unset = unsetPositions.remove(key);
                if (shape.equals("rectangular")) {
                    pref.setEntries(R.array.pref_rect_align_entries);
                    pref.setEntryValues(R.array.pref_rect_align_values);
                } else {
                    pref.setEntries(R.array.pref_round_align_entries);
                    pref.setEntryValues(R.array.pref_round_align_values);
                    // The default changes only on the preference object; a stored value is
                    // replaced only when the key was unset at creation.
                    pref.setDefaultValue("center|top");
                    if (unset) pref.setValue("center|top");
                }
            }
        }

        // Both listeners are attached here and detached in onStop, so store changes reach the
        // widgets only while the fragment is started.
        syncListener.onResume();
        settings.registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onStop() {
        if (DOLOG.value) Log.d(TAG, "onStop");

        settings.unregisterOnSharedPreferenceChangeListener(this);
        syncListener.onPause();

        super.onStop();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean handled = false;
        final String key = preference.getKey();

        if (key.endsWith("interval")) {
            // warn about short intervals
            if (Integer.valueOf((String) newValue) < 60) {
                // The dialog only warns: for "30" it is shown, for "60" it is not, and either way
                // handled is set so the new value is kept.
                new ThemedMaterialDialog.Builder(getActivity())
                        .setTitle(R.string.warning)
                        .setMessage(R.string.short_interval_warning)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
            handled = true;
        }

        // Returning false would reject the change; only the interval key returns true.
        return handled;
    }

    @Override
    protected String getShortName() {
        return getString(R.string.wear_short_name);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        final String key = preference.getKey();
        final Context context = getActivity();

        final boolean handled;
        if (key.equals("sizing_screen")) {
            // The sizing entry opens a separate activity instead of a nested screen.
            final Intent intent = new Intent(context, RoundSettingsActivity.class);
            startActivity(intent);
            handled = true;
        } else {
            // All other clicks fall through to the base fragment.
            handled = super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        return handled;
    }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {

        // Keys with no preference on this screen give null and are ignored.
        final Preference pref = this.findPreference(key);
        if (pref != null) {
            if (pref instanceof TwoStatePreference) {
                final TwoStatePreference cast = (TwoStatePreference) pref;
                // The widget's current state is the fallback, so a removed key leaves the widget
                // as it was; preference types other than these two are not refreshed.
                cast.setChecked(sharedPreferences.getBoolean(key, cast.isChecked()));
            } else if (pref instanceof ListPreference) {
                final ListPreference cast = (ListPreference) pref;
                cast.setValue(sharedPreferences.getString(key, cast.getValue()));
            }
        }

    }

}
