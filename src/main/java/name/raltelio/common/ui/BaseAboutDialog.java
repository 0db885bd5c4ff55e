/*
 * Shows the app's About screen as a dialog-styled preference list and turns some rows into
 * actions. onCreate loads the rows from XML, removes rows whose content or link is unavailable,
 * and records the build ID. onStart fills in the device rows and builds emailHeader from the same
 * values. onPreferenceTreeClick matches the clicked row by reference against the stored fields: it
 * starts a support email, opens the permissions page, flips the shared logging flag, or sends
 * logs. emailHeader is built in onStart, so the email and log actions depend on onStart having run
 * first.
 */
package name.raltelio.common.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import java.util.Locale;
import java.util.TimeZone;

import name.raltelio.common.BaseApp;
import name.raltelio.common.LogProvider;

/**
 * Displays the About screen as a preference-based dialog.
 * <p>
 * {@link #onCreate(Bundle)} populates resource strings and XML elements;
 * {@link #onStart()} fills in the system information.
 */
@Deprecated
@SuppressWarnings("deprecation")
public class BaseAboutDialog extends PreferenceActivity {

    /**
     * INTERNAL logging for this class
     */
    public final static String TAG = "BaseAboutDialog";
    /**
     * This holds the same flag object as BaseApp.DOLOG, so the assignment in onPreferenceTreeClick
     * also changes what this class and every other holder of the flag read.
     */
    private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG;

    /**
     * PRIVATE: Send Log package name
     */
    private static final String SENDLOG_PACKAGE_NAME = "org.l6n.sendlog";
    /**
     * PRIVATE constant that determines how logs are sent.
     * If running SDK 16+ then we send it internally, otherwise we send
     * externally via SendLog
     */
    private static final boolean USE_EXTERNAL_SENDLOG = BaseApp.PLATFORM_VERSION < Build.VERSION_CODES.JELLY_BEAN;

    /**
     * PROTECTED: email header accumulates the App version, OS version and device model
     */
    protected StringBuilder emailHeader;
    /**
     * PROTECTED: email separator demarcates the start of the user's comments
     */
    protected StringBuilder emailSeparator;

    /**
     * Distribution channel name, in lower case
     */
    private String channel;

    /**
     * Support email address Preference
     */
    protected Preference emailPref;

    /**
     * Display permissions Preference
     */
    protected Preference permissionsPref;

    /**
     * Enable logging Preference
     */
    protected CheckBoxPreference logPref;

    /**
     * Send log files Preference
     */
    protected Preference sendLogPref;

    /**
     * Generated build ID
     */
    protected String appVersion = null;

    /**
     * Loads layout, initializes dialog title, and populates non-hidden preferences
     */
    @SuppressLint("DefaultLocale")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (DOLOG.value) Log.d(TAG, "onCreate");
        // Window features must be requested before any content is added, so this call has to come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_based_dialog);
        CustomDialog.initTitle(this);
        addPreferencesFromResource(R.xml.about);

        final Button btn = (Button) findViewById(R.id.positive_button);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btn.setText(R.string.close);
        findViewById(R.id.negative_button).setVisibility(View.GONE);

        final PreferenceManager prefMgr = getPreferenceManager();
        // Sets the mode of the shared-preferences file behind this screen's preferences to
        // private.
        prefMgr.setSharedPreferencesMode(MODE_PRIVATE);

        // Remove the permissions page unless it exists in English
        try {
            // Throwing here sends the listed conditions down the same catch path as a missing
            // asset. For example, a German locale, a NOOK device or a missing permissions.html
            // each remove the row.
            if (BaseApp.IS_NOOK || BaseApp.IS_BB || !Locale.getDefault().getLanguage().equals("en"))
                throw new Exception();
            // Opening and closing the asset only checks that it exists; open throws if it is
            // absent.
            getResources().getAssets().open("permissions.html").close();
        } catch (Exception e) {
            getPreferenceScreen().removePreference(findPreference("permissions"));
        }

        // Remove the open source page if we don't have an English HTML file
        try {
            // Only the locale is checked here, so NOOK and BB devices keep this row when the
            // English asset exists.
            if (!Locale.getDefault().getLanguage().equals("en"))
                throw new Exception();
            getResources().getAssets().open("open_source.html").close();
        } catch (Exception e) {
            getPreferenceScreen().removePreference(findPreference("open_source"));
        }

