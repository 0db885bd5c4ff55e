/*
 * Hosts one content container that shows either the device list or the linking screen. The choice
 * comes from the "fragment_id" intent extra, read only on a fresh start. Menu items and row clicks
 * put the linking screen or a per-platform settings screen on the back stack. Settings open only
 * after the device's client type validates; otherwise a failure dialog is shown, and EventBus
 * ValidationEvents that are not valid show the same dialog while registered between onStart and
 * onStop.
 */
package com.lorraren;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lorraren.google.GlassSettingsFragment;
import com.lorraren.google.WearSettingsFragment;
import com.lorraren.samsung.GearSettingsFragment;
import com.lorraren.sony.SonySettingsFragment;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import name.raltelio.common.BaseApp;
import name.raltelio.common.compat9.ThemedMaterialDialog;
import name.raltelio.common.widgets.WidgetCommon;

public class DeviceMgmtActivity extends AppCompatActivity implements View.OnClickListener {
	public static final int FRAGMENT_DEVICES = 0;
	public static final int FRAGMENT_LINK = 1;

	private static final String TAG = "DeviceMgmtActivity";
	private static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;

	private static final String TAG_FRAGMENT = "mgmt_fragment";

	/**
	 * Created on every onCreate so the link menu item and the group badges in the device list
	 * always have an instance, even when the device list is shown first.
	 */
	private LinkFragment linkFragment;
	private DeviceListFragment deviceFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DOLOG.value) Log.d(TAG, "onCreate");

		setContentView(R.layout.activity_device_mgmt);

		final Toolbar toolbarView = (Toolbar) findViewById(R.id.toolbar);
		if (toolbarView != null) {
			setSupportActionBar(toolbarView);
			getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
					ActionBar.DISPLAY_HOME_AS_UP);
		}

		linkFragment = new LinkFragment();
		final FragmentManager fragMgr = getFragmentManager();
		Fragment fragment = fragMgr.findFragmentById(R.id.content);
		// Null only on a fresh start; after recreation the FragmentManager has already restored
		// the shown fragment, so nothing is added and deviceFragment stays null.
		if (fragment == null) {
			final int fragmentID = getIntent().getIntExtra("fragment_id", FRAGMENT_DEVICES);
			final ListFragment first;
			if (fragmentID == FRAGMENT_LINK) {
				first = linkFragment;
			}
			else {
				deviceFragment = new DeviceListFragment();
				first = deviceFragment;
			}
			fragMgr.beginTransaction().add(R.id.content, first).commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			EventBus.getDefault().register(this);
		}
		catch (final EventBusException ignored) {  // happens if already registered
		}
	}

	@Override
	protected void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (DOLOG.value) Log.d(TAG, "onOptionsItemSelected " + item.getItemId());

		FragmentManager fragMgr = getFragmentManager();
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home goes back one screen while settings or linking screens are stacked, and
				// closes the activity when only the first screen remains.
				if (fragMgr.getBackStackEntryCount() == 0) finish();
				else getFragmentManager().popBackStack();
				break;
			case R.id.menu_link:
				fragMgr.findFragmentById(R.id.content).onPause();
				fragMgr.beginTransaction()
						.replace(R.id.content, linkFragment, TAG_FRAGMENT)
						.addToBackStack(null)
						.commit();
				break;

			case R.id.help:
				new ThemedMaterialDialog.Builder(this)
						.setMessage(R.string.linking_instr)
						.setPositiveButton(R.string.close, null)
						.create()
						.show();
				break;
		}
		// Every item, handled above or not, still falls through to the superclass result.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.settings:
				// Settings buttons carry their device key in the view tag; the runner maps it to a
				// client type whose validate decides between opening its settings and showing the
				// validation failure dialog.
				final String deviceKey = view.getTag().toString();
				final WearableWidgetRunner runner = (WearableWidgetRunner) WearableWidgetRunner
						.getInstance(this);
				final WidgetCommon.WidgetClientType clientType = runner.getInterface(this, deviceKey);
				if (clientType.validate(this)) {
					showSettings(clientType);
				}
				else {
					clientType.showDialog(this, WWApp.DIALOG_VALIDATION_FAILURE, null);
				}
				break;

			case R.id.link_group:
				final TextView linkView = (TextView) view;
				// The badge text is the group number itself, so it is parsed back to choose which
				// group the editor opens; the device list's adapter is passed so that list
				// refreshes when the dialog closes.
				final int groupNum =
						Integer.parseInt(linkView.getText().toString());
				// the badge is on a row of the device list, which is showing
				linkFragment.showGroupDialog(this, groupNum,
						((DeviceListFragment) getFragmentManager().findFragmentById(R.id.content)).adapter);
				break;
		}
	}

	private void showSettings(WidgetCommon.WidgetClientType clientType) {
		DeviceSettingsFragment fragment;
		// Each known client type key maps to one settings screen; any other key returns without
		// navigating.
		switch (clientType.getKey()) {
			case "wear":
				fragment = new WearSettingsFragment();
				break;
			case "gear":
				fragment = new GearSettingsFragment();
				break;
			case "glass":
				fragment = new GlassSettingsFragment();
				break;
			case "sony":
				fragment = new SonySettingsFragment();
				break;
			default:
				return;
		}

		FragmentManager fragMgr = getFragmentManager();
		fragMgr.findFragmentById(R.id.content).onPause();
		fragMgr.beginTransaction()
				.replace(R.id.content, fragment, TAG_FRAGMENT)
				.addToBackStack(null)
				.commit();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(final WWApp.ValidationEvent event) {
		if (!event.isValid) {
			event.type.showDialog(this, WWApp.DIALOG_VALIDATION_FAILURE, null);
		}
	}

	/**
	 * Shared base of the per-platform settings screens, giving them the theme background, an
	 * action bar title built from getShortName, and the interval check on preference changes.
	 */
	public static abstract class DeviceSettingsFragment
			extends PreferenceFragment
			implements Preference.OnPreferenceChangeListener {
		protected WidgetCommon.WidgetClientType clientType;
		protected AppCompatActivity activity;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			activity = (AppCompatActivity) getActivity();
		}

		@Override
		public void onStart() {
			super.onStart();
			getView().setBackgroundColor(getResources().getColor(R.color.default_theme_primary_dark));
			if (activity instanceof DeviceMgmtActivity) {
				// The title is filled with the subclass's short name; other hosts keep their own
				// title.
				activity.getSupportActionBar().setTitle(getString(R.string.device_settings_title, getShortName()));
			}
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			final boolean handled;
			// Keys ending in "interval" hold a numeric string; a value under 60, such as "30",
			// shows a warning but is still accepted by returning true. Other keys return false,
			// which tells the framework not to store the new value, so subclasses handle their own
			// keys.
			if (preference.getKey().endsWith("interval")) {
				int interval = Integer.valueOf((String) newValue);
				if (interval < 60) {
					new ThemedMaterialDialog.Builder(getActivity())
							.setTitle(R.string.warning)
							.setMessage(R.string.short_interval_warning)
							.setPositiveButton(R.string.ok, null)
							.show();
				}
				handled = true;
			}
			else {
				handled = false;
			}
			return handled;
		}

		protected abstract String getShortName();
	}
}
