/*
 * Launches a call intent that arrives as a URI string extra, but first routes it through a runtime
 * CALL_PHONE permission check. onCreate and onNewIntent both hand the current intent to
 * launchActionUri, which parses the extra and passes it to handleCallIntent with this activity as
 * both context and host. handleCallIntent either reports that no request is needed, starts a
 * system permission request, or shows a rationale dialog that can open the app's settings page
 * instead. Permission results, settings returns and the no-request case are all passed to
 * onRequestPermissionsResult, which re-parses the extra from getIntent(), launches it only if it
 * is ACTION_CALL and the first grant result is granted, and then finishes the activity.
 */
package name.raltelio.common.widgets;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.net.URISyntaxException;

import name.raltelio.common.CommonUtils;
import name.raltelio.common.ui.DialogBuilder;

/**
 * Asks for the CALL_PHONE runtime permission before launching a call intent
 * that is passed in as a URI extra.
 */
public class PermissionRequestActivity extends Activity implements PermissionHost {

    /**
     * EXTRA_ACTION_URI is the extra read by both launchActionUri and onRequestPermissionsResult,
     * so the sender must store the call URI under this same key.
     */
    private static final String EXTRA_ACTION_URI = "action_uri",
            TAG = "PermissionReqstActivity";

    /**
     * A single code is shared by the permission request, the settings launch and the synthetic
     * results, and both result callbacks act only on this code.
     */
    private static final int
            REQUEST_PHONE_CODE = 10;
    private static final CommonUtils.DebugFlags config = CommonUtils.debugFlags;

    /**
     * @return true if the intent needs no permission request;
     * false if a permission request or the rationale dialog was started instead
     */
    public static boolean handleCallIntent(final Activity activity, final PermissionHost host, final Intent actionIntent) {
        final Intent intent = actionIntent;

        // Only ACTION_CALL intents whose check result differs from PERMISSION_GRANTED enter the
        // request flow, and any other intent falls through to return true.
        if (Intent.ACTION_CALL.equals(intent.getAction())
                && b.f.d.a_2.a(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // go for permission grant on initial entry
            final SharedPreferences prefs = CommonUtils.getPreferences(activity);
            // The flag is written only after the first direct request, so firstTime stays true
            // until a system prompt has been requested once.
            final boolean firstTime = !prefs.getBoolean("call_permission_requested", false);
            // The dialog is shown once a request has been made before, or when the system wants a
            // rationale, so only a very first request with no rationale goes straight to the
            // system prompt.
            if (!firstTime || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE)) {
                // rationale dialog
                final DialogBuilder builder = new DialogBuilder(activity);
                builder.h(activity.getString(Strings.call_permission_rationale, activity.getString(Strings.app_name)));
                builder.j(Strings.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.M)
                    public void onClick(final DialogInterface dialog, final int cancel) {
                        // Cancel reports empty arrays, which fail the grantResults.length > 0
                        // test, so the host finishes without placing the call.
                        host.onRequestPermissionsResult(REQUEST_PHONE_CODE, new String[]{}, new int[]{});
                        dialog.cancel();
                    }
                });
                builder.q(Strings.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int ok) {
                        // The rationale flag is read again at click time: when it is false here,
                        // the user is sent to settings, and when it is true, a normal request is
                        // made.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE)) {
                            // permission can only be granted from the app's system settings now
                            Intent appIntent = new Intent()
                                    .setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                                    .setData(Uri.fromParts("package", activity.getPackageName(), null));

                            try {
                                // The settings page is started for result with the same code, so
                                // onActivityResult re-reads the permission when the user comes
                                // back.
                                host.startActivityForResult(appIntent, REQUEST_PHONE_CODE);
                            } catch (final ActivityNotFoundException e) {
                                // If nothing handles the settings action, only a toast is shown
                                // and no result callback follows.
                                Toast.makeText(activity, activity.getString(Strings.action_na, activity.getString(Strings.settings)), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // A Fragment host receives the result through its own callback, so the
                            // request is issued on the fragment rather than on the activity.
                            if (host instanceof Fragment) {
                                b.k.a.a_2.a((Fragment) host, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_PHONE_CODE);
                            } else {
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_PHONE_CODE);
                            }
                        }
                        dialog.cancel();

                    }
                });

                // Returns false as soon as the dialog is shown, and the outcome arrives later
                // through the button listeners.
                builder.y();
                return false;
            } else {
                // first request, no rationale needed yet
                if (host instanceof Fragment) {
                    b.k.a.a_2.a((Fragment) host, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_PHONE_CODE);
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_PHONE_CODE);
                }
                // Marking the request here means the next attempt without permission shows the
                // rationale dialog instead of prompting directly.
                prefs.edit().putBoolean("call_permission_requested", true).apply();
                return false;
            }
        }

        return true;
    }

    /**
     * Parses the action URI extra and checks the call permission for it.
     */
    @SuppressLint("WrongConstant")
    protected void launchActionUri(final Intent intent) {
        try {
            // This activity is both the context and the host, so results come back to its own
            // callbacks. When no request is needed, the result handler launches the call and
            // finishes at once.
            if (handleCallIntent(this, this, Intent.parseUri(intent.getStringExtra(EXTRA_ACTION_URI), WidgetUtils.uriFlags)))
                onRequestPermissionsResult(REQUEST_PHONE_CODE, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});

        } catch (URISyntaxException e) {
            Log.e(TAG, "Unable to parse EXTRA_ACTION_URI: " + intent.getStringExtra(EXTRA_ACTION_URI));
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // The settings screen's result code is ignored: the current check result is re-read
            // and passed on as the grant result, so the call goes ahead only if the user enabled
            // the permission there.
            case REQUEST_PHONE_CODE:
                onRequestPermissionsResult(REQUEST_PHONE_CODE, new String[]{Manifest.permission.CALL_PHONE}, new int[]{b.f.d.a_2.a(this, Manifest.permission.CALL_PHONE)});
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (config.enabled)
            Log.d(TAG, "onCreate");

        // The work starts straight from onCreate and no layout is set.
        launchActionUri(getIntent());
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Each newly delivered intent goes through the same permission check, and is the one that
        // the result handler launches.
        setIntent(intent);
        launchActionUri(intent);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only the first entry of grantResults counts, so an empty array, as sent by the cancel
        // button, or any other request code skips the launch but still reaches finish().
        if (requestCode == REQUEST_PHONE_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (getIntent().hasExtra(EXTRA_ACTION_URI)) {
                try {
                    // The URI is re-read from getIntent() rather than passed in, so it is
                    // whichever intent onNewIntent stored last.
                    final Intent callIntent = Intent.parseUri(getIntent().getStringExtra(EXTRA_ACTION_URI), WidgetUtils.uriFlags);
                    // A parsed intent with any other action is dropped without a launch.
                    if (Intent.ACTION_CALL.equals(callIntent.getAction())) {
                        // Clearing component and selector leaves resolution to the action and
                        // data, and the mask removes the four URI-grant flags, so for example
                        // flags of 0x3 (read and write grant) become 0.
                        callIntent.setComponent(null);
                        callIntent.setSelector(null);
                        callIntent.setFlags(callIntent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                        startActivity(callIntent);
                    }
                } catch (final Exception e) {
                    // Any failure while parsing or starting the call is only logged, and the
                    // activity still finishes below.
                    Log.e(TAG, "onRequestPermissionsResult: can't launch saved intent", e);
                }
            }
        }

        finish();
    }

}
