/*
 * Shows the round-screen sizing preferences on their own screen, with an up arrow that simply
 * finishes the activity. The nested fragment loads the preference XML and keeps the "sizing_type"
 * summary in step with the stored value through a shared-preference listener. That listener is
 * registered in onCreate and unregistered in both onDestroy and onDetach. Between attach and
 * detach the fragment also runs a preference sync listener with a wearable sync filter.
 */
package com.lorraren;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.lorraren.common.PrefSyncService;
import com.lorraren.common.WearableCommon;

import name.raltelio.common.BaseApp;
import name.raltelio.common.widgets.SizingPreference;

public class RoundSettingsActivity extends AppCompatActivity {

    private static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;
    private static String TAG;
    private static final String TAG_ROUND_SETTINGS = "ww_round_sizing";

    public RoundSettingsActivity () {
        super();
        TAG = getClass().getSimpleName();
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DOLOG.value) Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
            //noinspection deprecation
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.theme_primary));
        }

        // Reusing the fragment found under the tag keeps the restored instance on recreation
        // instead of adding a second copy.
        Fragment fragment = getFragmentManager().findFragmentByTag(TAG_ROUND_SETTINGS);
        if (fragment == null) fragment = new SettingsFragment();
        getFragmentManager().beginTransaction()
                .replace(R.id.content, fragment, TAG_ROUND_SETTINGS)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        if (DOLOG.value) Log.d(TAG, "onOptionsItemSelected " + item.getItemId());
        switch (item.getItemId()) {
            case android.R.id.home:
                // This screen has no back stack of its own, so up just closes the activity.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        private SharedPreferences settings;
        private PrefSyncService.PrefListener syncListener;

        @Override
        public void onCreate (Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (DOLOG.value) Log.d(TAG, "FirstFragment.onCreate");
            addPreferencesFromResource(R.xml.settings_round_sizing);

            // Register before reading the value so that any later change to "sizing_type" reaches
            // onSharedPreferenceChanged.
            settings = WWApp.getSharedPrefs(getActivity());
            settings.registerOnSharedPreferenceChangeListener(this);
            // Sets the first summary from the stored value, falling back to the resource default
            // when nothing is stored yet.
            setCropType(settings.getString("sizing_type", getString(R.string.pref_sizing_type_default)));
        }

        @Override
        public void onDestroy () {
            settings.unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        @Override
        public void onAttach (Context activity) {
            if (DOLOG.value) Log.d(TAG, "onAttach");
            super.onAttach(activity);
            // onAttach runs before onCreate, so the sync listener is running before the
            // preferences are loaded; onDetach pauses it again.
            syncListener = new PrefSyncService.PrefListener(activity);
            syncListener.syncFilter = new WearableCommon.WearSyncFilter();
            syncListener.onResume();
        }

        @Override
        public void onDetach () {
            if (DOLOG.value) Log.d(TAG, "onDetach");
            // Any exception from unregistering or pausing is swallowed, so super.onDetach still
            // runs.
            try {
                settings.unregisterOnSharedPreferenceChangeListener(this);
                syncListener.onPause();
            } catch (Exception ignore) {}
            super.onDetach();
        }

        /**
         * Maps the three known sizing constants to their title strings, for example
         * SIZING_TYPE_CIRCULAR to sizing_circular_title; any other value leaves the current
         * summary unchanged.
         */
        private void setCropType (String value) {
            if (SizingPreference.SIZING_TYPE_INSIDE.equals(value)) {
                findPreference("sizing_type").setSummary(R.string.sizing_inside_title);
            } else if (SizingPreference.SIZING_TYPE_OUTSIDE.equals(value)) {
                findPreference("sizing_type").setSummary(R.string.sizing_outside_title);
            } else if (SizingPreference.SIZING_TYPE_CIRCULAR.equals(value)) {
                findPreference("sizing_type").setSummary(R.string.sizing_circular_title);
            }
        }

        @Override
        public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key) {
            // isAdded guards getString, which needs an attached activity; changes to other keys
            // are ignored. The value is read again from the settings field, not from the
            // callback's argument.
            if (isAdded() && key.equals("sizing_type")) {
                setCropType(settings.getString("sizing_type", getString(R.string.pref_sizing_type_default)));
            }
        }
    }

}
