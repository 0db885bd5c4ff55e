/*
 * Lets the user choose wearable device types from checkbox preferences loaded from R.xml.devices
 * into a platform PreferenceFragment. On every start the fragment calls validateDevices to mark
 * unsupported entries. On the very first showing it checks every entry not marked unsupported.
 * Clicks on the five device keys go through onDevicePrefChange, and the box is unchecked again if
 * the change is refused. The positive button finishes with RESULT_OK and the negative button is
 * hidden. A static block fills slot 3 of WWApp.GMS_PUBLIC_KEY.
 */
package com.lorraren;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import name.raltelio.common.BaseApp;

public class DeviceChooser extends BaseSettingsActivity implements View.OnClickListener {
	private static String TAG;
	private static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;
	// fourth part of the licensing public key
	static {
		// Slot 3 is built from two characters when the class loads.
		WWApp.GMS_PUBLIC_KEY[3] = new StringBuilder("c").append('s').toString();
	}
	public static final String IAB_PREFIX = "170D191E2A241D250D051E0A";

	public static class SettingsFragment extends PreferenceFragment {
		private DeviceChooser activity;
		private SharedPreferences settings;

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.devices);

			// Casts the host activity, so this fragment works only inside DeviceChooser.
			activity = (DeviceChooser)getActivity();
			settings = getPreferenceManager().getSharedPreferences();
		}

		@Override
		public void onStart() {
			super.onStart();
			if (DOLOG.value) Log.d(TAG, "onStart");

			// Must run before the first-show loop, because that loop reads the summaries set here
			// to skip unsupported entries.
			validateDevices(activity, getPreferenceScreen());

			// default all installed and supported widgets to true upon very first showing
			if (!settings.getBoolean("device_chooser_shown", false)) {
				// The flag is saved before the loop, so the defaults are applied only once and
				// later unchecks persist.
				settings.edit().putBoolean("device_chooser_shown", true).apply();
				final String NOT_SUPPORTED = getString(R.string.device_not_supported);
				final PreferenceScreen prefScreen = getPreferenceScreen();
				for (int iPref = prefScreen.getPreferenceCount() - 1; iPref >= 0; --iPref) {
					// Assumes every entry on the screen is a TwoStatePreference; setChecked only
					// stores the state and does not pass through onDevicePrefChange.
					TwoStatePreference pref = (TwoStatePreference) prefScreen.getPreference(iPref);
					// Only an exact summary match skips an entry; one with no wearable interface
					// keeps its own summary (null, for example) and gets checked.
					if (!NOT_SUPPORTED.equals(pref.getSummary())) {
						pref.setChecked(true);
					}
				}
			}
		}

		@Override
		public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, @NonNull final Preference preference) {
			String key = preference.getKey();
			if (DOLOG.value) Log.d(TAG, "onPreferenceTreeClick, key = " + key);

			boolean retval;
			// The click has already toggled the box, so isChecked is the new state; these keys
			// return false without calling super.
			if ("glass".equals(key) || "sony_sw1".equals(key) || "sony_sw2".equals(key)
					|| "gear".equals(key) || "wear".equals(key)) {
				retval = false;
				if (!onDevicePrefChange(activity, key, ((TwoStatePreference) preference).isChecked())) {
					((TwoStatePreference) preference).setChecked(false);
				}
			} else {
				retval = super.onPreferenceTreeClick(preferenceScreen, preference);
			}
			return retval;
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		// Unlike AboutDialog there is no fallback to super, so a title set without a toolbar is
		// dropped.
		if (findViewById(R.id.toolbar) != null) {
			((Toolbar)findViewById(R.id.toolbar)).setTitle(title);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DOLOG.value) Log.d(TAG, "onCreate");

		// Uses the platform fragment manager because SettingsFragment is a platform
		// PreferenceFragment; a fragment with the same tag is reused after recreation.
		Fragment fragmentToShow = getFragmentManager().findFragmentByTag(TAG_FRAGMENT);
		if (fragmentToShow == null) {
			fragmentToShow = new SettingsFragment();
		}
		// use Preference interface to show the fragment
		setContentView(R.layout.preference_fragment_dialog);
		// Prepare and display the fragment.
		getFragmentManager().beginTransaction()
				.replace(R.id.content, fragmentToShow, TAG_FRAGMENT)
				.commit();

		// Must come after setContentView, which provides both buttons.
		View btn = findViewById(R.id.positive_button);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.negative_button);
		btn.setVisibility(View.GONE);
	}

	public DeviceChooser() {
		TAG = getClass().getSimpleName();
	}

	@Override
	public void onClick(final View view) {
		// Any other view id is ignored; the result is RESULT_OK whatever was selected.
		switch (view.getId()) {
			case R.id.positive_button:
				setResult(RESULT_OK);
				finish();
				break;
			default:
				break;
		}
	}
}