        emailPref = findPreference("email_dev");
        // This is null if the row was removed above; a null field never equals a clicked
        // preference, so that branch is simply never taken.
        permissionsPref = findPreference("permissions");
        // The separator goes after the header in outgoing text, so the user writes below it.
        emailSeparator = new StringBuilder()
                .append("____________ ").append(getString(R.string.compose_below_here)).append(" ____________\n\n");
        // Lower-casing lets the "google" comparison in onStart match whatever case the resource
        // uses.
        channel = getString(R.string.channel_name).toLowerCase();

        // populate title and app version
        final PackageManager pkgMgr = getPackageManager();
        try {
            final PackageInfo pkgInfo = pkgMgr.getPackageInfo(getPackageName(), 0);
            setTitle(getString(R.string.app_title) + " " + pkgInfo.versionName);
            // For example, versionCode 42 on channel "Google" gives "42/google". If the lookup
            // fails, appVersion stays null and the email header later shows the text "null".
            appVersion = String.valueOf(pkgInfo.versionCode) + "/" + channel;
            findPreference("build_id").setSummary(appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Remove the unused contact URIs
        PreferenceCategory contact = (PreferenceCategory) findPreference("contact");
        // An empty URL resource means no link exists, so the row is dropped; the null check covers
        // XML that lacks the row.
        if (TextUtils.isEmpty(getString(R.string.googleplus_url))) {
            final Preference pref = findPreference("googleplus");
            if (pref != null) contact.removePreference(pref);
        }
        if (TextUtils.isEmpty(getString(R.string.facebook_url))) {
            final Preference pref = findPreference("facebook");
            if (pref != null) contact.removePreference(pref);
        }
    }

    @Override
    protected void onStart() {
        // The header is rebuilt on every start, so it never collects duplicate lines and always
        // reflects the current settings, such as the time zone.
        if (DOLOG.value) Log.d(TAG, "onStart");
        super.onStart();

        // Write system configuration to the support email message
        emailHeader = new StringBuilder()
                .append("SUPPORT INFORMATION\n")
                .append("App version:\t\t").append(appVersion).append("\n");

        // Insert system information into preferences
        Preference pref = findPreference("os_version");
        if (pref != null) {
            pref.setSummary(Build.VERSION.RELEASE);
            // Each line is added only when its row exists, so the support email reports exactly
            // the values shown on screen.
            emailHeader.append("OS version:\t\t").append(Build.VERSION.RELEASE).append("\n");
        }
        pref = findPreference("device_name");
        if (pref != null) {
            pref.setSummary(Build.MODEL);
            emailHeader.append("Device:\t\t\t\t").append(Build.MODEL).append("\n");
        }
        pref = findPreference("launcher_pkg");
        if (pref != null) {
            final Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
            launcherIntent.addCategory(Intent.CATEGORY_HOME);
            final PackageManager pkgMgr = getPackageManager();
            // resolveActivity returns the component that would handle a Home intent, and its
            // package name is shown.
            final String launcherPackage = launcherIntent.resolveActivity(pkgMgr).getPackageName();
            pref.setSummary(launcherPackage);
            emailHeader.append("Launcher:\t\t\t").append(launcherPackage).append("\n");
        }
        pref = findPreference("heap");
        if (pref != null) {
            // 1048576 is the number of bytes in a MB, and integer division truncates, so a
            // 268435456-byte limit shows as 256MB.
            final String ram = String.valueOf(Runtime.getRuntime().maxMemory() / 1048576L) + "MB";
            pref.setSummary(ram);
            emailHeader.append("VM heap:\t\t\t").append(ram).append("\n");
        }
        pref = findPreference("system_tz_version");
        if (pref != null) {
            final String tzVersion = TimeUtils.getTimeZoneDatabaseVersion();
            pref.setSummary(tzVersion);
            emailHeader.append("tz version:\t\t").append(tzVersion).append("\n");
        }
        pref = findPreference("system_tz");
        if (pref != null) {
            final String osZone = TimeZone.getDefault().getID();
            pref.setSummary(osZone);
            emailHeader.append("OS zone:\t\t\t").append(osZone).append("\n");
        }

        logPref = (CheckBoxPreference) findPreference("enable_logging");
        sendLogPref = findPreference("send_log");
        // Hide the debug section where the external SendLog app would be needed, except on the google channel
        if (USE_EXTERNAL_SENDLOG && !channel.equals("google")) {
            final Preference debug = findPreference("debug");
            if (debug != null) getPreferenceScreen().removePreference(debug);
        } else if (logPref != null) {
            logPref.setChecked(DOLOG.value);
        }
    }

    /**
     * Simulates a title in a Dialog window
     */
    @Override
    public void setTitle(CharSequence title) {
        // Routes every title change, including the one made in onCreate, through CustomDialog so
        // the dialog shows a drawn title instead of a window title.
        CustomDialog.setTitle(this, title);
    }

    /**
     * Handles Preference edit commands, except Up.
     * <p>
     * Launches a new activity, fires an intent, or changes a
     * shared preference.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // The result is true only when an intent was started or attempted. The logging and
        // send-log rows return false even though they acted.
        boolean handled = true;
        Intent action = null;

        if (preference == emailPref) {
            action = new Intent(Intent.ACTION_SEND);
            // The email activity is cleared from this task when the task is reset.
            action.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            action.setType("text/plain");
            action.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.dev_email_address)});
            action.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name_en) + " query");
            // Prefills the message body with the device details followed by the separator.
            action.putExtra(Intent.EXTRA_TEXT, emailHeader.toString() + emailSeparator.toString());
        } else if (preference == permissionsPref) {
            action = new Intent(this, HelpActivity.class);
            action.putExtra("url", "file:///android_asset/permissions.html");
        } else if (preference == logPref) {
            // The checkbox has already toggled itself by the time this runs, so isChecked gives
            // the new state.
            BaseApp.DOLOG.value = logPref.isChecked();
        } else if (preference == sendLogPref) {
            sendLog();
        }

        if (action != null) {
            try {
                startActivity(action);
            } catch (ActivityNotFoundException e) {
                // action_na is formatted with the row's title to say which action is unavailable.
                Toast.makeText(this, getString(R.string.action_na, preference.getTitle()), Toast.LENGTH_LONG).show();
            }
        } else
            handled = false;
        return handled;
    }

    /**
     * PROTECTED: Intention to send the log
     * <p>
     * Determines how to send the log files
     */
    protected void sendLog() {
        // Pre-Jelly Bean devices hand the logs to the separate SendLog app; newer ones send them
        // from within the app.
        if (USE_EXTERNAL_SENDLOG) {
            try {
                final Intent sendlogIntent = new Intent(Intent.ACTION_MAIN);
                // An explicit component makes this start only SendLog's own activity, and
                // ActivityNotFoundException means it is not installed.
                sendlogIntent.setClassName(SENDLOG_PACKAGE_NAME, SENDLOG_PACKAGE_NAME + ".SendLog");
                sendlogIntent.setPackage(SENDLOG_PACKAGE_NAME);
                startActivity(sendlogIntent);
            } catch (ActivityNotFoundException e) {
                // Prompt with install button
                (new AlertDialog.Builder(BaseAboutDialog.this))
                        .setMessage(R.string.use_sendlog)
                        .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                final Intent marketLink = new Intent(Intent.ACTION_VIEW);
                                marketLink.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // The market: scheme opens the store listing for SendLog.
                                marketLink.setData(Uri.parse("market://details?id=" + SENDLOG_PACKAGE_NAME));
                                try {
                                    startActivity(marketLink);
                                } catch (ActivityNotFoundException exc) {
                                    // Shown when no app can handle the market link.
                                    Toast.makeText(getApplicationContext(), R.string.no_market, Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setNegativeButton(R.string.close, null)
                        .show();
            }
        } else {
            BaseApp.getSharedPrefs(getApplicationContext());
            // Copies emailHeader, so the field itself is not changed, and adds a channel line that
            // the plain support email lacks.
            final String logBody = new StringBuilder(emailHeader).append("Channel:\t\t\t\t").append(channel).append("\n\n").append(emailSeparator).toString();

            // The task receives this activity and the assembled body, and it runs the sending in
            // the background.
            final LogProvider.SendLogTask task = new LogProvider.SendLogTask(BaseAboutDialog.this);
            task.execute(logBody);
        }
    }
}
