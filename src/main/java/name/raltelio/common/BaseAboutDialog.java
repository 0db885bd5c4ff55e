/*
 * Shows app information as a PreferenceActivity laid out like a dialog, built from the about
 * preference XML. onCreate sets up the dialog buttons, the version title and build id, the email
 * separator and the channel name, and drops contact entries whose URL string is empty. onStart
 * rebuilds the support-information header from device details and decides whether the debug
 * section is shown. onPreferenceTreeClick uses that header and separator for the developer email,
 * opens the permissions help page, toggles the global logging flag and starts log sending. sendLog
 * either launches an external SendLog app (below Jelly Bean) or runs SendLogTask. That task is
 * gated by a password unless logging is on by default or the password was accepted before.
 */
package name.raltelio.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.util.TimeUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.TimeZone;

import name.raltelio.common.BaseApp.LogFlag;
import name.raltelio.common.LogProvider.SendLogTask;
import name.raltelio.common.ui.HelpActivity;

/**
 * Displays info related to the app. For API 14+, prefs are shown similar to
 * Settings; for older devices, the styling changes to a pre-3.0 dialog look.
 */
public class BaseAboutDialog extends PreferenceActivity {
	
	public static final String TAG = "BaseAboutDialog";
	private static final LogFlag DOLOG = BaseApp.DOLOG;
	/**
	 * Package of the external SendLog app, used both for launching it and for its market link.
	 */
	private static final String  SENDLOG_PACKAGE_NAME = "org.l6n.sendlog";

	// Below Jelly Bean, logs are sent via the external SendLog app.
	private static final boolean USE_EXTERNAL_SENDLOG
		= BaseApp.PLATFORM_VERSION < android.os.Build.VERSION_CODES.JELLY_BEAN;
		

   /**
    * Stays null if the package lookup in onCreate fails, in which case onStart appends "null" as
    * the version.
    */
   protected String appVersion = null;
   
   protected Preference emailPref;
   protected Preference permissionsPref;
   protected CheckBoxPreference logPref;
   protected Preference sendLogPref;
   
	/**
	 * emailHeader is rebuilt on every onStart, while emailSeparator is set once in onCreate; both
	 * are read by the email intent and by sendLog.
	 */
	protected StringBuilder emailHeader;
	protected StringBuilder emailSeparator;
	/**
	 * Lowercased channel name, shown in the build id summary, compared with "google" for the debug
	 * section and added to the log body.
	 */
	private   String channel;
	   
