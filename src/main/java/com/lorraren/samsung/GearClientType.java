/*
 * Acts both as the Samsung Accessory agent service that accepts Gear connections and as the
 * WidgetClientType the app uses for the "gear" device type. A static instance is set by the
 * constructor, by onCreate and by getInstance, which also starts the service; onCreate initialises
 * the SA SDK and stops the service if that fails. When a connection succeeds, the GearClient
 * socket is told it is connected, the device is registered and its display name stored, and a
 * DeviceEvent is posted on EventBus when registration or the name changed. Until such a connection
 * has happened, findClients registers a placeholder "gear" entry whenever the Gear manager app is
 * installed. showDialog shows install, notice or outdated-version dialogs, one at a time.
 */
package com.lorraren.samsung;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;
import com.lorraren.R;
import com.lorraren.WWApp;
import com.lorraren.WearableWidgetRunner;

import de.greenrobot.event.EventBus;

import name.raltelio.common.BaseApp;
import name.raltelio.common.compat9.ThemedMaterialDialog;
import name.raltelio.common.widgets.WidgetCommon;

/**
 * Android / Gear class, extends SAAgent to support client connections
 * and service requests.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class GearClientType extends SAAgent implements WidgetCommon.WidgetClientType {
    private static final String TAG = "GearClientType";
    private static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;
    private static final String GEAR_MGR_PACKAGE_NAME = "com.samsung.android.app.watchmanager";
    /**
     * Preference key set true once a real connection has stored a device; from then on findClients
     * adds no placeholder.
     */
    private static final String REAL_GEAR_CONNECTION = "real_gear_connection";

    /**
     * Written by the constructor, onCreate and getInstance; the last of these to run decides which
     * object it holds.
     */
    private static GearClientType instance = null;

    /**
     * True from showing a dialog until its dismiss listener runs; while true, showDialog shows
     * nothing and returns false.
     */
    private boolean dialogOpen = false;
    /** Set when a Gear connects; GearClient clears it when its connection is lost. */
    boolean saConnected = false;

    /**
     * Handed to every local bind so callers reach this object through getService.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Obtain a singleton instance of this class.
     * @param context A context.
     * @return The singleton instance.
     */
    public static synchronized GearClientType getInstance(Context context) {
        if (DOLOG.value) Log.d(TAG, "getInstance, previous = " + instance);
        // When no instance exists, one is constructed here and the service is started as well; the
        // instance the system creates for the service then replaces the static field in its own
        // constructor.
        if (instance == null) {
            instance = new GearClientType();

            // start this service if not already running
            Intent myService = new Intent(context, GearClientType.class);
            // The start is skipped when the caller is itself this service class.
            if (context.getClass() != GearClientType.class) {
                context.startService(myService);
            }
        }
        return instance;
    }

    public GearClientType() {
        // GearClient is given as the socket class, so the SDK creates connections of that type,
        // which the cast in onServiceConnectionResponse relies on.
        super("GearClientType", GearClient.class);
        if (DOLOG.value) Log.d(TAG, "constructor");
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (DOLOG.value) Log.d(TAG, "onCreate");

        // Reasserts this object as the instance in case another one was stored after this
        // constructor ran.
        if (instance != this) {
            instance = this;
        }

        try {
            final SA mAccessory = new SA();
            mAccessory.initialize(this);
        } catch (Exception e) {                   // Cannot support Gear.
            Log.e(TAG, "Cannot initialize SAccessory package.");
            e.printStackTrace();
            // Without the SA SDK, Gear cannot be supported, so the service ends itself; the static
            // field still refers to this object.
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        if (DOLOG.value) Log.d(TAG, "onDestroy");

        super.onDestroy();
    }

    @Override
    protected void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result) {

    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
        if (DOLOG.value) Log.d(TAG, "onServiceConnectionResponse: " + socket);

        // An already-existing connection is handled the same as a new one.
        if (result == CONNECTION_SUCCESS || result == CONNECTION_ALREADY_EXIST) {
            // The flag is set for any successful result, before the socket is checked.
            saConnected = true;
            if (socket != null && socket instanceof GearClient) {
                final GearClient newConnection = (GearClient) socket;
                // The socket is told of the connection before its device key and display name are
                // read from it.
                newConnection.onConnected(this);

                final String deviceKey = newConnection.getDeviceKey();
                final SharedPreferences settings = BaseApp.getSharedPrefs(this);
                final String nameKey = String.format("%s_name", deviceKey);
                final String deviceName = newConnection.getDisplayName(this);
                // registerDevice always runs first because of short-circuit evaluation;
                // preferences are written only if it returns true or the stored name differs.
                // Example: a known device whose stored name already equals its display name writes
                // nothing and posts no event.
                if (WearableWidgetRunner.registerDevice(this, deviceKey)
                        || !deviceName.equals(settings.getString(nameKey, null))) {
                    final SharedPreferences.Editor editor = settings
                            .edit()
                            .putString(nameKey, deviceName)
                            .putBoolean(REAL_GEAR_CONNECTION, true);
                    // With "gear_enabled" false (it defaults to true), the new device's own
                    // "<deviceKey>_enabled" flag is stored false.
                    if (!settings.getBoolean("gear_enabled", true)) {
                        editor.putBoolean(String.format("%s_enabled", deviceKey), false);
                    }
                    editor.apply();
                    // The event is posted after apply, so listeners reading the name key see the
                    // new value.
                    EventBus.getDefault().post(new WearableWidgetRunner.DeviceEvent(deviceKey));
                }
            }
        } else {
            Log.e(TAG, "onServiceConnectionResponse result error =" + result);
        }

    }

    /**
     * Implementation of Binder, for local connections.
     */
    private class LocalBinder extends Binder {
        public GearClientType getService() {
            return GearClientType.this;
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        if (DOLOG.value) Log.d(TAG, "onBind");
        // The local binder is returned for every intent.
        return binder;
    }

    @Override
    public String getKey() {
        // This key is also the placeholder device key used by findClients.
        return "gear";
    }

    @Override
    public String toString() {
        // Fallback returned if reading the string resource throws.
        String name = "Tizen Gear";         // a default, in case of error
        try {
            name = getString(R.string.gear_short_name);
        } catch (Exception e) {
            // do nothing
        }
        return name;
    }

    @Override
    public void startInterface(Context context) {
        // nothing to do
    }

    @Override
    public void stopInterface() {
        // nothing to do
    }

    @Override
    public boolean validate(Context context) {
        boolean result = false;
        if (DOLOG.value) Log.d(TAG, "validate");
        try {
            // getPackageInfo throws NameNotFoundException when the Gear manager package is
            // missing, leaving result false.
            context.getPackageManager().getPackageInfo(GEAR_MGR_PACKAGE_NAME, 0);
            result = true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return result;
    }

    @Override
    public void findClients(Context context, boolean includeUninstalled) {
        if (validate(context)) {
            final SharedPreferences settings = BaseApp.getSharedPrefs(context);
            // The placeholder is added only while no real connection has been recorded.
            if (!settings.getBoolean(REAL_GEAR_CONNECTION, false)) {
                // if we haven't yet connected with Gear, add a default entry
                final String deviceKey = getKey();
                if (WearableWidgetRunner.registerDevice(context, deviceKey)) {
                    // The long name is stored only when registerDevice reports a new registration,
                    // so an existing name is kept.
                    settings.edit().putString(String.format("%s_name", deviceKey),
                            context.getString(R.string.gear_long_name)
                    ).apply();
                }
            }
        }

    }

    @Override
    public boolean showDialog(final Context context, int dialogId, final DialogInterface.OnDismissListener listener) {
        if (DOLOG.value) Log.d(TAG, "showDialog " + dialogId);
        boolean result = false;
        // Requires an Activity context and no open dialog; otherwise nothing is shown and false is
        // returned.
        if (!dialogOpen && context instanceof Activity) {
            final AlertDialog.Builder bob = new ThemedMaterialDialog.Builder(context)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Clears the guard before forwarding to the caller's listener, if any.
                            dialogOpen = false;
                            if (listener != null) {
                                listener.onDismiss(dialog);
                            }
                        }
                    });
            if (dialogId == WWApp.DIALOG_VALIDATION_FAILURE) {
                bob
                        .setTitle(R.string.no_gear_mgr_title)
                        .setMessage(R.string.no_gear_mgr_message)
                        .setNegativeButton(R.string.cancel, null);
                dialogOpen = true;
                // The install button is left out when the channel_name resource equals "samsung",
                // ignoring case.
                if (!context.getString(R.string.channel_name).equalsIgnoreCase("samsung")) {
                    bob.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                        @Override
                        /**
                         * Open the Samsung store page for Gear
                         */
                        public void onClick(DialogInterface dialog, int id) {
                            final Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                            // Launched as a new task; if no activity handles the intent, a toast
                            // is shown instead and the dialog still closes.
                            marketLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            marketLaunch.setData(Uri.parse("http://apps.samsung.com/gear2"));
                            try {
                                context.startActivity(marketLaunch);
                            } catch (Exception e) {
                                Toast.makeText(context, context.getString(R.string.no_market), Toast.LENGTH_LONG).show();
                            }
                            dialog.dismiss();
                        }
                    });
                }
            } else if (dialogId == WWApp.DIALOG_ACTIVATION || dialogId == WWApp.DIALOG_INCOMPATIBILITY) {    // W4G notice, old connected version
                // Created before its action is known; for the activation notice it stays empty and
                // no button uses it.
                final Intent ww4gLink = new Intent();
                if (dialogId == WWApp.DIALOG_ACTIVATION) {
                    bob.setMessage(R.string.gear_w4g_notice);
                } else { // old version error
                    // When the watch side's version is not OK, the button opens the watch manager
                    // stub package; otherwise the local app is the outdated one and the button
                    // opens its store page.
                    if (!GearClient.deviceVersionOK) {
                        bob.setMessage(R.string.gear_old_version);
                        ww4gLink.setAction(Intent.ACTION_MAIN)
                                .setPackage("com.samsung.android.app.watchmanagerstub");
                    } else {
                        bob.setMessage(context.getString(R.string.old_local_version, context.getString(R.string.gear_short_name)));
                        String link;
                        // The store is picked by the same channel_name check as the install
                        // button.
                        if (context.getString(R.string.channel_name).equalsIgnoreCase("samsung")) {
                            link = "samsungapps://ProductDetail/YOUR_SAMSUNG_APP_ID";
                        } else {
                            link = "https://play.google.com/store/apps/details?id=com.lorraren";
                        }

                        ww4gLink.setAction(Intent.ACTION_VIEW)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .setData(Uri.parse(link));
                    }

                    bob.setPositiveButton(R.string.get_app, new DialogInterface.OnClickListener() {
                        @Override
                        /**
                         * Navigate to the Gear manager, or to the market that the user used to obtain this app
                         */
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                context.startActivity(ww4gLink);
                            } catch (Exception e) {
                                Toast.makeText(context, R.string.cant_launch_gear_mgr, Toast.LENGTH_SHORT).show();
                            }
                            dialog.dismiss();
                        }
                    });
                }
                bob.setNegativeButton(R.string.close, null);
                dialogOpen = true;
            } else {
                // An unknown dialog ID returns false without showing anything or setting the
                // guard.
                return result;
            }
            bob.create().show();
            result = true;
        }
        return result;
    }

    @Override
    public int getIconResource(String key) {
        // The round icon is the default; the square one is used only when the stored shape for the
        // device ID taken from the key is "rectangular".
        int resource = R.drawable.ic_watch_round_white_36dp;    // default
        final String deviceID = WidgetCommon.getDeviceID(key);
        // An empty or null device ID skips the lookup and keeps the round icon.
        if (!TextUtils.isEmpty(deviceID)) {
            final SharedPreferences settings = WWApp.getSharedPrefs(BaseApp.appContext);
            if ("rectangular".equals(
                    settings.getString(String.format("gear_screen_shape_%s", deviceID), null)
            )) {
                resource = R.drawable.ic_watch_square_white_36dp;
            }
        }
        return resource;
    }

    @Override
    public void enableDevice(Context context, String deviceKey) {
    }

    @Override
    public boolean isConnected(Context context) {
        // Reports the flag set on a successful connection; the context is not used.
        return saConnected;
    }

}
