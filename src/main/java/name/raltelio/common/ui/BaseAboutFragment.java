/*
 * Builds an About screen from a preference XML: it lists app, device and time-zone details, opens
 * web, email and help links, and controls log capture and sending. onCreate loads the preference
 * tree. onActivityCreated prunes entries and sets appVersion and channelName, which onStart then
 * writes into the support header held in emailHeader. onPreferenceTreeClick sends each click to an
 * intent, the logging flag or sendLog. sendLog either starts an external log app or runs the
 * in-app SendLogTask behind a one-time password. The static isDialogFragment flag, set by the
 * nested dialog variant, decides whether the host activity's title is changed.
 */
package name.raltelio.common.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.TimeUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.TimeZone;

import name.raltelio.common.BaseApp;
import name.raltelio.common.LogProvider;
import name.raltelio.common.compat9.ThemedMaterialDialog;

/**
 * Covers the deprecated android.preference types and the Resources.getColor calls in the nested
 * dialog.
 */
@SuppressWarnings("deprecation")
public class BaseAboutFragment extends PreferenceFragment {
	/**
	 * Tag under which showDialog adds the dialog to the framework fragment manager.
	 */
	public static final String TAG_FRAGMENT = "about_fragment";
	private static String TAG = BaseAboutFragment.class.getSimpleName();
	private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG;
	/**
	 * Static and never reset here: once an AboutDialogFragment has built its dialog in this
	 * process, every later onActivityCreated leaves the activity title alone.
	 */
	private static boolean isDialogFragment = false;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void showDialog(Activity activity) {
			DialogFragment dialog = new AboutDialogFragment();
			dialog.show(activity.getFragmentManager(), TAG_FRAGMENT);
	}

	// pref screen variables
	protected String appVersion = null;
	/**
	 * Package of the external log-sending app, used both for the explicit launch and for the
	 * market link in sendLog.
	 */
	private static final String SENDLOG_PACKAGE_NAME = "org.l6n.sendlog";
	/**
	 * True only below Jelly Bean. In that case sendLog hands off to the external app, and onStart
	 * drops the debug category unless the channel is "google".
	 */
	private static final boolean USE_EXTERNAL_SENDLOG = (BaseApp.PLATFORM_VERSION < Build.VERSION_CODES.JELLY_BEAN);
	/**
	 * Both are looked up in onStart and matched by identity in onPreferenceTreeClick, so a click
	 * can only match after onStart has run.
	 */
	protected CheckBoxPreference loggingPref;
	protected Preference sendLogPref;
	/**
	 * Set in onCreate and passed with the log header to every SendLogTask.
	 */
	protected String providerPkgName;
	protected PackageInfo pkgInfo;
	protected String channelName;
	/**
	 * emailHeader is rebuilt on each onStart; emailSeparator is built once in onActivityCreated;
	 * sendLog joins the two.
	 */
	protected StringBuilder emailHeader, emailSeparator;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class AboutDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			if (DOLOG.value) {
				Log.d(TAG, "BaseAboutFragment.onCreateDialog");
			}

