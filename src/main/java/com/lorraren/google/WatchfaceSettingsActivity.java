/*
 * Hosts the wear watchface preference screen: the activity sets up a toolbar with an up arrow and
 * attaches one SettingsFragment under a fixed tag. The fragment loads the XML preferences, notes
 * which alignment keys were absent beforehand, and in onStart fills the alignment lists with
 * rectangular or round choices based on the stored screen shape. Interval values below 60 trigger
 * a warning dialog but are still saved. The sizing entry opens RoundSettingsActivity, and it is
 * hidden when the activity is launched with EXTRA_FROM_MAIN_SETTINGS.
 */
package com.lorraren.google;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.lorraren.R;
import com.lorraren.RoundSettingsActivity;
import com.lorraren.WWApp;

import name.raltelio.common.BaseApp;
import name.raltelio.common.compat9.ThemedMaterialDialog;

import java.util.HashSet;
import java.util.Set;

public class WatchfaceSettingsActivity extends AppCompatActivity {
    /**
     * TAG is static but assigned in the instance constructor, so it holds the simple class name of
     * the most recently constructed activity, and the nested fragment logs under it as well.
     */
    private static String TAG;
    private static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;

    /**
     * Tag the fragment is registered under, so onCreate can find the instance the framework
     * restored after a configuration change instead of creating a second one.
     */
    private static final String TAG_WATCH_SETTINGS = "ww_wear_watchface";

    /**
     * Only the presence of this extra matters; its value is never read, and it causes the
     * sizing_screen entry to be removed.
     */
    public static final String EXTRA_FROM_MAIN_SETTINGS = "from_main_settings";

    /**
     * Keys for the watch screen's description; only the shape key is read here, and a missing
     * shape counts as rectangular.
     */
    public static final String
            PREF_WEAR_SCREEN_SHAPE = "wear_screen_shape",
            PREF_WEAR_SCREEN_WIDTH = "wear_screen_width",
            PREF_WEAR_SCREEN_HEIGHT = "wear_screen_height";

    public WatchfaceSettingsActivity() {
        TAG = getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DOLOG.value) Log.d(TAG, "onCreate");

        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        final ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            // Mask and value are both DISPLAY_HOME_AS_UP, so only that option is switched on and
            // the other display options stay unchanged.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.theme_primary));
        }

        // A restored fragment is reused with its state; replace then attaches it in R.id.content
        // under the same tag.
        Fragment fragment = getFragmentManager().findFragmentByTag(TAG_WATCH_SETTINGS);
        if (null == fragment) {
            fragment = new SettingsFragment();
        }

        getFragmentManager().beginTransaction().replace(R.id.content, fragment, TAG_WATCH_SETTINGS).commit();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (DOLOG.value) Log.d(TAG, "onOptionsItemSelected " + item.getItemId());

        boolean ret;
        final int id = item.getItemId();
        // Home is the up arrow enabled in onCreate and simply finishes this activity; every other
        // item goes to the superclass.
        switch (id) {
            default:
                ret = super.onOptionsItemSelected(item);
                break;
            case android.R.id.home:
                finish();
                ret = true;
                break;
        }

        return ret;
    }

    public static class SettingsFragment extends PreferenceFragment implements
            Preference.OnPreferenceChangeListener {

        // Position keys that had no stored value before the XML stored its defaults
        private final Set<String> unsetPositions = new HashSet<>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (DOLOG.value) Log.d(TAG, "SettingsFragment.onCreate");

            // Presence must be checked before addPreferencesFromResource, because after that call
            // contains() would report true for these keys.
            for (String key : new String[]{"wear_wf_status_position", "wear_wf_hotword_position"})
                if (!getPreferenceManager().getSharedPreferences().contains(key)) unsetPositions.add(key);
            addPreferencesFromResource(R.xml.settings_wear_watchface);

            // Only the interval preference gets this listener, so onPreferenceChange's final false
            // branch never rejects a change on this screen.
            Preference interval = findPreference("wear_wf_interval");
            interval.setOnPreferenceChangeListener(this);

            Intent intent = getActivity().getIntent();
            if (intent.hasExtra(WatchfaceSettingsActivity.EXTRA_FROM_MAIN_SETTINGS)) {
                final PreferenceScreen root = getPreferenceScreen();
                Preference sizing = findPreference("sizing_screen");
                root.removePreference(sizing);
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            if (DOLOG.value) Log.d(TAG, "SettingsFragment.onStart");

            final String SHAPE_RECT = getString(R.string.shape_rect);
            String shape = WWApp.getSharedPrefs(getActivity()).getString(PREF_WEAR_SCREEN_SHAPE, SHAPE_RECT);

            String[] positionKeys = {"wear_wf_status_position", "wear_wf_hotword_position"};

            for (String key : positionKeys) {
                ListPreference pref = (ListPreference) findPreference(key);
                if (null != pref) {
                    // remove() both reads and clears the flag, so a key is forced to the round
                    // default at most once per fragment instance, and later onStart calls keep
                    // whatever the user picked.
                    final boolean unset = unsetPositions.remove(key);
                    if (shape.equals(SHAPE_RECT)) {
                        pref.setEntries(R.array.pref_rect_align_entries);
                        pref.setEntryValues(R.array.pref_rect_align_values);
                    } else {
                        pref.setEntries(R.array.pref_round_align_entries);
                        pref.setEntryValues(R.array.pref_round_align_values);
                        // setDefaultValue does not touch the stored value, which already holds the
                        // XML default; setValue overwrites it only for keys that were unset, so a
                        // first visit with a round shape stores "center|top".
                        pref.setDefaultValue("center|top");
                        if (unset) pref.setValue("center|top");
                    }
                }
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference.getKey().endsWith("interval")) {
                // newValue must be a numeric string here; for example, "30" becomes 30.
                Integer interval = Integer.valueOf((String) newValue);
                // A value such as 30 only shows the warning; the method still returns true below,
                // so the short interval is saved.
                if (interval < 60) {
                    new ThemedMaterialDialog.Builder(getActivity())
                            .setTitle(R.string.warning)
                            .setMessage(R.string.short_interval_warning)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }

                return true;
            }

            // Returning false tells the framework to discard the change, so any other key routed
            // here would not be stored.
            return false;
        }

        @Override
        public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {
            final String key = preference.getKey();
            final Context context = getActivity();
            boolean ret;

            // The sizing entry is handled here by starting RoundSettingsActivity and reporting the
            // click as consumed; all other clicks get the default handling.
            if (key.equals("sizing_screen")) {
                Intent intent = new Intent(context, RoundSettingsActivity.class);
                startActivity(intent);
                ret = true;
            } else {
                ret = super.onPreferenceTreeClick(preferenceScreen, preference);
            }

            return ret;
        }
    }
}
