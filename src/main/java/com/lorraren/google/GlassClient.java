/*
 * Connects the widget service to a Glass headset over Bluetooth: it picks bonded devices whose
 * name contains "Glass", renders widget bitmaps to the headset's display size and sends them as
 * PNG packets, and turns the headset's tap and swipe packets back into widget calls. getInstance
 * builds one shared instance; startInterface opens the Bluetooth link and listens for preference
 * changes, and stopInterface undoes both. Link state arrives through handleMessage, which on
 * connecting starts a ping timer, sends a handshake and loads the widget list. Until a handshake
 * passes the version checks in receivePacket, only update requests and handshakes are acted on.
 * resizeSpec is built lazily by update, cleared on display preference changes, and reused to map
 * taps back to widget coordinates.
 */
package com.lorraren.google;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.lorraren.MainActivity;
import com.lorraren.R;
import com.lorraren.WWApp;
import com.lorraren.WearableWidgetRunner;
import com.lorraren.common.BluetoothInterface;
import com.lorraren.common.NetworkInterface;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Set;

import name.raltelio.common.BaseApp;
import name.raltelio.common.Utility;
import name.raltelio.common.WidgetPacket;
import name.raltelio.common.compat9.ThemedMaterialDialog;
import name.raltelio.common.widgets.AppWidgetInfo;
import name.raltelio.common.widgets.WidgetCommon;
import name.raltelio.common.widgets.WidgetRunner;
import name.raltelio.common.widgets.WidgetService;

