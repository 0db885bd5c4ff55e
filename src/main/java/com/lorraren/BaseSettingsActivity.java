/*
 * Base activity for the settings screens, with lifecycle setup and two static helpers that
 * subclasses call. onCreate loads the app's shared preferences, and onStart reads "default_device"
 * into the static lastSelected. validateDevices marks each device preference as supported or not
 * and counts the checked supported ones. onDevicePrefChange validates a wearable that is being
 * enabled, shows a dialog, then forwards the change to WWApp.activate. A static block fills slot 1
 * of WWApp.GMS_PUBLIC_KEY.
 */
package com.lorraren;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import name.raltelio.common.BaseApp;
import name.raltelio.common.Utility;
import name.raltelio.common.WidgetPacket;
import name.raltelio.common.widgets.WidgetCommon;

public class BaseSettingsActivity extends AppCompatActivity {
	private static final String TAG = "BaseSettingsActivity";
	private static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;

	protected static final String TAG_FRAGMENT = "settings_fragment";

	// second part of the licensing public key, decoded by XOR at class load
	static {
		// The slot is computed at class load from the hex bytes and WidgetPacket.DEVICE_ADDR, so
		// changing either value changes this key part.
		WWApp.GMS_PUBLIC_KEY[1] = Utility.stringXOR(Utility.hexStringToByteArray("532B3F2A0854092D0608132E11313C35341C1006"), WidgetPacket.DEVICE_ADDR);
	}

	/**
	 * Stays null until onCreate; onStart dereferences it, which relies on the lifecycle calling
	 * onCreate first.
	 */
	protected SharedPreferences settings = null;

	/**
	 * Static, so it is shared by all instances and subclasses; onStart overwrites it from
	 * preferences, and an accepted enable sets it to that key without saving it.
	 */
	static String lastSelected = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DOLOG.value) Log.d(TAG, "onCreate");

		settings = BaseApp.getSharedPrefs(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (DOLOG.value) Log.d(TAG, "onStart");

		lastSelected = settings.getString("default_device", null);
	}

	/**
	 * Walks preferences from last to first and leaves alone any key with no wearable interface;
	 * supported entries get their summary cleared and are cast to TwoStatePreference to count
	 * checked ones. Example: three supported entries with one checked return 1.
	 */
	protected static int validateDevices(final Activity context, final PreferenceScreen prefScreen) {
		if (DOLOG.value) Log.d(TAG, "startConnection");

		final WearableWidgetRunner runner = (WearableWidgetRunner) WearableWidgetRunner.getInstance(context);

		int count = 0;
		for (int iPref = prefScreen.getPreferenceCount() - 1; iPref >= 0; --iPref) {
			final Preference pref = prefScreen.getPreference(iPref);
			WidgetCommon.WidgetClientType wearable = runner.getInterface(context, pref.getKey());
			if (null != wearable) {
				if (wearable.validate(context)) {
					pref.setSummary(null);
					count += ((TwoStatePreference) pref).isChecked() ? 1 : 0;
				} else {
					pref.setSummary(R.string.device_not_supported);
				}
			}
		}
		return count;
	}

	/**
	 * Returns false only when a known wearable being enabled fails validation; in that case the
	 * failure dialog is shown and WWApp.activate is skipped. Disabling, or a key with no
	 * interface, always goes through to activate.
	 */
	protected static boolean onDevicePrefChange(final BaseSettingsActivity activity, final String key, final boolean isChecked) {
		if (DOLOG.value) Log.d(TAG, "onDevicePrefChange, key = " + key);

		boolean accepted = false;
		if (isChecked) {
			final WearableWidgetRunner runner = (WearableWidgetRunner) WearableWidgetRunner.getInstance(activity);
			final WidgetCommon.WidgetClientType wearable = runner.getInterface(activity, key);
			if (null != wearable) {
				if (wearable.validate(activity)) {
					// The activation dialog is shown before WWApp.activate runs.
					wearable.showDialog(activity, WWApp.DIALOG_ACTIVATION, null);
					lastSelected = key;
				} else {
					wearable.showDialog(activity, WWApp.DIALOG_VALIDATION_FAILURE, null);
					return accepted;
				}
			}
		}
		WWApp.activate(activity, key, isChecked);
		accepted = true;
		return accepted;
	}
}
