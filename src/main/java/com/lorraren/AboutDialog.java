/*
 * Shows an About screen and fills slot 0 of the shared WWApp.GMS_PUBLIC_KEY array when the class
 * loads. onCreate sets the dialog-style layout and places a fragment tagged "about_fragment" into
 * R.id.content, reusing the fragment that has that tag if one exists. The nested AboutFragment
 * builds the build-id summary, removes three entries from the "system_info" category and adds the
 * enabled wearable types to the email header. setTitle sends titles to the toolbar when the layout
 * has one.
 */
package com.lorraren;

import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import name.raltelio.common.BaseApp;
import name.raltelio.common.ui.BaseAboutFragment;
import name.raltelio.common.widgets.WidgetCommon;

public class AboutDialog extends AppCompatActivity {
	/**
	 * Static and set only in the constructor from the runtime class name, so it is null until the
	 * first instance exists; the fragment's log calls share it.
	 */
	private static String TAG;

	// first part of the licensing public key
	static {
		// Runs once on class load; the other array slots are set by static blocks in other
		// classes, so which parts are filled depends on which classes have loaded.
		WWApp.GMS_PUBLIC_KEY[0] = "YOUR_GMS_PUBLIC_KEY_PART_1";
	}

	public static class AboutFragment extends BaseAboutFragment {
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// Reads pkgInfo and channelName after super.onActivityCreated has run; for example,
			// versionCode 42 and channel "play" give "42/play/release".
			appVersion = String.valueOf(pkgInfo.versionCode) + "/" + channelName + "/release";
			findPreference("build_id").setSummary(appVersion);

			final PreferenceCategory sysInfo = (PreferenceCategory) findPreference("system_info");
			// A NullPointerException at any step ends the remaining removals and is swallowed, so
			// later entries can stay visible.
			try {
				sysInfo.removePreference(findPreference("system_tz"));
				sysInfo.removePreference(findPreference("system_tz_version"));
				sysInfo.removePreference(findPreference("launcher_pkg"));
			}
			catch (final NullPointerException ignore) { }
		}

		@Override
		public void onStart() {
			if (DOLOG.value) Log.d(TAG, "Fragment.onStart");
			super.onStart();

			emailHeader.append("Wearable(s):\t\t").append(listEnabledDevices()).append("\n");
		}

		/**
		 * Returns the localized "none" string for an empty list; otherwise it joins each type's
		 * toString with ", ", so two types A and B give "A, B".
		 */
		String listEnabledDevices() {
			String devicesText;
			final ArrayList<WidgetCommon.WidgetClientType> devices = WearableWidgetRunner.getInstance(getActivity()).getEnabledDeviceTypes(getActivity());
			if (devices.isEmpty()) {
				devicesText = getString(R.string.none);
			} else {
				final String[] list = new String[devices.size()];
				for (int n = 0; n < devices.size(); ++n) {
					list[n] = devices.get(n).toString();
				}
				devicesText = TextUtils.join(", ", list);
			}
			return devicesText;
		}
	}

	public static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;

	@Override
	public void setTitle(final CharSequence title) {
		// Before setContentView the toolbar cannot be found, so early titles go to the default
		// window title.
		if (findViewById(R.id.toolbar) != null) {
			((Toolbar) findViewById(R.id.toolbar)).setTitle(title);
		} else {
			super.setTitle(title);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DOLOG.value) Log.d(TAG, "onCreate");

		// After recreation the manager already holds the tagged fragment; reusing it and replacing
		// under the same tag keeps a single instance.
		Fragment fragmentToShow = getSupportFragmentManager().findFragmentByTag("about_fragment");
		if (fragmentToShow == null) {
			fragmentToShow = new com.lorraren.AboutFragment();
		}
		// use Preference interface to show the fragment
		setContentView(R.layout.preference_fragment_dialog);
		// Prepare and display the fragment.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content, fragmentToShow, "about_fragment")
				.commit();
	}

	public AboutDialog() {
		super();
		TAG = getClass().getSimpleName();
	}
}