public class GlassClient extends NetworkInterface.NetworkClient
        implements WidgetCommon.WidgetClientType, WidgetCommon.WidgetClient,
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "GlassClient";
    private static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;
    /**
     * setStatus shows toasts only while this is true, and the trailing false keeps it off in every
     * build.
     */
    private static final boolean SHOW_TOAST = BaseApp.DEBUG_BUILD && false;

    /**
     * Display size in pixels; getWidth and getHeight subtract the margin on both sides of each
     * axis.
     */
    private static final int GLASS_DISPLAY_WIDTH = 640;
    private static final int GLASS_DISPLAY_HEIGHT = 360;

    /**
     * Handled in handleMessage to stop the link; its value is distinct from every other code
     * handled there.
     */
    private static final int MESSAGE_PAUSE = -1;

    /**
     * Single shared instance created by getInstance; equals treats any GlassClient as equal to it.
     */
    private static GlassClient instance = null;
    private Context appContext = null;
    private SharedPreferences settings = null;
    private NetworkInterface bluetooth = null;
    /**
     * True from handleMessage's connected state until a disconnect state or stopInterface; it
     * gates update, the ping and the update intervals.
     */
    private boolean w4gConnected = false;

    /**
     * Static and set from outside through setAclConnected; it starts true, and
     * isConnected(Context) forces it false while the adapter is missing or off.
     */
    private static boolean aclConnected = true;
    private boolean dialogOpen = false;

    private WidgetCommon.ResizeSpec resizeSpec = null;
    /**
     * Widget ids in the order reloadWidgetList loaded them; a position in this array is the index
     * exchanged with the headset in packets. Null until the first load.
     */
    private Integer[] widgetIDs;

    private boolean isBound = false;
    private int marginX, marginY;
    private boolean useMargin = true;

    /**
     * Address of the device isGlass last matched, so later checks of that device skip the name
     * test; getDeviceKey builds on it. Static, so it is shared by all callers.
     */
    private static String remoteAddress = null;
    private static String remoteName;
    private String connectedDeviceAddr;

    /**
     * Zero until a handshake passes the version checks; after that, the time of the last answered
     * handshake, used to answer repeats at most once per 10000 ms.
     */
    private long lastHandshake = 0;
    /**
     * Version the headset reported in its handshake; checked against MIN_DEVICE_VERSION in
     * receivePacket and showDialog.
     */
    private String deviceVersion = "0";
    private static final String MIN_DEVICE_VERSION = "1.0";

    /**
     * Only the first call creates the instance and reads context; later calls ignore their
     * argument. If that first context is null, appContext and settings stay null until
     * startInterface or findClients set them. The margins are read from resources only here, while
     * useMargin is later overwritten from preferences by onSharedPreferenceChanged.
     */
    public static GlassClient getInstance(Context context) {
        if (instance == null) {
            instance = new GlassClient();
            instance.widgetConnection = new WidgetService.BoundConnection(instance);
            if (context != null) {
                instance.appContext = context.getApplicationContext();
                instance.settings = BaseApp.getSharedPrefs(instance.appContext);
                instance.useMargin = context.getResources().getBoolean(R.bool.pref_glass_use_margin_default);
                instance.marginX = context.getResources().getDimensionPixelOffset(R.dimen.glass_margin_x);
                instance.marginY = context.getResources().getDimensionPixelOffset(R.dimen.glass_margin_y);
            }
        }

        return instance;
    }

    private GlassClient() {
    }

    /**
     * A device matches when its address equals the cached remoteAddress, or when its name contains
     * "Glass", in which case its address and name become the cached pair. A null name or address
     * raises a NullPointerException that is caught, so that device simply does not match.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public static boolean isGlass(BluetoothDevice device) {
        boolean result = false;

        if (DOLOG.value)
            Log.d(TAG, "isGlass [" + device.getName() + "]");

        try {
            // While remoteAddress is still null this comparison is false, so the name test runs.
            if (!device.getAddress().equals(remoteAddress)) {
                String name = device.getName();
                if (name.contains("Glass")) {
                    remoteAddress = device.getAddress();
                    remoteName = name;
                    result = true;
                }
            } else {
                result = true;
            }
        } catch (NullPointerException ignored) {
        }

        return result;
    }

    /**
     * The flag is stored before the runner's start-or-stop decision runs.
     */
    public static void setAclConnected(boolean connected, Context context) {
        GlassClient.aclConnected = connected;
        WidgetRunner.getInstance(context).startOrStopService(context);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GlassClient;
    }

    @Override
    public boolean isConnected() {
        return w4gConnected;
    }

    @Override
    public boolean isConnected(Context context) {
        // Clearing the flag when no adapter exists or it is not ON sticks: it stays false until
        // setAclConnected sets it again.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || adapter.getState() != BluetoothAdapter.STATE_ON)
            aclConnected = false;
        return aclConnected;
    }

    @Override
    public void findClients(Context context, boolean recent) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                if (isGlass(device)) {
                    String deviceKey = WidgetCommon.makeDeviceKey(getKey(), device.getAddress());
                    String key = String.format("%s_name", deviceKey);

                    if (settings == null)
                        settings = BaseApp.getSharedPrefs(context);

                    // registerDevice is evaluated first, so it runs for every matched device; the
                    // name comparison runs only when registration reports nothing new.
                    if (WearableWidgetRunner.registerDevice(context, deviceKey) ||
                            !remoteName.equals(settings.getString(key, null))) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(key, remoteName);
                        // A new device starts disabled only when it has no enabled setting of its
                        // own and the type's "glass_enabled" preference is off.
                        if (!settings.contains(String.format("%s_enabled", deviceKey)) &&
                                !settings.getBoolean(String.format("%s_enabled", getKey()), true))
                            editor.putBoolean(String.format("%s_enabled", getDeviceKey()), false);
                        editor.apply();
                        // The event goes out only when the preferences were just edited.
                        EventBus.getDefault().post(new WearableWidgetRunner.DeviceEvent(deviceKey));
                    }
                }
            }
        }
    }

    @Override
    public boolean validate(Context context) {
        boolean result = true;

        if (DOLOG.value)
            Log.d(TAG, "validate");
        if (!settings.getBoolean("hide_glass_warning", false)) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            result = false;
            if (adapter != null) {
                Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
                for (BluetoothDevice device : pairedDevices)
                    if (isGlass(device)) {
                        result = true;
                        break;
                    }
            }
        }

        return result;
    }
    
    @Override
    public void onBound(boolean connected) {
        // Records the bind state; handleMessage uses it to decide whether to unbind, and
        // receivePacket whether to refresh or rebind.
        isBound = connected;
    }
    
    /**
     * Shows at most one dialog at a time and only from an Activity, returning true when one is
     * shown. dialogOpen is set when a dialog is built and cleared by its dismiss listener. The
     * validation-failure case returns false without a dialog when the warning is hidden or a Glass
     * device is already bonded; an unknown which also returns false.
     */
    @SuppressLint("InflateParams")
    @Override
    public boolean showDialog(final Context context, int which,
                              final DialogInterface.OnDismissListener listener) {
        boolean ret = false;
        if (!dialogOpen && (context instanceof Activity)) {
            ret = true;
            // This default dismiss listener clears dialogOpen and forwards to the caller's
            // listener; the not-paired dialog below replaces it with one that does the same and
            // also saves the checkbox.
            AlertDialog.Builder bob = new ThemedMaterialDialog.Builder(context)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dialogOpen = false;
                            if (listener != null)
                                listener.onDismiss(dialog);
                        }
                    });
            switch (which) {
                case WWApp.DIALOG_ACTIVATION:
                case WWApp.DIALOG_INCOMPATIBILITY:
                    String website;
                    // Activation shows the first-run notice. On incompatibility, a device app older
                    // than MIN_DEVICE_VERSION points to the device download; otherwise the phone app
                    // is the outdated one and the store page opens.
                    if (which == WWApp.DIALOG_ACTIVATION) {
                        // Activation also registers the current device key before the notice is
                        // shown.
                        WearableWidgetRunner.registerDevice(context, getDeviceKey());
                        bob.setMessage(R.string.glass_w4g_notice);
                        website = "http://app-vendor.example/glass";
                    } else if (deviceVersion == null || Utility.versionCompare(
                            MIN_DEVICE_VERSION.split("\\."), deviceVersion.split("\\."), 0) > 0) {
                        // A null deviceVersion also takes this branch.
                        bob.setMessage(R.string.glass_old_version);
                        website = "http://app-vendor.example/glass";
                    } else {
                        bob.setMessage(context.getString(R.string.old_local_version,
                                context.getString(R.string.glass_short_name)));
                        website = "https://play.google.com/store/apps/details?id=com.lorraren";
                    }
                    // Copied to a final local so the click listener can read it.
                    final String ww4gLink = website;
                    bob.setNegativeButton(R.string.close, null)
                            .setPositiveButton(R.string.get_app, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent link = new Intent(Intent.ACTION_VIEW);
                                    // The link opens in a task of its own.
                                    link.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    link.setData(Uri.parse(ww4gLink));
                                    context.startActivity(link);
                                    dialog.dismiss();
                                }
                            });
                    dialogOpen = true;
                    break;
                default:
                    // The default path only handles validation failure; any other id clears ret
                    // and nothing is shown.
                    if (which != WWApp.DIALOG_VALIDATION_FAILURE) {
                        ret = false;
                        break;
                    }
                    // Three cases: no adapter, adapter off, or adapter on with no bonded Glass
                    // device.
                    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter == null) {
                        bob.setMessage(R.string.bt_not_supported)
                                .setNegativeButton(R.string.cancel, null);
                    } else if (!adapter.isEnabled()) {
                        bob.setMessage(R.string.bt_not_enabled)
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.bt_open_btn, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens the Bluetooth settings for a result with request
                                        // code 1, handled by the calling activity.
                                        Intent settingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                                        ((Activity) context).startActivityForResult(settingsIntent, 1);
                                        dialog.dismiss();
                                    }
                                });
                    } else {
                        // Returning here leaves dialogOpen false and shows nothing.
                        if (settings.getBoolean("hide_glass_warning", false))
                            return false;
                        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
                        // Any bonded match ends the call without a dialog; each check also
                        // refreshes the isGlass cache.
                        for (BluetoothDevice device : pairedDevices)
                            if (isGlass(device))
                                return false;

                        // if we didn't find Glass among our paired devices
                        LayoutInflater flater = (LayoutInflater) context.getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                        View layout = flater.inflate(R.layout.warning_dialog, null);
                        final TextView text = (TextView) layout.findViewById(R.id.message);
                        text.setText(R.string.glass_not_paired);
                        final CheckBox notAgain = (CheckBox) layout.findViewById(R.id.not_again);
                        // The checkbox is hidden, so the user cannot tick it in this dialog.
                        notAgain.setVisibility(View.GONE);
                        bob.setView(layout)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (notAgain.isChecked())
                                        settings.edit().putBoolean("hide_glass_warning", true).apply();
                                    dialogOpen = false;
                                    if (listener != null)
                                        listener.onDismiss(dialog);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.bt_open_btn, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent settingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                                    ((Activity) context).startActivityForResult(settingsIntent, 1);
                                    dialog.dismiss();
                                }
                            });
                    }
                    // Set before show, so a second call while this dialog is up returns false.
                    dialogOpen = true;
                    break;
            }
            // By here ret is false only for an unknown which; the early returns above never reach
            // this.
            if (ret)
                bob.create().show();
        }

        return ret;
    }

    @Override
    public int getIconResource(String deviceKey) {
        return R.drawable.ic_glass;
    }

    @Override
    public void enableDevice(Context context, String deviceKey) {
        // do nothing
    }

    @Override
    public boolean shouldUpdate(int id) {
        return true;
    }

    @Override
    public boolean update(Bitmap bitmap, int id) {
        if (DOLOG.value) Log.d(TAG, "update, connected = " + w4gConnected);
        if (bitmap != null && w4gConnected) {
            WidgetPacket packet = new WidgetPacket("action_update");
            packet.id = id;
            // The comparison unboxes the Integer, so it compares values; if id is not in the list,
            // packet.index keeps the value WidgetPacket gave it.
            for (int index = 0; index < widgetIDs.length; index++)
                if (widgetIDs[index] == id) {
                    packet.index = index;
                    break;
                }

            // Built once with the current getWidth and getHeight and reused until
            // onSharedPreferenceChanged clears it. Background is transparent when
            // "background_transparent" is set, otherwise the stored color with a resource default;
            // with no settings the spec keeps its own background.
            if (resizeSpec == null) {
                resizeSpec = new WidgetCommon.ResizeSpec()
                        .setConfig(Bitmap.Config.ARGB_8888);
                resizeSpec.width = this.getWidth();
                resizeSpec.height = this.getHeight();
                if (settings != null) {
                    if (settings.getBoolean("background_transparent", false)) {
                        resizeSpec.background = Color.TRANSPARENT;
                    } else {
                        resizeSpec.background = settings.getInt("background_color_value",
                                appContext.getResources().getInteger(R.integer.pref_background_color_value_default));
                    }
                }
            }

            Bitmap resized;
            if (id == 0)
                resized = bitmap;
            else
                resized = WidgetCommon.prepareBitmap(bitmap, resizeSpec);

            if (resized != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument is ignored.
                resized.compress(Bitmap.CompressFormat.PNG, /*quality*/0, stream);
                packet.imageByteArray = stream.toByteArray();
            }
            // If no bitmap came back, the packet is still sent, just without image bytes.
            sendPacket(packet);
            return true;
        }
        return false;
    }

    @Override
    public boolean sendPacket(WidgetPacket packet) {
        if (DOLOG.value) Log.d(TAG, "sendPacket " + packet);
        if (bluetooth != null) {
            bluetooth.write(packet.packageUp());
            return true;
        }
        return false;
    }

    /**
     * For example, a horizontal margin of 20 px gives 640 - 40 = 600 with margins on, and 640 with
     * them off.
     */
    public int getWidth() {
        return GLASS_DISPLAY_WIDTH - (useMargin? marginX*2 : 0);
    }

    public int getHeight() {
        return GLASS_DISPLAY_HEIGHT - (useMargin? marginY*2 : 0);
    }

    @Override
    public long getMinInterval() {
        return w4gConnected? 200L : 60000L;
    }

    @Override
    public long getMaxInterval() {
        return w4gConnected? 500L : 3600000L;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: // state change
                String desc = NetworkInterface.describeState(msg.arg1);
                if (DOLOG.value) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + desc);
                switch (msg.arg1) {
                    // On connection: set the flag, start the ping timer, send a handshake if none
                    // has passed yet, and load the widget list on the first connection only.
                    case 3:
                        w4gConnected = true;
                        setStatus(appContext.getString(R.string.status_connected_to,
                                connectedDeviceAddr));
                        postPing();
                        // Once a handshake has passed, reconnects send none here; the headset's
                        // own handshake is then answered through receivePacket's throttled path.
                        if (lastHandshake == 0)
                            sendPacket(WidgetPacket.shakeHands(appContext, MIN_DEVICE_VERSION));
                        // Later changes to the list arrive through reloadWidgetList when
                        // handshakes are answered.
                        if (widgetIDs == null) {
                            WearableWidgetRunner.registerDevice(appContext, getDeviceKey());
                            reloadWidgetList();
                        }
                        break;
                    case 2:
                        setStatus(R.string.status_connecting);
                        break;
                    // On these states the headset counts as disconnected, the widget service
                    // binding is dropped and the link is restarted.
                    case -1:
                    case 0:
                        w4gConnected = false;
                        if (isBound) {
                            // unbindService does not call onServiceDisconnected, so the connection
                            // is told directly first. isBound is reset here only when unbinding
                            // throws.
                            widgetConnection.onServiceDisconnected(
                                    new ComponentName(appContext, WidgetService.class));
                            try {
                                appContext.unbindService(widgetConnection);
                            } catch (Exception e) {
                                Log.w(TAG, "Exception unbinding from service: " + e.getMessage());
                                isBound = false;
                            }
                        }
                        // State 0 with a live interface listens again on the same one; otherwise
                        // the interface is discarded and startInterface builds a new one.
                        if (msg.arg1 == 0 && bluetooth != null) {
                            bluetooth.listen();
                        } else {
                            bluetooth = null;
                            startInterface(appContext);
                        }
                        break;
                }
                break;
            // Re-arms the ping timer, pushing the next ping one second out.
            case 3:
                postPing();
                break;
            case 2: // packet read
                receivePacket((WidgetPacket) msg.obj);
                break;
            // The stored address is only used in status text.
            case 4:
                // save the connected device's name
                this.connectedDeviceAddr = msg.getData().getString(WidgetPacket.DEVICE_ADDR);
                setStatus(appContext.getString(R.string.status_connected_to,
                        connectedDeviceAddr));
                break;
            case 5:
                // The toast text from the link is passed on as status.
                String message = msg.getData().getString(WidgetPacket.TOAST);
                setStatus(message);
                break;
            case MESSAGE_PAUSE:
                // Stops the link unless it is in state 1, cancelling any pending ping first.
                if (bluetooth != null && bluetooth.getState() != 1) {
                    removeMessages(103);
                    bluetooth.stop();
                }
                break;
            // Sends a one-byte ping while connected. It is not re-posted here, so another ping
            // follows only when postPing runs again.
            case 103: // ping
                if (w4gConnected) {
                    if (DOLOG.value) Log.v(TAG, "PING");
                    byte[] array = {22};
                    bluetooth.write(array);
                }
                break;
        }
    }

    /**
     * Looks up the string and passes it to setStatus(String), which needs appContext.
     */
    private void setStatus(int resId) {
        setStatus(appContext.getString(resId));
    }

    /**
     * Always logs when logging is on; shows a toast only when SHOW_TOAST is true.
     */
    private void setStatus(String message) {
        if (DOLOG.value) Log.i(TAG, "status: " + message);
        if (SHOW_TOAST) {
            final Context context = appContext.getApplicationContext();
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void startInterface(final Context context) {
        if (DOLOG.value)
            Log.d(TAG, "startInterface");
        appContext = context.getApplicationContext();
        if (bluetooth == null)
            bluetooth = new BluetoothInterface(appContext, this);
        if (bluetooth != null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (!adapter.isEnabled()) {
                return;
            }
            if (bluetooth.getState() == 0) {
                bluetooth.listen();
            }
        }
        if (settings != null) {
            onSharedPreferenceChanged(settings, "glass_use_margin");
            settings.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void stopInterface() {
        if (DOLOG.value)
            Log.d(TAG, "stopInterface");
        w4gConnected = false;
        removeMessages(103);
        if (bluetooth != null)
            bluetooth.stop();
        settings.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void receivePacket(WidgetPacket packet) {
        if (DOLOG.value) Log.d(TAG, "receivePacket: " + packet);
        if (packet.action.equals("action_update")) {
            if (isBound && widgetConnection != null)
                widgetConnection.refresh();
            else {
                if (DOLOG.value) Log.i(TAG, "receivePacket: reconnecting to widget service");
                isBound = false;
                // The new connection replaces the old one; isBound stays false until onBound
                // reports the bind.
                widgetConnection = new WidgetService.BoundConnection(this);
                appContext.bindService(
                        new Intent(appContext, WidgetService.class),
                        widgetConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }

        // The first handshake checks the headset version against MIN_DEVICE_VERSION and the
        // headset's expected phone version against this app's versionName. A null or failing check
        // opens MainActivity with extra_action 2 and this type's key; only a passing check sets
        // lastHandshake, so the next handshake is checked again.
        if (lastHandshake == 0) {
            if (packet.action.equals("action_handshake")) {
                deviceVersion = (String) packet.items.get("extra_local");
                String remoteVersion = (String) packet.items.get("extra_remote");
                // localVersion keeps this value if the package lookup throws.
                String localVersion = "9999";
                PackageManager pm = appContext.getPackageManager();
                try {
                    PackageInfo info = pm.getPackageInfo(appContext.getPackageName(), 0);
                    localVersion = info.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.wtf(TAG, "shakeHands failed with NameNotFoundException");
                    e.printStackTrace();
                }
                if (deviceVersion == null || Utility.versionCompare(MIN_DEVICE_VERSION.split("\\."),
                        deviceVersion.split("\\."), 0) > 0 ||
                        remoteVersion == null || Utility.versionCompare(remoteVersion.split("\\."),
                        localVersion.split("\\."), 0) > 0) {
                    Intent intent = new Intent(appContext, MainActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("extra_action", 2)
                            .putExtra("extra_device", getKey());
                    appContext.startActivity(intent);
                } else
                    lastHandshake = System.currentTimeMillis();

                // The connection is logged whether the check passed or not, as long as the service
                // is bound.
                if (isBound)
                    widgetConnection.logConnection(true);
            }
        } else {
            switch (packet.action) {
                case "action_handshake":
                    // Repeat handshakes are answered at most once per 10000 ms, and each answer
                    // also reloads and resends the widget list; for example, if one is answered at
                    // 0 ms, another arriving at 4000 ms is ignored.
                    if (System.currentTimeMillis() - lastHandshake > 10000L) {
                        lastHandshake = System.currentTimeMillis();
                        sendPacket(WidgetPacket.shakeHands(appContext, MIN_DEVICE_VERSION));
                        reloadWidgetList();
                    }
                    break;
                case "action_disconnect":
                    // Stops the link, which also marks the headset disconnected.
                    stopInterface();
                    break;
                case "action_tap":
                case "action_swipe":
                    // Without items there are no coordinates, so the packet is logged and dropped.
                    if (packet.items == null) {
                        Log.w(TAG, "Missing tap/swipe parameters: " + packet);
                        break;
                    }
                    final int index = packet.index;
                    int x = (Integer) packet.items.get("extra_x");
                    int y = (Integer) packet.items.get("extra_y");
                    // A tap removes the margin, then undoes resizeSpec's scale and offset: with
                    // scale 2 and left 10, x 100 becomes round(100 / 2) - 10 = 40. Taps before the
                    // first update, while resizeSpec is null, are dropped. A swipe sends only the
                    // sign of x as its direction: -1, 0 or 1.
                    if (packet.action.equals("action_tap")) {
                        if (useMargin) {
                            x -= marginX;
                            y -= marginY;
                        }
                        if (resizeSpec != null) {
                            x = Math.round(x / resizeSpec.scale) - resizeSpec.left;
                            y = Math.round(y / resizeSpec.scale) - resizeSpec.top;
                            widgetConnection.tap(index, x, y);
                        }
                    } else
                        widgetConnection.swipeV(index, (int) Math.signum(x));
                    break;
            }
        }
    }

    private void postPing() {
        // Cancelling first keeps at most one ping pending, due 1000 ms from now.
        removeMessages(103);
        sendEmptyMessageDelayed(103, 1000);
    }

    @Override
    public String getKey() {
        return "glass";
    }
    
    @Override
    public String getDeviceKey() {
        return WidgetCommon.makeDeviceKey(getKey(), remoteAddress);
    }

    @Override
    public String getClientKey() {
        return getDeviceKey();
    }

    @Override
    public String toString() {
        // Needs appContext, which stays null until getInstance gets a context or startInterface
        // runs.
        return appContext.getString(R.string.glass_short_name);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not listed here are ignored. All listed keys clear resizeSpec so the next update
        // re-renders at the new settings.
        switch (key) {
            case "background_transparent":
            case "background_color_value":
                resizeSpec = null;
                WidgetService.refresh(getKey());
                break;
            case "glass_use_margin":
                // When the preference is absent, the current useMargin is kept.
                useMargin = sharedPreferences.getBoolean(key, useMargin);
                resizeSpec = null;
                WidgetService.refresh(getKey());
                break;
        }
    }

    @Override
    public Integer[] reloadWidgetList() {
        String last = "";
        if (widgetIDs != null)
            last = Arrays.toString(widgetIDs);
        widgetIDs = WidgetCommon.getWidgetList(settings, getDeviceKey());
        if (DOLOG.value) Log.d(TAG, "reloadWidgetList: " + Arrays.toString(widgetIDs));
        WidgetPacket countPacket = new WidgetPacket("action_count");
        countPacket.index = widgetIDs.length;
        sendPacket(countPacket);
        if (widgetIDs.length == 0)
            WidgetService.update(0, false);
        else if (!last.equals(Arrays.toString(widgetIDs))) {
            WidgetService.delete(0);
            for (int i=0; i<widgetIDs.length; i++) {
                WidgetPacket loadPacket = new WidgetPacket("action_loading");
                loadPacket.index = i;
                loadPacket.id = widgetIDs[i];
                try {
                    AppWidgetInfo widget = new AppWidgetInfo(appContext, loadPacket.id);
                    loadPacket.message = widget.label;
                } catch (IllegalArgumentException ex) {
                    continue;   // widget no longer exists, so don't send
                }
                sendPacket(loadPacket);
            }
        }
        return widgetIDs;
    }

    /**
     * Connection to the widget service; receivePacket replaces it when it rebinds.
     */
    private WidgetService.BoundConnection widgetConnection;
}