   @SuppressLint("DefaultLocale")
   @Override
   protected void onCreate(Bundle savedInstanceState) {
   	if (DOLOG.value) {
            Log.d(TAG, "onCreate");
         }
   	// The no-title feature has to be requested before content is set, as the platform requires.
   	requestWindowFeature(Window.FEATURE_NO_TITLE);
      super.onCreate(savedInstanceState);

      // Decorate as a dialog

      setContentView(R.layout.preference_based_dialog);
      CustomDialog.initTitle(this);
      addPreferencesFromResource(R.xml.about);
      // The positive button becomes a Close button that finishes the activity; the negative button
      // is hidden.
      Button btn = (Button) findViewById(R.id.positive_button);
      btn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            finish();
         }
      });
      btn.setText(R.string.close);
      btn = (Button) findViewById(R.id.negative_button);
      btn.setVisibility(View.GONE);
      
      PreferenceManager prefMgr = getPreferenceManager();
      prefMgr.setSharedPreferencesMode(MODE_PRIVATE);

      emailPref = findPreference("email_dev");
      permissionsPref = findPreference("permissions");

      StringBuilder sb = new StringBuilder();
      // Marks where the user should start typing, below the support information.
      sb.append("____________ ").append(getString(R.string.compose_below_here)).append(" ____________\n\n");
      emailSeparator = sb;
      
      channel = getString(R.string.channel_name).toLowerCase();
      
      PackageManager pkgMgr = getPackageManager();
      PackageInfo pkgInfo;
      try {
         pkgInfo = pkgMgr.getPackageInfo(getPackageName(), 0);
         CustomDialog.setTitle(this, getString(R.string.app_title) + " " + pkgInfo.versionName);
         appVersion = pkgInfo.versionName;
         Preference pref = findPreference("build_id");
         // Example: versionCode 42 on channel "google" gives the summary "42/google".
         pref.setSummary(String.valueOf(pkgInfo.versionCode) + '/' + channel);
      } catch (NameNotFoundException e) {
         // should never happen
         e.printStackTrace();
      }

      // Silently remove placeholder (empty) prefs for personal links.
      PreferenceCategory contact = (PreferenceCategory) findPreference("contact");
      // Each contact link is removed only if its URL string is empty and the preference exists.
      if (TextUtils.isEmpty(getString(R.string.googleplus_url))) {
      	Preference pref = findPreference("googleplus");
      	if (pref != null) {
      		contact.removePreference(pref);
      	}
      }
      if (TextUtils.isEmpty(getString(R.string.facebook_url))) {
      	Preference pref = findPreference("facebook");
      	if (pref != null) {
      		contact.removePreference(pref);
      	}
      }
   }
   
	@Override
	protected void onStart() {
		if (DOLOG.value) {
         Log.d(TAG, "onStart");
      }
		super.onStart();

		StringBuilder sb = new StringBuilder();
		Preference pref;

		// Rebuilt on each start, so the header always carries current device values, with one
		// tab-aligned line per item whose preference exists.
		sb.append("SUPPORT INFORMATION\n").append("App version:\t").append(appVersion).append("\n");

		pref = findPreference("os_version");
		if (pref != null) {
			pref.setSummary(android.os.Build.VERSION.RELEASE);
			sb.append("OS version:\t\t").append(android.os.Build.VERSION.RELEASE).append("\n");
		}
		pref = findPreference("device_name");
		if (pref != null) {
			pref.setSummary(android.os.Build.MODEL);
			sb.append("Device:\t\t\t\t").append(android.os.Build.MODEL).append("\n");
		}
		pref = findPreference("launcher_pkg");
		if (pref != null) {
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			PackageManager pkgMgr = getPackageManager();
			// Resolves which app handles the HOME intent, i.e. the current launcher package.
			String launcherPkg = homeIntent.resolveActivity(pkgMgr).getPackageName();
			pref.setSummary(launcherPkg);
			sb.append("Launcher:\t\t\t").append(launcherPkg).append("\n");
		}
		pref = findPreference("heap");
		if (pref != null) {
			// Integer division into megabytes: a maxMemory of 268435456 bytes gives "256MB".
			String heap = String.valueOf(Runtime.getRuntime().maxMemory() / (1024 * 1024)) + "MB";
			pref.setSummary(heap);
			sb.append("VM heap:\t\t\t").append(heap).append("\n");
		}
		pref = findPreference("system_tz_version");
		if (pref != null) {
			String tzVersion = TimeUtils.getTimeZoneDatabaseVersion();
			pref.setSummary(tzVersion);
			sb.append("tz version:\t\t").append(tzVersion).append("\n");
		}
		// The default time zone is added to the header even though no preference shows it.
		String osZone = TimeZone.getDefault().getID();
		sb.append("OS zone:\t\t\t").append(osZone).append("\n");

		emailHeader = sb;

		// DEBUG section
		logPref = (CheckBoxPreference) findPreference("enable_logging");
		sendLogPref = findPreference("send_log");
		// With the external SendLog path, the debug section is shown only on the "google" channel;
		// otherwise the checkbox mirrors the current logging flag.
		if (USE_EXTERNAL_SENDLOG && ! channel.equals("google")) {
			pref = findPreference("debug");
			if (pref != null) {
				getPreferenceScreen().removePreference(pref);
			}
		}
		else {
			if (logPref != null) {
				logPref.setChecked(DOLOG.value);
			}
		}
	}

	@Override
   public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
      // Returns true only when an intent was built; the logging toggle and the log send report
      // false.
      boolean handled = true;
      Intent text = null;
      if (preference == emailPref) {
         text = new Intent(android.content.Intent.ACTION_SEND);
   		text.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
         text.setType("text/plain");
         text.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.dev_email_address) });
         text.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name_en) + " query");
         text.putExtra(android.content.Intent.EXTRA_TEXT, emailHeader.toString() + emailSeparator.toString());
      }
      else if (preference == permissionsPref) {
         text = new Intent(this, HelpActivity.class);
         text.putExtra("url", "file:///android_asset/permissions.html");
      }
      else if (preference == logPref) {
         // Sets the global logging flag read by the DOLOG.value guards.
         BaseApp.DOLOG.value = logPref.isChecked();
      }
      else if (preference == sendLogPref) {
      	sendLog();
      }
      
      if (text != null) {
			try {
				startActivity(text);
			} catch (ActivityNotFoundException e) {
				// With no app to handle the intent, a toast names the clicked preference.
				Toast.makeText(this, getString(R.string.action_na, preference.getTitle()), Toast.LENGTH_LONG).show();
			}
      }
      else {
      	handled = false;
      }
      
 		return handled;
   }
	
	private void sendLog() {
		if (USE_EXTERNAL_SENDLOG) {
			try {
				// Attempt to launch external SendLog app.
				Intent intent	= new Intent(Intent.ACTION_MAIN);
				// An explicit component in the SendLog package, so only that app can receive the
				// launch.
				intent.setClassName(SENDLOG_PACKAGE_NAME, SENDLOG_PACKAGE_NAME + ".SendLog");
				intent.setPackage(SENDLOG_PACKAGE_NAME);
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// SendLog is not installed, so get it from GP.
				new AlertDialog.Builder(this)
					.setMessage(R.string.use_sendlog)
					.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Present free SendLog in the market.
							Intent install = new Intent(Intent.ACTION_VIEW);
							// Opens the market listing in a new task; a toast is shown if no
							// market app is installed.
							install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							install.setData(Uri.parse("market://details?id="+SENDLOG_PACKAGE_NAME));
							try { 
								startActivity(install);
							} catch (ActivityNotFoundException e1) {
								Toast.makeText(getApplicationContext(),
									R.string.no_market,
									Toast.LENGTH_LONG	).show();
							}
						}
					})
					.setNegativeButton(R.string.close, null)
					.show();
			}
		}
		else {
			// Use built-in
			final SharedPreferences settings
				= BaseApp.getSharedPrefs(getApplicationContext());
			// The log body is the support header plus a channel line and the separator.
			final String logBody = new StringBuilder(emailHeader)
									.append("Channel:\t\t\t\t").append(channel).append("\n\n")
									.append(emailSeparator)
									.toString();
			
			// The password is skipped when logging is enabled by default or a correct password has
			// already been recorded.
			if (getResources().getBoolean(R.bool.pref_enable_logging_default) ||	// password not required
					settings.getBoolean("sendlog_password_entered", false)) {			// already set
				new SendLogTask(this).execute(logBody);
			}
			else {
				// Present the password dialog.
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				final View layout = inflater.inflate(R.layout.password_dialog, null);

				new AlertDialog.Builder(this)
						.setView(layout)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								EditText enteredPassword = (EditText) layout.findViewById(R.id.password);
								// Spaces are stripped before comparing, so "ab cd" is checked as
								// "abcd".
								String test = enteredPassword.getText()
									.toString().replace(" ", "");

								if (test.equals(getString(R.string.sendlog_password))) {
									new SendLogTask(BaseAboutDialog.this).execute(logBody);
									dialog.dismiss();
									
									// Remember it so it isn't asked for again.
									settings.edit().putBoolean("sendlog_password_entered", true).commit();
								}
								else {
									// A wrong password shows a short toast raised 30 pixels above
									// the bottom of the screen.
									Toast error = Toast.makeText(BaseAboutDialog.this, R.string.try_again, Toast.LENGTH_SHORT);
									error.setGravity(Gravity.BOTTOM, 0, 30);
									error.show();
								}
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.show();
			}
		}
	}
}
