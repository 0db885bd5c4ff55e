/*
 * Screen that explains a problem named by the integer extra "extra_problem" and offers a button to
 * resolve it. For problems 3 and 4 the button opens a store listing on the watch. For the others
 * it checks the phone's Play Store and opens this app's listing there through RemoteIntent,
 * reporting the outcome with a confirmation overlay. The screen closes itself on a local
 * NO_PROBLEM broadcast, or, for problem 1, when any node advertises the widget-supply capability.
 * The client is connected in onCreate, the capability listener is added once connected, and both
 * it and the broadcast receiver are released in onDestroy.
 */
package com.lorraren.wear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.ConfirmationOverlay;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Wearable;
import com.google.android.wearable.intent.RemoteIntent;
import com.google.android.wearable.playstore.PlayStoreAvailability;
import com.lorraren.R;

import name.raltelio.common.BaseApp;

public class ResolutionActivity extends WearableActivity
        implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        CapabilityApi.CapabilityListener {
    private static final BaseApp.LogFlag debug = WearApp.DOLOG;

    /**
     * Codes 1 to 4 choose the message and button text in onCreate; any other value, including 0
     * when the extra is absent, finishes the screen at once.
     */
    private int problem;
    private GoogleApiClient apiClient;

    /**
     * Lets other components close this screen with a local "com.lorraren.NO_PROBLEM"
     * broadcast once the problem has gone.
     */
    private final BroadcastReceiver noProblemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (debug.value) Log.d("ResolutionActivity", "noProbReceiver.onReceive, action=" + intent.getAction());
            finish();
        }
    };

    /**
     * Receives the outcome of the remote store launch on the thread that created this activity. On
     * success it shows the success overlay and finishes when the animation ends. On failure it
     * shows overlay type 1 and keeps the screen open so the button can be pressed again. Any other
     * code throws.
     */
    private final ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (debug.value) Log.d("ResolutionActivity", "onReceiveResult: " + resultCode);
            if (resultCode == RemoteIntent.RESULT_OK) {
                new ConfirmationOverlay()
                        .setFinishedAnimationListener(new ConfirmationOverlay.OnAnimationFinishedListener() {
                            @Override
                            public void onAnimationFinished() {
                                finish();
                            }
                        })
                        .showOn(ResolutionActivity.this);
            } else if (resultCode == RemoteIntent.RESULT_FAILED) {
                new ConfirmationOverlay()
                        .setType(1)
                        .showOn(ResolutionActivity.this);
            } else {
                throw new IllegalStateException("Unexpected result " + resultCode);
            }
        }
    };

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Registered only once the client has connected, since the capability API needs a
        // connected client; the capability name comes from a string resource.
        Wearable.CapabilityApi.addCapabilityListener(apiClient, this, getString(R.string.capability_supply_widgets));
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        // Only problem 1 reacts: as soon as the capability is reported on at least one node, the
        // screen closes. Other problem codes ignore capability changes.
        if (problem == 1)
            if (!capabilityInfo.getNodes().isEmpty())
                finish();
    }

    @Override
    public void onClick(View v) {
        if (debug.value) Log.d("ResolutionActivity", "onClick");
        String packageName = null;

        // Problem 4 targets the Google Play services listing and problem 3 this app's own listing,
        // both opened on the watch. Problems 1 and 2 leave packageName null and fall through to
        // the phone branch.
        switch (problem) {
            case 4:
                packageName = "com.google.android.gms";
                break;

            case 3:
                packageName = getPackageName();
                break;

            default:
                break;
        }

        if (packageName != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .setData(Uri.parse("market://details?id=" + packageName));
            try {
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(this, getString(R.string.no_market), Toast.LENGTH_LONG).show();
            }
            finish();
        } else {
            // Only an available phone store triggers the remote launch. Unknown and unavailable
            // states are just logged, leaving the screen open with no feedback.
            switch (PlayStoreAvailability.getPlayStoreAvailabilityOnPhone(getApplicationContext())) {
                case PlayStoreAvailability.PLAY_STORE_ON_PHONE_ERROR_UNKNOWN:
                    Log.d("ResolutionActivity", "\tPLAY_STORE_ON_PHONE_ERROR_UNKNOWN");
                    break;
                case PlayStoreAvailability.PLAY_STORE_ON_PHONE_UNAVAILABLE:
                    Log.d("ResolutionActivity", "\tPLAY_STORE_ON_PHONE_UNAVAILABLE");
                    break;
                case PlayStoreAvailability.PLAY_STORE_ON_PHONE_AVAILABLE:
                    Log.d("ResolutionActivity", "\tPLAY_STORE_ON_PHONE_AVAILABLE");

                    // The listing is for this app's package name, opened on the phone; the result
                    // arrives in resultReceiver.
                    Intent remoteIntent =
                            new Intent(Intent.ACTION_VIEW)
                                    .addCategory(Intent.CATEGORY_BROWSABLE)
                                    .setData(Uri.parse("market://details?id=" + getPackageName()));

                    RemoteIntent.startRemoteActivity(getApplicationContext(), remoteIntent, resultReceiver);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (debug.value) Log.d("ResolutionActivity", "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_missing_phone_app);

        // Ambient support is turned on only when the caller passed extra_ambient as true.
        if (getIntent().getBooleanExtra("extra_ambient", false))
            setAmbientEnabled();

        final Button btn = (Button)findViewById(R.id.resolve_button);
        btn.setOnClickListener(this);

        problem = getIntent().getIntExtra("extra_problem", 0);

        final TextView tv = (TextView)findViewById(R.id.message);
        switch (problem) {
            // finish() does not stop the rest of onCreate, so the client and receiver are still
            // set up and are released later in onDestroy.
            default:
                finish();
                break;
            case 1:
                tv.setText(R.string.missing_message);
                btn.setText(R.string.install_app);
                break;
            case 4:
                tv.setText(R.string.gms_outdated_message);
                btn.setText(R.string.update);
                break;
            case 3:
                tv.setText(getString(R.string.old_local_version, getString(R.string.phone)));
                btn.setText(R.string.update);
                break;
            case 2:
                tv.setText(getString(R.string.old_remote_version, getString(R.string.phone)));
                btn.setText(R.string.update);
                break;
        }

        // The null check keeps a single client per activity instance.
        if (apiClient == null)
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(this)
                    .build();
        apiClient.connect();

        // Paired with the unregister call in onDestroy so the receiver never outlives the screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(noProblemReceiver, new IntentFilter("com.lorraren.NO_PROBLEM"));
    }

    @Override
    public void onDestroy() {
        if (debug.value) Log.d("ResolutionActivity", "onDestroy");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(noProblemReceiver);

        // Removes the capability listener, then disconnects the client.
        if (apiClient != null) {
            Wearable.CapabilityApi.removeCapabilityListener(apiClient, this, getString(R.string.capability_supply_widgets));
            apiClient.disconnect();
        }

        super.onDestroy();
    }
}
