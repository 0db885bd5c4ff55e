/*
 * Links one Wear device, identified by its node, to the widget service, and carries widget images
 * and events between them. The constructor loads preferences, registers for preference changes,
 * starts the Google API client and binds WidgetService. The service then pushes widget lists and
 * bitmaps through reloadWidgetList and update, which fit each bitmap to the watch screen, encode
 * it as PNG and send it to the node with sendPacket. Watch messages arrive through receivePacket,
 * which handles the version handshake, screen specs, watchface mode, power changes, and taps or
 * swipes mapped back into widget coordinates. Per-device screen specs are stored in shared
 * preferences so they outlast reconnects, and onDestroy undoes the setup.
 */
package com.lorraren.google;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.lorraren.MainActivity;
import com.lorraren.R;
import com.lorraren.WWApp;
import com.lorraren.common.PrefSyncService;
import com.lorraren.common.WearableCommon;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Set;

import name.raltelio.common.BaseApp;
import name.raltelio.common.Utility;
import name.raltelio.common.WidgetPacket;
import name.raltelio.common.widgets.AppWidgetInfo;
import name.raltelio.common.widgets.SizingPreference;
import name.raltelio.common.widgets.WidgetCommon;
import name.raltelio.common.widgets.WidgetService;

/**
 * Instances connect with individual Android Wear devices
 * and manage the widget connection.
 *
 * Imported Prefs:
 * background_color_value (int)      background color
 * wear_wf_screen_off     (bool)     watchface client disconnects when screen turns off
 * wear_wf_interval       (str)      update interval for interactive watchface mode (in seconds)
 *                                   turned into wfInterval in milliseconds
 * wear_wf_peek_cards     (str)      peek card watchface mode - "variable" aligns the image to the top
 * sizing_type            (str)      sizing type passed to ResizeSpec
 * ignore_cutouts         (bool)     on round displays, fill the full height
 * cutout_margin          (bool)     on round displays, keep a margin for the cutout
 */