			// Sets the shared flag before the dialog is built, so any BaseAboutFragment created
			// afterwards skips activity.setTitle.
			isDialogFragment = true;
			final Activity activity = getActivity();
			final TextView title = new TextView(activity);
			final PackageManager pkgMgr = activity.getPackageManager();
			try {
				// Looks up this app's own package; if it is not found, the title falls back to the
				// plain about_title string.
				final PackageInfo pkgInfo = pkgMgr.getPackageInfo(activity.getPackageName(), 0);
				title.setText(getString(R.string.about_title) + " " + pkgInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				title.setText(R.string.about_title);
			}
			final Resources resources = activity.getResources();
			final int padding = resources.getDimensionPixelOffset(R.dimen.about_title_padding);
			title.setPadding(padding, padding, padding, padding);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			title.setTextColor(resources.getColor(R.color.about_title_text));
			title.setBackgroundColor(resources.getColor(R.color.theme_primary));
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// A null listener on the positive button still closes the dialog, because AlertDialog
			// dismisses on any button click.
			builder.setCustomTitle(title).setView(R.layout.about_fragment).setCancelable(true).setPositiveButton(R.string.close, null);

			return builder.create();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (DOLOG.value) {
			Log.d(TAG, "Fragment.onCreate");
		}

		// Loads the preference tree; every findPreference key used later must exist in it unless
		// it is null-checked.
		addPreferencesFromResource(R.xml.about);
		getPreferenceManager().setSharedPreferencesMode(BaseApp.sharedPrefsMode);
		// Stores the app's package name for the log task.
		providerPkgName = getContext().getPackageName();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Activity activity = getActivity();
		// These buttons exist only in some host layouts, hence the null checks. When present, the
		// positive button closes the whole host activity.
		View btn = activity.findViewById(R.id.positive_button);
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.finish();
				}
			});
			((TextView) activity.findViewById(R.id.positive_label)).setText(R.string.close);
		}
		btn = activity.findViewById(R.id.negative_button);
		if (btn != null) {
			btn.setVisibility(View.GONE);
		}

		/*
		 * Remove permissions link if permissions.html is not in assets
		 */
		try {
			// Throwing here jumps to the same catch as a missing asset, so the permissions entry
			// is removed on those device flags or any non-English default language. The
			// open().close() call only probes that the asset exists.
			if (BaseApp.IS_NOOK || BaseApp.IS_BB || !Locale.getDefault().getLanguage().equals("en")) {
				throw new Exception();
			}
			getResources().getAssets().open("permissions.html").close();
		} catch (Exception e) {
			getPreferenceScreen().removePreference(findPreference("permissions"));
		}

		/*
		 * Remove open-source link if open_source.html is not in assets
		 */
		try {
			// Same probe for open_source, gated only on the language.
			if (!Locale.getDefault().getLanguage().equals("en")) {
				throw new Exception();
			}
			getResources().getAssets().open("open_source.html").close();
		} catch (Exception e) {
			getPreferenceScreen().removePreference(findPreference("open_source"));
		}

		/*
		 * Populate debugging info
		 */
		emailSeparator = new StringBuilder("____________ ").append(getString(R.string.compose_below_here)).append(" ____________\n\n");

		findPreference("package_name").setSummary(activity.getPackageName());
		// Lowercased so the later equals("google") check matches whatever case the resource uses.
		channelName = getString(R.string.channel_name).toLowerCase();

		final PackageManager pkgMgr = activity.getPackageManager();
		try {
			// If the lookup fails, pkgInfo and appVersion stay null, and onStart appends the text
			// "null" as the app version.
			pkgInfo = pkgMgr.getPackageInfo(activity.getPackageName(), 0);
			if (!isDialogFragment) {
				activity.setTitle(getString(R.string.about_title) + " " + pkgInfo.versionName);
			}
			// For example, versionCode 42 with channel "play" gives "42/play".
			appVersion = String.valueOf(pkgInfo.versionCode) + "/" + channelName;
			findPreference("build_id").setSummary(appVersion);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The Google+ and Facebook entries are dropped from the contact category when their URL
		// string resources are empty.
		final PreferenceCategory contact = (PreferenceCategory) findPreference("contact");
		Preference pref;
		if (TextUtils.isEmpty(getString(R.string.googleplus_url))) {
			pref = findPreference("googleplus");
			if (pref != null) {
				contact.removePreference(pref);
			}
		}
		if (TextUtils.isEmpty(getString(R.string.facebook_url))) {
			pref = findPreference("facebook");
			if (pref != null) {
				contact.removePreference(pref);
			}
		}
	}

	@Override
	// caller may add items to emailHeader
	public void onStart() {
		// The header is rebuilt from scratch on each start, so anything a subclass adds must be
		// appended after super.onStart every time.
		super.onStart();
		if (DOLOG.value) {
			Log.d(TAG, "Fragment.onStart");
		}

		// Each line is a label, tabs and a value; the same values also go into the matching
		// preference summaries when those keys exist.
		emailHeader = new StringBuilder("SUPPORT INFORMATION\n");
		emailHeader.append("App version:\t\t").append(appVersion).append('\n');

		emailHeader.append("OS version:\t\t").append(Build.VERSION.RELEASE).append('\n');
		Preference pref = findPreference("os_version");
		if (pref != null) {
			pref.setSummary(Build.VERSION.RELEASE);
		}

		emailHeader.append("Device:\t\t\t\t").append(Build.MODEL).append('\n');
		pref = findPreference("device_name");
		if (pref != null) {
			pref.setSummary(Build.MODEL);
		}

		// Resolves the HOME intent to find the package of the default launcher.
		final Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
		launcherIntent.addCategory(Intent.CATEGORY_HOME);
		final PackageManager pkgMgr = getActivity().getPackageManager();
		final String launcherPackage = launcherIntent.resolveActivity(pkgMgr).getPackageName();
		emailHeader.append("Launcher:\t\t\t").append(launcherPackage).append('\n');
		pref = findPreference("launcher_pkg");
		if (pref != null) {
			pref.setSummary(launcherPackage);
		}

		// maxMemory is in bytes; integer division by 1 MiB truncates, so 201326592 bytes gives
		// "192MB".
		final String ram = String.valueOf(Runtime.getRuntime().maxMemory() / (1024 * 1024)) + "MB";
		emailHeader.append("VM heap:\t\t\t").append(ram).append('\n');
		pref = findPreference("heap");
		if (pref != null) {
			pref.setSummary(ram);
		}

		final String tzVersion = TimeUtils.getTimeZoneDatabaseVersion();
		emailHeader.append("tz version:\t\t").append(tzVersion).append('\n');
		pref = findPreference("system_tz_version");
		if (pref != null) {
			pref.setSummary(tzVersion);
		}

		final String osZone = TimeZone.getDefault().getID();
		emailHeader.append("OS zone:\t\t\t").append(osZone).append('\n');
		pref = findPreference("system_tz");
		if (pref != null) {
			pref.setSummary(osZone);
		}

		emailHeader.append("Channel:\t\t\t\t").append(channelName).append('\n');
		loggingPref = (CheckBoxPreference) findPreference("enable_logging");
		sendLogPref = findPreference("send_log");
		// Removes the debug category when the external app would be needed off the "google"
		// channel; otherwise it syncs the checkbox to the current logging flag.
		if (USE_EXTERNAL_SENDLOG && !channelName.equals("google")) {
			pref = findPreference("debug");
			if (pref != null) {
				getPreferenceScreen().removePreference(pref);
			}
		}
		else if (loggingPref != null) {
			loggingPref.setChecked(DOLOG.value);
		}
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
		if (DOLOG.value) {
			Log.d(TAG, "Fragment.onPreferenceTreeClick");
		}

		Intent action = null;
		final Activity activity = getActivity();

		if ("website".equals(preference.getKey())) {
			action = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(Uri.parse("http://"
					+ getString(R.string.app_web_address)));
		}
		else if ("privacy_policy".equals(preference.getKey())) {
			action = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(Uri.parse("http://vendor.example/privacy_policy.html"));
		}
		else if ("email".equals(preference.getKey())) {
			// Plain-text send to the developer address, with the support header from onStart as
			// the body.
			action = new Intent(Intent.ACTION_SEND);
			action.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			action.setType("text/plain");
			action.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.dev_email_address) });
			action.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name_en) + " query");
			action.putExtra(Intent.EXTRA_TEXT, emailHeader.toString());
		}
		else if (preference == loggingPref) {
			// Copies the checkbox state straight into the app-wide logging flag.
			BaseApp.DOLOG.value = loggingPref.isChecked();
		}
		else if (preference == sendLogPref) {
			sendLog();
		}
		else if ("permissions".equals(preference.getKey())) {
			// Opens the bundled asset page in HelpActivity through its "url" extra.
			action = new Intent(activity, HelpActivity.class).putExtra("url", "file:///android_asset/permissions.html");
		}

		else if ("open_source".equals(preference.getKey())) {
			action = new Intent(activity, HelpActivity.class).putExtra("url", "file:///android_asset/open_source.html");
		}

		if (action != null) {
			try {
				/* Sending out an intent requires a
				 * try/catch block. If the intent cannot be handled, then this
				 * error will be thrown and you can alert the user or do whatever
				 * is best.
				 */
				startActivity(action);
			} catch (ActivityNotFoundException e) {
				// The toast names the title of the clicked preference.
				Toast.makeText(activity, getString(R.string.action_na, preference.getTitle()), Toast.LENGTH_LONG).show();
			}

			/* Returning "true" lets Android know that we've handled this event,
			 * so it won't do any further processing. Returning false would cause
			 * Android to continue processing it, and change any CheckBox values
			 * and such. For most preferences, you should always return true,
			 * unless you are intercepting such as the CheckBox state so you can
			 * do other processing.
			 */
			return true;
		}

		/* If 'action' was never assigned a value, the click is reported as unhandled.
		 */
		return false;
	}

	/**
	 * Chooses between two paths by platform version: the external log app, or an in-app send that
	 * needs a password once per install.
	 */
	protected void sendLog() {
		final Activity activity = getActivity();

		if (USE_EXTERNAL_SENDLOG) {
			try {
				final Intent sendlogIntent = new Intent(Intent.ACTION_MAIN);
				// Explicit component plus package, so only that app can receive the intent.
				sendlogIntent.setClassName(SENDLOG_PACKAGE_NAME, "org.l6n.sendlog.SendLog");
				sendlogIntent.setPackage(SENDLOG_PACKAGE_NAME);
				startActivity(sendlogIntent);
			} catch (ActivityNotFoundException notFound) {
				// If that app is not installed, a dialog offers to open its market page; with no
				// market handler, a toast is shown instead.
				new ThemedMaterialDialog.Builder(activity).setMessage(R.string.use_sendlog).setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final Intent marketLink = new Intent(Intent.ACTION_VIEW);
						marketLink.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						marketLink.setData(Uri.parse("market://details?id=" + SENDLOG_PACKAGE_NAME));
						try {
							startActivity(marketLink);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(activity.getApplicationContext(), R.string.no_market, Toast.LENGTH_LONG).show();
						}
					}
				}).setNegativeButton(R.string.close, null).show();
			}
		}
		else {		// ask for password
			// The password is asked for only until it has once been entered correctly; after that
			// the saved flag sends the log straight away.
			final SharedPreferences sharedSettings = BaseApp.getSharedPrefs(activity.getApplicationContext());
			// A new builder copies the header, so emailHeader itself is not changed; a blank line
			// and the separator follow it.
			final String logHeader = new StringBuilder(emailHeader).append('\n').append(emailSeparator).toString();
			if (sharedSettings.getBoolean("sendlog_password_entered", false)) {
				new LogProvider.SendLogTask(activity).execute(logHeader, providerPkgName);
			}
			else {
				final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View passwordLayout = inflater.inflate(R.layout.password_dialog, null);
				new ThemedMaterialDialog.Builder(activity).setView(passwordLayout).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						final EditText password = (EditText) passwordLayout.findViewById(R.id.password);
						// All spaces are stripped before comparing, so "ab cd" matches "abcd".
						final String passwordText = password.getText().toString().replace(" ", "");
						if (passwordText.equals(getString(R.string.sendlog_password))) {
							new LogProvider.SendLogTask(activity).execute(logHeader, providerPkgName);
							dialog.dismiss();
							// The flag is saved only after a correct entry, so a wrong entry keeps
							// the prompt for next time.
							sharedSettings.edit().putBoolean("sendlog_password_entered", true).apply();
						}
						else {
							final Toast failed = Toast.makeText(activity, R.string.try_again, Toast.LENGTH_SHORT);
							// Shows 30 pixels above the bottom edge.
							failed.setGravity(Gravity.BOTTOM, 0, 30);
							failed.show();
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
			}
		}
	}

}// class BaseAboutFragment