public class WearClient
    implements WidgetCommon.WidgetClient,
               GoogleApiClient.ConnectionCallbacks,
               GoogleApiClient.OnConnectionFailedListener,
               SharedPreferences.OnSharedPreferenceChangeListener,
               CapabilityApi.CapabilityListener {
    private static final String TAG = "WearClient";
    private static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;

    /**
     * Lowest watch app version accepted in a handshake; checkVersions compares deviceVersion with
     * it, and it is also sent back to the watch in the handshake reply.
     */
    private static final String MIN_CLIENT_APP_VERSION = "5.0";
    /**
     * Static, so it is shared by every WearClient: null means the phone app was judged new enough
     * or not yet checked, otherwise it holds the nodeID that demanded a newer phone app; within
     * this class it is computed only while null.
     */
    static String needsNewerPhoneApp = null;

    /**
     * Built lazily by connectToGoogleApi and kept across reconnects; onDestroy disconnects it.
     */
    private GoogleApiClient googleApiClient;
    /**
     * deviceID feeds getDeviceKey, and so every per-device preference key; nodeID is the message
     * destination and the key looked up in WearClientType.CONNECTED_CLIENTS.
     */
    private final String deviceID;
    private final String nodeID;
    /**
     * Capability whose listener, registered in onConnected, decides whether this client stays
     * alive.
     */
    private String showWidgetCapability;
    /**
     * Prefix of every outgoing message path; sendPacket appends the action and the index.
     */
    private final String widgetDataPath;
    private final Context appContext;
    /**
     * Null whenever the widget service link is down; bound becomes true only once onBound reports
     * it, so isBound() needs both.
     */
    private WidgetService.BoundConnection widgetConnection;
    private boolean bound;
    private String sizingType = SizingPreference.SIZING_TYPE_INSIDE;
    private boolean ignoreCutouts = false;
    private boolean cutoutMargin = false;
    private int background = Color.BLACK;

    private final SharedPreferences settings;
    /**
     * Order matters: a widget's position here is the index sent in packets and received back with
     * taps and swipes.
     */
    private Integer[] widgetIDs = new Integer[0];
    /**
     * Set first in onDestroy so that connectToGoogleApi and onConnected do nothing afterwards.
     */
    private boolean isFinishing = false;
    /**
     * Time of the last image packet; 0 means none since the API client connected or the last
     * handshake, which makes the next ping count as an update and makes the next update log the
     * connection.
     */
    private long lastUpdate = 0;

    /**
     * Defaults until a handshake arrives: the watch counts as acceptable, and minPhoneVersion is
     * high so that a handshake without extra_remote would not look satisfied.
     */
    boolean deviceVersionOK = true;
    private String deviceVersion = "0";
    private String minPhoneVersion = "9999";

    /**
     * Fallback screen specs, replaced by saved values in loadSettings and by watch-reported values
     * in saveDeviceSpecs.
     */
    private String deviceDisplayShape = "round";
    private int deviceDisplayWidth = 310;
    private int deviceDisplayHeight = 310;
    /**
     * Vertical cutout margin worked out in update for round screens; tap handling subtracts it
     * from y, so the two must agree.
     */
    private int marginY = 0;
    /**
     * One ResizeSpec per widget ID, created on that widget's first image and kept so that tap
     * mapping can read its scale, left and top.
     */
    private SparseArray<WidgetCommon.ResizeSpec> resizeSpecs = new SparseArray<>();

    private boolean isWatchface = false;
    /**
     * Widget shown as the watchface; -1 means none has been chosen.
     */
    private int wfWidgetID = -1;
    private boolean wfScreenOff = true;
    /**
     * wfInterval doubles as the maximum update interval in watchface mode and sets the skip
     * threshold for empty updates.
     */
    private Integer wfInterval = 60 * 1000; // stored in milliseconds
    private String wfPeekCards = "none";

    /**
     * Created on the first reloadWidgetList and reused, so every list reload first resyncs the
     * remote preferences.
     */
    private PrefSyncService.PrefListener syncListener = null;

    /**
     * deviceID is assigned before loadSettings because the preference keys come from getDeviceKey.
     */
    WearClient(Context context, String id, String nodeID) {
        this.deviceID = id;
        this.nodeID = nodeID;

        appContext = context.getApplicationContext();
        settings = BaseApp.getSharedPrefs(appContext);

        showWidgetCapability = context.getString(R.string.capability_show_widgets);
        widgetDataPath = context.getString(R.string.path_widget_data);

        // Runs before startWidgetLink, so widgetConnection is still null and the refresh at the
        // end of onSharedPreferenceChanged is skipped while defaults are applied.
        loadSettings();

        settings.registerOnSharedPreferenceChangeListener(this);

        connectToGoogleApi();

        startWidgetLink();
    }

    /**
     * Tears down in the reverse order of construction; the disconnect packet is sent only while
     * the node is still registered and the API client is connected.
     */
    void onDestroy() {
        if (DOLOG.value) Log.d(TAG, "onDestroy");

        // Set before anything else so that callbacks fired during teardown, and any later update,
        // cannot start a reconnect.
        isFinishing = true;

        settings.unregisterOnSharedPreferenceChangeListener(this);

        stopWidgetLink();

        if (isConnected()) {
            sendPacket(new WidgetPacket("action_disconnect"));
        }

        if (googleApiClient != null) {
            // The capability listener can be removed only through a connected client; disconnect
            // is called either way.
            if (googleApiClient.isConnected())
                Wearable.CapabilityApi.removeCapabilityListener(googleApiClient, this, showWidgetCapability);
            googleApiClient.disconnect();
        }
    }

    /**
     * Builds the client at most once, then connects it when it is not connected, and forces a
     * reconnect when it is already connected but deviceID is null.
     */
    private void connectToGoogleApi() {
        if (DOLOG.value) Log.d(TAG, "connectToGoogleApi (to Google API client)");

        if (isFinishing) return;

        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(appContext)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
        } else if (this.deviceID == null) {
            googleApiClient.reconnect();
        }
    }

    /**
     * lastUpdate is reset so the first ping after connecting is treated as an update and the next
     * image logs a new connection; the capability listener then decides whether this node stays.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        if (DOLOG.value) Log.d(TAG, "onConnected (to Google API client)");

        if (isFinishing) return;

        lastUpdate = 0;
        Wearable.CapabilityApi.addCapabilityListener(googleApiClient, this, showWidgetCapability);
    }

    /**
     * Unbinds from the widget service and asks WearClientType to drop this node, unless nodeID is
     * null or empty.
     */
    @Override
    public void onConnectionSuspended(int i) {
        if (DOLOG.value) Log.d(TAG, "onConnectionSuspended (to Google API client)");
        stopWidgetLink();
        if (!TextUtils.isEmpty(nodeID))
            WearClientType.disconnectClient(nodeID);
    }

    /**
     * Only unbinds; the API client and the registry entry stay as they are.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e(TAG, "onConnectionFailed (to Google API client)");
        stopWidgetLink();
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        // An empty node set falls through the loop and disconnects this client.
        Set<Node> nodes = capabilityInfo.getNodes();

        if (DOLOG.value) Log.d(TAG, "onCapabilityChanged: " + nodes.size());

        // keep this client while its device still offers the capability
        for (Node node : nodes) {
            if (node.getId().equals(nodeID))
                return;
        }

        // Reached only when this client's node no longer offers the capability.
        WearClientType.disconnectClient(nodeID);
    }

    /**
     * Creates a fresh connection only when the old one was discarded, resetting bound for it;
     * bindService is called whenever onBound has not yet reported a binding.
     */
    private void startWidgetLink() {
        if (DOLOG.value)
            Log.d(TAG, "startWidgetLink, widgetConnection == " + widgetConnection);

        if (widgetConnection == null) {
            widgetConnection = new WidgetService.BoundConnection(this);
            bound = false;
        }

        if (!bound) appContext.bindService(new Intent(appContext, WidgetService.class), widgetConnection, Context.BIND_AUTO_CREATE);
    }

    private void stopWidgetLink() {
        if (DOLOG.value)
            Log.d(TAG, "stopWidgetLink, widgetConnection == " + widgetConnection);

        if (widgetConnection != null) {
            try {
                // The service disconnect callback is invoked by hand because unbindService does
                // not deliver it; any exception, such as unbinding a connection that was never
                // bound, is logged.
                widgetConnection.onServiceDisconnected(new ComponentName(appContext, WidgetService.class));
                appContext.unbindService(widgetConnection);
            } catch (Exception e) {
                Log.w(TAG, "Exception unbinding from service: " + e.getMessage());
            }
            // Cleared even after a failed unbind, so isBound() turns false and the next
            // startWidgetLink builds a new connection.
            widgetConnection = null;
        }
    }

    private boolean isBound() {
        return widgetConnection != null && bound;
    }

    @Override
    public void onBound(boolean isBound) { if (DOLOG.value) Log.d(TAG, "onBound " + isBound); bound = isBound; }
    @Override
    public String getDeviceKey() {
        return WidgetCommon.makeDeviceKey("wear", deviceID);
    }
    @Override
    public String getClientKey() {
        return getDeviceKey();
    }
    @Override
    public String toString() {
        String shortname;

        try { shortname = appContext.getString(R.string.wear_short_name); }
        catch (Exception e) { shortname = "Android Wear"; }

        return shortname;
    }
    @Override
    public boolean isConnected() {
        return googleApiClient != null && googleApiClient.isConnected() && WearClientType.CONNECTED_CLIENTS.containsKey(nodeID);
    }
    @Override
    public long getMinInterval() { return isWatchface || isConnected() ? 500 : 60000; }
    @Override
    public long getMaxInterval() { return isWatchface ? wfInterval : isConnected() ? 950 : 3600000; }

    @Override
    public Integer[] reloadWidgetList() {
        if (DOLOG.value) Log.d(TAG, "reloadWidgetList...");

        if (syncListener == null) {
            syncListener = new PrefSyncService.PrefListener(appContext);
            syncListener.syncFilter = new WearableCommon.WearSyncFilter();
        }
        // Pushes preferences to the watch before the list is read.
        syncListener.resyncRemote();

        String oldList = "";

        try {
            oldList = Arrays.toString(widgetIDs);
            widgetIDs = WidgetCommon.getWidgetList(settings, getDeviceKey());
        } catch(NullPointerException e) {
            widgetIDs = new Integer[0];
        }

        if (DOLOG.value) Log.d(TAG, "reloadWidgetList: " + Arrays.toString(widgetIDs));

        WidgetPacket packet = new WidgetPacket("action_count");

        packet.index = widgetIDs.length;
        packet.items.put("extra_id_list", widgetIDs);

        // An empty list sends an empty image for widget 0 through update, subject to its skip
        // threshold, and clears the watchface widget.
        if (widgetIDs.length == 0) {
            update(null, 0);
            wfWidgetID = -1;
            packet.items.put("extra_name_list", new String[0]);
        } else if (!oldList.equals(Arrays.toString(widgetIDs))) {
            String[] widgetNames = new String[widgetIDs.length];
            boolean wfFound = false;

            // wfFound latches to true once the current watchface widget is seen anywhere in the
            // list.
            for (int i = 0; i < widgetIDs.length; i++) {
                if (wfFound || wfWidgetID == widgetIDs[i]) {
                    wfFound = true;
                }

                try {
                    AppWidgetInfo info = new AppWidgetInfo(appContext, widgetIDs[i]);
                    widgetNames[i] = info.label;
                } catch (IllegalArgumentException e) {
                    // When a widget's info cannot be read it gets a placeholder name built from
                    // its position, such as "Widget 2".
                    widgetNames[i] = "Widget " + i;
                }
            }

            packet.items.put("extra_name_list", widgetNames);

            // If the watchface widget has dropped out of the list, the first widget takes its
            // place.
            if (isWatchface && !wfFound) {
                wfWidgetID = widgetIDs[0];
            }
        }

        // Sent even when the list is unchanged, in which case the packet carries IDs but no name
        // list.
        sendPacket(packet);

        return widgetIDs;
    }

    @Override
    public boolean shouldUpdate(int widgetID) {
        boolean result = false;

        if (isWatchface) {
            if (widgetID == wfWidgetID) {
                result = true;
            }
        } else if (widgetIDs.length != 0) {
            result = widgetIDsContains(widgetID);
        }

        return result;
    }

    @Override
    public boolean update(Bitmap original, int widgetID) {
        if (DOLOG.value) Log.d(TAG, "update, connected = " + isConnected() + ", widgetID = " + widgetID + ", bitmap = " + original);

        if (isConnected()) {
            WidgetPacket packet = new WidgetPacket("action_update");

            packet.id = widgetID;

            // packet.index becomes the widget's position in widgetIDs; an ID not in the list
            // leaves the packet's default index.
            for (int i = 0; i < widgetIDs.length; i++) {
                if (widgetIDs[i] == widgetID) {
                    packet.index = i;
                    break;
                }
            }

            long now = System.currentTimeMillis();

            if (original == null) {
                // Empty images are rate limited: with wfInterval at 60000 the threshold is 45000
                // ms, so a null bitmap 30 s after the last send returns without sending, and the
                // threshold never exceeds one hour.
                if (now - lastUpdate > Math.min(wfInterval - 15 * 1000L, 60 * 60 * 1000L)) {
                    packet.imageByteArray = new byte[0];
                } else {
                    return true;
                }
            } else {
                WidgetCommon.ResizeSpec resizeSpec = resizeSpecs.get(widgetID);

                // Created once per widget with an ARGB_8888 config and cached, so later taps can
                // use it.
                if (resizeSpec == null) {
                    // a little hacky
                    resizeSpec = new WidgetCommon.ResizeSpec().setConfig(Bitmap.Config.ARGB_8888);
                    resizeSpecs.put(widgetID, resizeSpec);
                }

                // Only a watchface with "variable" peek cards aligns the image to the top; every
                // other case centres it.
                if (isWatchface) {
                    if (wfPeekCards.equals("variable")) {
                        resizeSpec.vertAlign = "top";
                    } else {
                        resizeSpec.vertAlign = "center";
                    }
                } else {
                    resizeSpec.vertAlign = "center";
                }

                if (DOLOG.value) Log.v(TAG, "Shape for update: " + deviceDisplayShape);

                resizeSpec.shape = deviceDisplayShape;
                resizeSpec.sizingType = sizingType;
                resizeSpec.background = background;

                // Widget ID 0 uses the full display size with no cutout handling.
                if (widgetID == 0) {
                    resizeSpec.width = deviceDisplayWidth;
                    resizeSpec.height = deviceDisplayHeight;
                } else {
                    // widget
                    int width = deviceDisplayWidth;
                    int height = deviceDisplayHeight;

                    // Example for a round 320 x 290 screen: ignoreCutouts gives height 320 and
                    // marginY 0, while cutoutMargin gives marginY 30 and height 260; with neither
                    // set, the height stays 290 and marginY keeps its previous value.
                    if (resizeSpec.shape.equals("round")) {
                        if (ignoreCutouts) {
                            marginY = 0;
                            height = Math.max(height, width);
                        } else if (cutoutMargin) {
                            marginY = width - height;
                            height = height - marginY; // for ResizeSpec so scale works
                        }
                    }

                    resizeSpec.width = width;
                    resizeSpec.height = height;
                }

                // When prepareBitmap returns null, no image bytes are set, but the packet is still
                // sent.
                Bitmap resized = WidgetCommon.prepareBitmap(original, resizeSpec);

                if (resized != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument has no effect.
                    resized.compress(Bitmap.CompressFormat.PNG, 90, stream);
                    packet.imageByteArray = stream.toByteArray();

                    // The resized bitmap is recycled once its bytes are copied; the caller's
                    // original is left alone.
                    resized.recycle();
                }
            }

            if (lastUpdate == 0)
                widgetConnection.logConnection(isWatchface);

            lastUpdate = now;

            sendPacket(packet);
        } else {
            // Not connected: nothing is sent, and the API client is asked to connect again.
            connectToGoogleApi();

            return false;
        }

        return true;
    }

    /**
     * Returns true even when nothing is sent because the node is not connected.
     */
    private boolean sendPacket(WidgetPacket packet) {
        if (DOLOG.value) Log.d(TAG, "sendPacket " + packet);

        if (!isConnected()) return true;

        // An update at index 2, for example, goes to widgetDataPath + "action_update/2".
        final String path = widgetDataPath + packet.action + "/" + packet.index;

        // Each send stamps the current time into the packet's items.
        packet.items.put("extra_timestamp", System.currentTimeMillis());

        Wearable.MessageApi.sendMessage(googleApiClient, nodeID, path, packet.packageUp());

        return true;
    }

    /**
     * Steps run in order: ping conversion, watchface detection, device confirmation, handshake or
     * power handling, then update or tap handling; a handshake while unbound is rewritten to an
     * update so the later branch handles it.
     */
    void receivePacket(WidgetPacket packet) {
        if (DOLOG.value) Log.d(TAG, "receivePacket: " + packet);

        if (lastUpdate == 0 && packet.action.endsWith("action_ping")) {
            // first ping after connecting is handled as an update
            packet.action = "action_update";
        }

        try {
            // Unboxing throws when extra_watchface is missing or not a Boolean, and the catch then
            // leaves watchface mode off.
            isWatchface = (boolean) packet.items.get("extra_watchface");
            if (isWatchface) wfWidgetID = packet.id;
            else isWatchface = false;
            if (DOLOG.value) Log.i(TAG, "isWatchface set to " + isWatchface + ", wfWidgetID = " + wfWidgetID);
        } catch(Exception e) {
            // not a watchface ping
            isWatchface = false;
        }

        // Every incoming packet confirms this device to the widget service while it is bound.
        if (isBound())
            widgetConnection.confirmDevice(this);

        if (packet.action.endsWith("action_handshake")) {
            // Missing extras keep the current values, so a handshake without version data is
            // checked against what was known before.
            deviceVersion = (String) packet.getExtra("extra_local", deviceVersion);
            minPhoneVersion = (String) packet.getExtra("extra_remote", minPhoneVersion);
            // A failed check has already opened the version dialog, so no reply is sent and the
            // packet is dropped.
            if (!checkVersions()) return;

            sendPacket(WidgetPacket.shakeHands(appContext, MIN_CLIENT_APP_VERSION));

            // Resetting lastUpdate makes the next image log a new connection and turns the next
            // ping into an update.
            lastUpdate = 0;

            // determine screen size and store for next time
            if (isBound() && widgetConnection != null) {
                saveDeviceSpecs(packet);
                widgetConnection.refresh();
            } else {
                // The update branch below then saves the specs and tries the widget link, binding
                // again if it is down.
                packet.action = "action_update";
            }
        } else
        if (packet.action.endsWith("action_power_change")) {
            // Index 0 tears down a watchface client when wfScreenOff is set; indices 1 and 2 make
            // sure the widget link is bound; other values are ignored.
            switch (packet.index) {
                case 0:
                    if (isWatchface && wfScreenOff)
                        // tear down this client
                        WearClientType.disconnectClient(nodeID);
                    break;
                case 1:
                case 2:
                    startWidgetLink();
                    break;
            }
        }

        // Also reached by a first ping after connecting and by a handshake received while unbound.
        if (packet.action.endsWith("action_update")) {
            if (DOLOG.value) Log.v(TAG, "wfWidgetID set to " + wfWidgetID);

            saveDeviceSpecs(packet);

            try {
                // A positive ID already in the list updates just that widget; anything else
                // refreshes them all, and a null widgetConnection lands in the catch.
                if (packet.id > 0 && widgetIDsContains(packet.id))
                    widgetConnection.update(packet.id, true);
                else
                    widgetConnection.refresh();
            } catch (NullPointerException e) {
                // the widget service connection is gone; bind again
                if (DOLOG.value) Log.i(TAG, "onMessageReceived: reconnecting to widget service");
                startWidgetLink();
            }
        } else
        if (packet.action.endsWith("action_tap") || packet.action.endsWith("action_swipe")) {
            // Taps and swipes need item data and a widget connection; otherwise they are only
            // logged.
            if (packet.items == null) {
                Log.w(TAG, "Missing tap/swipe parameters: " + packet);
            } else if (widgetConnection == null) {
                Log.w(TAG, "Tap/swipe called with no widgetConnection");
            } else {
                // ensure a list exists and then dispatch the command
                if (widgetIDs.length == 0)
                    reloadWidgetList();

                // The packet index is a position in widgetIDs, not a widget ID.
                int index = packet.index;

                // An out-of-range index is ignored, unless the list is still empty after
                // reloading, in which case the main activity is opened.
                if (index >= widgetIDs.length) {
                    if (widgetIDs.length == 0) {
                        Intent restart = new Intent(appContext, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(restart);
                    }
                } else {
                    int x = (int) packet.items.get("extra_x");
                    int y = (int) packet.items.get("extra_y");

                    if (packet.action.equals("action_swipe")) {
                        // A swipe passes only the direction of y: -1, 0 or 1.
                        widgetConnection.swipeV(index, (int) Math.signum(y));
                    } else {
                        // Undoes the cutout margin applied in update so that y lines up with the
                        // shortened image.
                        if (cutoutMargin && !ignoreCutouts)
                            y -= marginY;

                        WidgetCommon.ResizeSpec resizeSpec = resizeSpecs.get(widgetIDs[index]);

                        if (resizeSpec != null) {
                            // Maps watch pixels back to widget pixels: with scale 0.5 and left 10,
                            // a tap at x 100 becomes 190; a widget that has never had an image has
                            // no spec, so its taps are ignored.
                            x = Math.round(x / resizeSpec.scale) - resizeSpec.left;
                            y = Math.round(y / resizeSpec.scale) - resizeSpec.top;

                            widgetConnection.tap(index, x, y);
                        }
                    }
                }
            }
        }
    }

    /**
     * Linear scan of widgetIDs; an empty list always gives false.
     */
    private boolean widgetIDsContains(int id) {
        boolean result = false;

        for (int thisID: widgetIDs) {
            if (thisID == id) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Returns false after opening MainActivity with extra_action 2 and this client's key when the
     * watch app is too old or the phone app is; with no context it returns true.
     */
    private boolean checkVersions() {
        boolean result = true;

        if (appContext != null) {
            // The phone-side check runs only while the shared static is null, so it holds for
            // every client once a node has set it.
            if (needsNewerPhoneApp == null) {
                // If the package lookup fails, "9999" is compared instead.
                String myVersion = "9999";

                PackageManager pkgMgr = appContext.getPackageManager();
                try {
                    PackageInfo pkgInfo = pkgMgr.getPackageInfo(appContext.getPackageName(), 0);
                    myVersion = pkgInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.wtf(TAG, "checkVersions failed with NameNotFoundException");
                    e.printStackTrace();
                }

                if (minPhoneVersion != null && Utility.versionCompare(myVersion.split("\\."), minPhoneVersion.split("\\."), 0) >= 0) {
                    needsNewerPhoneApp = null;
                } else {
                    needsNewerPhoneApp = nodeID;
                }
            }

            // Rechecked on every handshake; a null deviceVersion counts as too old.
            deviceVersionOK = deviceVersion != null && Utility.versionCompare(deviceVersion.split("\\."), MIN_CLIENT_APP_VERSION.split("\\."), 0) >= 0;

            if (!deviceVersionOK || needsNewerPhoneApp != null) {
                Intent dialog = new Intent(appContext, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("extra_action", 2)
                        .putExtra("extra_device", getClientKey());
                appContext.startActivity(dialog);
                result = false;
            }
        }

        return result;
    }

    /**
     * Missing extras keep the current values; the log line shows the specs from before this packet
     * is read.
     */
    private void saveDeviceSpecs(WidgetPacket packet) {
        if (DOLOG.value) Log.v(TAG, "saveDeviceSpecs: " + deviceDisplayWidth + " x " + deviceDisplayHeight);

        // Width and height are read from extra_x and extra_y, the same keys that tap packets use
        // for coordinates.
        deviceDisplayWidth  = (Integer) packet.getExtra("extra_x", deviceDisplayWidth);
        deviceDisplayHeight = (Integer) packet.getExtra("extra_y", deviceDisplayHeight);
        deviceDisplayShape  = (String) packet.getExtra("extra_shape", deviceDisplayShape);

        if (settings != null) {
            String deviceKey = getDeviceKey();
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(String.format("%s_screen_width", deviceKey), deviceDisplayWidth)
                  .putInt(String.format("%s_screen_height", deviceKey), deviceDisplayHeight)
                  .putString(String.format("%s_screen_shape", deviceKey), deviceDisplayShape)
                  // the Wear settings screens show the shape of the watch that connected last
                  .putString(String.format("%s_screen_shape", "wear"), deviceDisplayShape);
            editor.apply();
        }
    }

    /**
     * Loads saved screen specs and each rendering preference; a key that is present is parsed
     * through onSharedPreferenceChanged, and a missing one takes its resource default.
     */
    private void loadSettings() {
        if (DOLOG.value) Log.d(TAG, "loadSettings");

        // migrate old pref
        if (settings.contains("wear_wf_backup") && !settings.contains("wear_wf_bt_disconnect")) {
            // Moves the old boolean into the new string key, true (also the default) becoming
            // "message" and false "widget"; it runs only while the new key is absent.
            final String wfBTDisconnect = settings.getBoolean("wear_wf_backup", true) ? "message" : "widget";

            settings.edit()
                    .putString("wear_wf_bt_disconnect", wfBTDisconnect)
                    .remove("wear_wf_backup")
                    .apply();
        }

        // Depends on deviceID, so it must already be set.
        String deviceKey = getDeviceKey();
        deviceDisplayWidth  = settings.getInt(String.format("%s_screen_width", deviceKey), deviceDisplayWidth);
        deviceDisplayHeight = settings.getInt(String.format("%s_screen_height", deviceKey), deviceDisplayHeight);
        deviceDisplayShape  = settings.getString(String.format("%s_screen_shape", deviceKey), deviceDisplayShape);

        if (DOLOG.value) Log.v(TAG, "loaded device specs: " + deviceDisplayShape + " " + deviceDisplayWidth + " x " + deviceDisplayHeight);

        Resources r = appContext.getResources();

        // The default resource is in seconds, so it is multiplied by 1000 like the stored value.
        if (settings.contains("wear_wf_interval"))
            onSharedPreferenceChanged(settings, "wear_wf_interval");
        else
            wfInterval = Integer.parseInt(r.getString(R.string.pref_lpm_interval_default)) * 1000;

        if (settings.contains("wear_wf_screen_off"))
            onSharedPreferenceChanged(settings, "wear_wf_screen_off");
        else
            wfScreenOff = r.getBoolean(R.bool.pref_wear_wf_screen_off_default);

        if (settings.contains("wear_wf_peek_cards"))
            onSharedPreferenceChanged(settings, "wear_wf_peek_cards");
        else
            wfPeekCards = r.getString(R.string.pref_wear_wf_peek_cards_default);

        if (settings.contains("sizing_type"))
            onSharedPreferenceChanged(settings, "sizing_type");
        else
            sizingType = r.getString(R.string.pref_sizing_type_default);

        if (settings.contains("ignore_cutouts"))
            onSharedPreferenceChanged(settings, "ignore_cutouts");
        else
            ignoreCutouts = r.getBoolean(R.bool.pref_ignore_cutouts_default);

        if (settings.contains("cutout_margin"))
            onSharedPreferenceChanged(settings, "cutout_margin");
        else
            cutoutMargin = r.getBoolean(R.bool.pref_cutout_margin_default);

        if (settings.contains("background_color_value"))
            onSharedPreferenceChanged(settings, "background_color_value");
        else
            background = r.getInteger(R.integer.pref_background_color_value_default);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (DOLOG.value) Log.v(TAG, "onSharedPreferenceChanged: " + key);

        switch (key) {
            case "background_transparent":
            case "background_color_value":
                // Transparency overrides the stored colour, whichever of the two keys changed.
                if (settings.getBoolean("background_transparent", false)) {
                    background = Color.TRANSPARENT;
                    break;
                }
                background = settings.getInt("background_color_value", background);
                break;
            case "sizing_type":
                sizingType = settings.getString(key, sizingType);
                break;
            case "ignore_cutouts":
                ignoreCutouts = settings.getBoolean(key, ignoreCutouts);
                break;
            case "cutout_margin":
                cutoutMargin = settings.getBoolean(key, cutoutMargin);
                break;
            case "wear_wf_screen_off":
                wfScreenOff = settings.getBoolean(key, wfScreenOff);
                return;
            case "wear_wf_peek_cards":
                wfPeekCards = settings.getString(key, wfPeekCards);
                // A peek-card change affects only the watchface widget, so only that widget is
                // updated when one is set and the link is bound.
                if (wfWidgetID > 0 && isBound())
                    widgetConnection.update(wfWidgetID, false);
                return;
            case "wear_wf_interval":
                // Stored in seconds as a string: "30" gives 30000 ms; with the key missing, the
                // current value is kept.
                wfInterval = Integer.parseInt(settings.getString(key, String.valueOf(wfInterval / 1000))) * 1000;
                break;
            default:
                return;
        }

        // Skipped while unbound, including every call made from loadSettings during construction.
        if (isBound())
            widgetConnection.refresh();
    }
}
