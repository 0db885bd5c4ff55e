/*
 * Links one wearable node, identified by the node ID given to the constructor, to the widget
 * service. It connects a GoogleApiClient with the Wearable API and binds to WidgetService, whose
 * BoundConnection calls back into this receiver. Widget bitmaps passed to update are resized to
 * the device's reported display size and shape, PNG-encoded and sent as WidgetPacket messages on a
 * path built from the packet's action and index. Messages from the device are dispatched by
 * receivePacket into handshakes, power changes, refresh requests, taps and swipes. Display specs
 * and options are mirrored from shared preferences, and changes are pushed to the device as an
 * action_settings packet; onDestroy undoes the constructor's registration, binding and connection.
 */
package com.lorraren.google;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.lorraren.MultiWidgetActivity;
import com.lorraren.R;
import com.lorraren.WWApp;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Set;

import name.raltelio.common.BaseApp;
import name.raltelio.common.WidgetPacket;
import name.raltelio.common.widgets.AppWidgetInfo;
import name.raltelio.common.widgets.SizingPreference;
import name.raltelio.common.widgets.WidgetCommon;
import name.raltelio.common.widgets.WidgetService;

/**
 * Interface to a single Android Wear device node via the Wearable message API. This
 * class does the work of formatting data and sending it to the Android Wear
 * device via packets, and processing received packets from the device.
 */
public class WearInterface
        implements WidgetCommon.WidgetReceiver,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        SharedPreferences.OnSharedPreferenceChangeListener, CapabilityApi.CapabilityListener {

    private static final String TAG = "WearInterface";
    /**
     * Shared log switch; debug and verbose logs are gated on its value, while the error and
     * warning logs are written regardless.
     */
    private static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;

    /**
     * Wearable node ID this instance talks to: the destination of every sendMessage call and the
     * key passed to WearClient.disconnectInterface. When it is null, connectToGoogleApi reconnects
     * an already connected client.
     */
    private final String deviceNode;
    private final Context appContext;
    private final SharedPreferences settings;

    /**
     * Created lazily by connectToGoogleApi and reused across later connect and reconnect calls.
     */
    private GoogleApiClient googleApiClient;
    private WidgetService.BoundConnection widgetConnection;
    /**
     * Changed only by onBound callbacks from the BoundConnection, and reset to false when a new
     * connection object is created so that a bind is issued for it.
     */
    private boolean bound;

    /**
     * Capability name from resources, used to add and remove the capability listener.
     */
    private String showWidgetCapability;
    /**
     * Resize options copied into each ResizeSpec by update; loadSettings fills them from
     * preferences and loadSingleSetting keeps them current.
     */
    private String sizingType = SizingPreference.SIZING_TYPE_INSIDE;
    private boolean ignoreCutouts = false;
    private boolean cutoutMargin = false;
    private int background = Color.BLACK;

    /**
     * Cached widget IDs, replaced by reloadWidgetList; a widget's position in this array is the
     * index exchanged with the device in update, tap and swipe packets.
     */
    private Integer[] widgetIDs = new Integer[0];
    /**
     * Set by onDestroy so that later connect attempts and onConnected do nothing.
     */
    private boolean isFinishing = false;
    /**
     * Time in ms of the last update packet sent; 0 means none since the last connect or handshake,
     * which makes update log the connection and turns an early ping into an update request.
     */
    private long lastUpdate = 0;

    /**
     * Last known display specs: defaults until loaded from preferences or overwritten by the
     * extras of a handshake or update packet.
     */
    private String deviceDisplayShape = "rectangular";
    private int deviceDisplayWidth = 300;
    private int deviceDisplayHeight = 300;
    /**
     * Vertical offset computed in update for round screens with the cutout margin option;
     * receivePacket subtracts it from tap y before scaling.
     */
    private int marginY = 0;

    /**
     * One ResizeSpec per widget ID, created on that widget's first update and reused;
     * receivePacket reads its scale, left and top to map tap coordinates back to the widget.
     */
    private SparseArray<WidgetCommon.ResizeSpec> resizeSpecs = new SparseArray<>();

    // Watch face session values
    private boolean isWatchface = false;
    /**
     * -1 means no widget selected; set from the id of incoming watch face packets, or to the first
     * cached ID when reloadWidgetList no longer finds it.
     */
    private int wfWidgetID = -1;
    private String wfBTDisconnect = "message";
    private boolean wfSwipeRight = true;
    private boolean wfSwipeLeft = true;
    private boolean wfNudge = false;
    private boolean wfScreenOff = true;
    private boolean wfTap = true;
    private boolean wfDarken = false;
    /**
     * Milliseconds; preferences store seconds, so loads multiply by 1000. Also serves as the watch
     * face maximum interval and the minimum gap between empty updates.
     */
    private Integer wfInterval = 60000;
    private String wfPeekCards = "none";
    private String wfStatusPos = "left|top";
    private String wfHotwordPos = "right|top";

    /**
     * Settings load before the listener is registered and before connecting, so the fields hold
     * stored values from the start; the client is still null during loadSettings, so any
     * sendSettings it triggers does nothing. The capability name is set before connecting because
     * onConnected needs it.
     */
    WearInterface(Context context, String nodeID) {
        deviceNode = nodeID;
        appContext = context.getApplicationContext();
        settings = BaseApp.getSharedPrefs(appContext);
        loadSettings();

        settings.registerOnSharedPreferenceChangeListener(this);
        showWidgetCapability = context.getString(R.string.capability_show_widgets);

        connectToGoogleApi();
        startWidgetLink();
    }

    /**
     * Sets isFinishing first so that callbacks triggered by unbinding or disconnecting cannot
     * reconnect. The disconnect packet and listener removal happen only while connected, since
     * sendPacket needs a live client.
     */
    @SuppressWarnings("all")
    public void onDestroy() {
        if (DOLOG.value) Log.d(TAG, "onDestroy");
        isFinishing = true;
        settings.unregisterOnSharedPreferenceChangeListener(this);
        stopWidgetLink();
        if (isConnected()) {
            sendPacket(new WidgetPacket("action_disconnect"));
            Wearable.CapabilityApi.removeCapabilityListener(googleApiClient, this, showWidgetCapability);
            googleApiClient.disconnect();
        }
    }

    /**
     * Builds the client once, then connects it if not connected; if it is already connected but no
     * node ID was given, forces a reconnect so discovery runs again. Does nothing after onDestroy.
     */
    private void connectToGoogleApi() {
        if (DOLOG.value) Log.d(TAG, "connectToGoogleApi (to Google API client)");
        if (!isFinishing) {
            if (googleApiClient == null) {
                googleApiClient = new GoogleApiClient.Builder(appContext)
                        .addApi(Wearable.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
            if (!googleApiClient.isConnected()) {
                googleApiClient.connect();
            } else if (deviceNode==null) {
                // device didn't autopair, discover now
                // if it does pair via reconnect, onCapabilityChanged should fire
                googleApiClient.reconnect();
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        if (DOLOG.value) Log.d(TAG, "onConnected (to Google API client)");
        if (!isFinishing) {
            // Reset so the next update counts as the first of this connection and gets logged.
            lastUpdate = 0;
            //noinspection AccessStaticViaInstance
            Wearable.CapabilityApi.addCapabilityListener(googleApiClient, this, showWidgetCapability);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (DOLOG.value) Log.d(TAG, "onConnectionSuspended (to Google API client)");
        // Unbinds the widget service and asks WearClient to drop this node's interface; the drop
        // is skipped for a null or empty node ID.
        stopWidgetLink();
        if (!TextUtils.isEmpty(deviceNode))
            WearClient.disconnectInterface(deviceNode);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Log.e(TAG, "onConnectionFailed (to Google API client)");
        stopWidgetLink();
    }

    @SuppressWarnings("AccessStaticViaInstance")
    @Override
    public void onCapabilityChanged(CapabilityInfo info) {
        // Keeps this interface only while its node stays in the reported set; e.g. two nodes,
        // neither matching deviceNode, lead to disconnectInterface, and an empty set does the
        // same.
        Set<Node> nodes = info.getNodes();
        if (DOLOG.value) Log.d(TAG, "onCapabilityChanged: "+nodes.size());
        for (Node n : nodes) {
            if (n.getId().equals(deviceNode)) return;
        }
        // if we get here we didn't see our deviceNode in the reported node list
        WearClient.disconnectInterface(deviceNode);
    }

    /**
     * Binds to the widget service.
     */
    private void startWidgetLink() {
        // Creates a BoundConnection that reports back through onBound, then binds with
        // BIND_AUTO_CREATE only while not bound, so calling it again once bound does nothing.
        if (DOLOG.value) Log.d(TAG, "startWidgetLink, widgetConnection == "+ widgetConnection);
        if ( widgetConnection == null) {
            widgetConnection = new WidgetService.BoundConnection(this);
            bound = false;
        }
        if (!bound) {
            appContext.bindService(new Intent(appContext, WidgetService.class),
                    widgetConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Removes the widget service connection.
     */
    private void stopWidgetLink() {
        if (DOLOG.value) Log.d(TAG, "stopWidgetLink, widgetConnection == "+ widgetConnection);
        if ( widgetConnection != null) {
            try {
                // Calls onServiceDisconnected by hand because unbindService does not deliver that
                // callback, letting the connection clear its state before it is dropped.
                // Exceptions, such as unbinding a service that was never bound, are logged and
                // ignored, and the field is cleared either way.
                widgetConnection.onServiceDisconnected(new ComponentName(appContext,
                        WidgetService.class));
                appContext.unbindService(widgetConnection);
            } catch (Exception e) {
                Log.w(TAG, "Exception unbinding from service: "+e.getMessage());
            }
            widgetConnection = null;
        }
    }

    private boolean isBound() {
        // bound is changed only through onBound, so it is checked together with the connection
        // field.
        return widgetConnection != null && bound;
    }

    /**
     * Callback from BoundConnection when bound status changes.
     */
    @Override
    public void onBound(boolean b) {
        if (DOLOG.value) Log.d(TAG, "onBound "+b);
        bound = b;
    }

    @Override
    public String getKey() {
        // Key unique per node, e.g. node "abc" gives "wear abc".
        return "wear "+ deviceNode;
    }

    @Override
    public String toString() {
        String s = "Android Wear";
        try {
            // Falls back to the literal when the resource lookup throws.
            s = appContext.getString(R.string.wear_short_name);
        } catch (Exception e) { /* ignore */ }
        return s;
    }

    @Override
    public boolean isConnected() {
        return googleApiClient != null && googleApiClient.isConnected();
    }

    @Override
    public long getMinInterval() {
        // 500 ms while in watch face mode or connected, otherwise 60000 ms.
        return isWatchface || isConnected() ? 500L : 60000L;
    }

    @Override
    public long getMaxInterval() {
        // Watch face mode uses the configured interval (a 60-second setting gives 60000), a
        // connected session 950 ms, otherwise one hour.
        return isWatchface ? wfInterval : isConnected() ? 950L : 3600000L;
    }

    /**
     * Caches current Android Wear widget list for later updates.
     */
    @Override
    public Integer[] reloadWidgetList() {
        // Pushes settings first, then re-reads the list and always sends an action_count packet
        // with the count as index and the ID list. Names are added only when the list is empty or
        // differs from the previous one, compared by their Arrays.toString forms; e.g. [3, 7]
        // followed by [3, 7] skips the AppWidgetInfo lookups.
        if (DOLOG.value) Log.d(TAG, "reloadWidgetList...");
        sendSettings();
        String oldList = "";
        try {
            oldList = Arrays.toString(widgetIDs);
            widgetIDs = WidgetCommon.getWidgetList(settings, "wear");

        } catch (NullPointerException e) {
            widgetIDs = new Integer[0];
        }
        if (DOLOG.value) Log.d(TAG, "reloadWidgetList: " + Arrays.toString(widgetIDs));
        WidgetPacket packet = new WidgetPacket();
        packet.index = widgetIDs.length;
        packet.action = "action_count";
        packet.items.put("extra_id_list", widgetIDs);
        if (widgetIDs.length == 0) {
            // With no widgets, update(null, 0) sends an empty image once wfInterval has passed
            // since the last update, and the watch face selection is cleared.
            update(null, 0);
            wfWidgetID = -1;
            packet.items.put("extra_name_list", new String[]{});
        } else if (!oldList.equals(Arrays.toString(widgetIDs))) {
            // only resend list if it changed
            String[] widgetNames = new String[widgetIDs.length];
            boolean wfFound = false;
            for (int i=0; i<widgetIDs.length; i++) {
                // Records whether the selected watch face widget is still in the list.
                wfFound = wfFound || wfWidgetID == widgetIDs[i];
                try {
                    AppWidgetInfo info = new AppWidgetInfo(appContext, widgetIDs[i]);
                    widgetNames[i] = info.label;
                } catch (IllegalArgumentException e) {
                    // Widgets whose info cannot be read get a positional label, e.g. "Widget 2"
                    // for the third entry.
                    widgetNames[i] = "Widget "+i;
                }
            }
            packet.items.put("extra_name_list", widgetNames);
            // In watch face mode, falls back to the first widget when none is selected or the
            // selected one was removed.
            if (isWatchface && !wfFound) wfWidgetID = widgetIDs[0];

        }
        sendPacket(packet);
        return widgetIDs;
    }

    /**
     * Checks if this interface needs to be updated
     *
     * @param widgetID the ID of the widget that changed
     * @return true if this interface should be updated, false otherwise
     */
    @Override
    public boolean shouldUpdate(int widgetID) {
        // Watch face mode follows only the selected widget; otherwise any cached widget qualifies,
        // and an empty list never does.
        return ( isWatchface ?
                ( widgetID == wfWidgetID ) :
                ( widgetIDs.length != 0 && widgetIDsContains(widgetID) ) );
    }

    /**
     * Prepares and sends a widget image to the Wear device.
     *
     * @param original  Widget image
     * @param widgetID  ID corresponding to the widget where this image originated
     * @return false if not connected, true otherwise
     */
    @Override
    public boolean update(Bitmap original, int widgetID) {
        if (DOLOG.value) Log.d(TAG, "update, connected = "+isConnected()+", widgetID = "+widgetID+", bitmap = "+original);
        if (isConnected()) {
            WidgetPacket packet = new WidgetPacket("action_update");
            packet.id = widgetID;
            // The index is left unchanged when the ID is not in the cached list.
            for (int i=0; i<widgetIDs.length; i++) {
                if (widgetIDs[i] == widgetID) {
                    packet.index = i;
                    break;
                }
            }
            long now = System.currentTimeMillis();
            // A null bitmap means no widget: an empty image is sent at most once per wfInterval,
            // and the early return still reports success.
            if (original == null) {
                if (now - lastUpdate < wfInterval) {
                    // don't send, not enough time passed and no active widget
                    return true;
                } else {
                    // send empty packet
                    packet.imageByteArray = new byte[0];
                }
            } else {
                WidgetCommon.ResizeSpec resizeSpec = resizeSpecs.get(widgetID);
                if (resizeSpec == null) {
                    resizeSpec = new WidgetCommon.ResizeSpec().setConfig(Bitmap.Config.ARGB_8888);
                    resizeSpecs.put(widgetID, resizeSpec);
                }
                // With variable peek cards the watch face image is aligned to the top; every other
                // case is centered.
                if (isWatchface) {
                    if (wfPeekCards.equals("variable"))
                        resizeSpec.vertAlign = "top";
                    else
                        resizeSpec.vertAlign = "center";
                } else {
                    resizeSpec.vertAlign = "center";
                }

                if (DOLOG.value) Log.v(TAG, "Shape for update: "+deviceDisplayShape);
                resizeSpec.shape = deviceDisplayShape;
                resizeSpec.sizingType = sizingType;
                resizeSpec.background = background;
                // Widget ID 0 uses the full reported display with no cutout handling.
                if (widgetID == 0) {
                    resizeSpec.width = deviceDisplayWidth;
                    resizeSpec.height = deviceDisplayHeight;
                } else {
                    int width = deviceDisplayWidth;
                    int height = deviceDisplayHeight;
                    // For round screens, ignoring cutouts makes the target square at the larger
                    // side, e.g. 320x290 becomes 320x320; the cutout margin instead takes width
                    // minus height off the height, e.g. 320x290 gives marginY 30 and height 260.
                    if (resizeSpec.shape.equals("round")) {
                        if (ignoreCutouts) {
                            marginY = 0;
                            height = Math.max(height, width);
                        } else if (cutoutMargin) {
                            marginY = width - height;
                            height -= marginY;
                        }
                    }
                    resizeSpec.width = width;
                    resizeSpec.height = height;
                }
                // When prepareBitmap returns null no image bytes are attached, but the packet is
                // still sent. The bitmap is recycled once its PNG bytes are copied out; the
                // quality argument has no effect for lossless PNG.
                Bitmap resized = WidgetCommon.prepareBitmap(original, resizeSpec);
                if (resized != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    resized.compress(Bitmap.CompressFormat.PNG, 90, stream);
                    packet.imageByteArray = stream.toByteArray();
                    resized.recycle();
                }
            }
            // The first update after a connect or handshake is logged through the widget
            // connection, together with the watch face flag.
            if (lastUpdate == 0) {
                widgetConnection.logConnection(isWatchface);
            }
            lastUpdate = now;
            sendPacket(packet);
            return true;
        } else {
            // we should be connected...
            connectToGoogleApi();
        }
        return false;
    }

    /**
     * Send a packet to an Android Wear device
     *
     * @param packet WidgetPacket to send
     * @return always true
     */
    private boolean sendPacket(WidgetPacket packet) {
        if (DOLOG.value) Log.d(TAG, "sendPacket "+packet);
        if (isConnected() ) {
            // Path is "/" + action + "/" + index, e.g. action_count with 3 widgets gives
            // "/action_count/3". A fresh timestamp extra is added on each send; while disconnected
            // the packet is not sent, yet true is still returned.
            String path = "/" + packet.action + "/" + packet.index;
            packet.items.put("extra_timestamp", System.currentTimeMillis());
            Wearable.MessageApi.sendMessage(googleApiClient, deviceNode, path, packet.packageUp());
        }
        return true;
    }

    /**
     * Handle incoming messages from the Android Wear device and pass them to the appropriate
     * service
     *
     * @param packet Packet containing action info and data
     */
    void receivePacket(WidgetPacket packet) {
        // The watch face flag is re-read from every packet. Handshake and power actions are
        // handled first, then update, tap and swipe; a ping or handshake rewritten to
        // action_update falls into the update branch in the same call.
        if (DOLOG.value) Log.d(TAG, "receivePacket: "+packet);
        if (lastUpdate == 0 && packet.action.endsWith("action_ping") ) {
            // keepalive ping before the first update
            packet.action = "action_update";
        }
        try {
            // A missing extra makes the unboxing throw, so the catch turns watch face mode off.
            isWatchface = (boolean) packet.items.get("extra_watchface");
            if (isWatchface)
                wfWidgetID = packet.id;
            if (DOLOG.value) Log.i(TAG, "isWatchface set to " + isWatchface + ", wfWidgetID = " + wfWidgetID);
        } catch (Exception e) {
            isWatchface = false;
        }
        if (isBound()) {
            // Each packet from the device confirms this interface to the bound connection.
            widgetConnection.confirmDevice(this);
        }
        if (packet.action.endsWith("action_handshake")) {
            // When bound, the specs are saved and all widgets refreshed. When not bound, the
            // action becomes action_update and takes the update branch below, where a null
            // widgetConnection throws and the catch restarts the widget link.
            lastUpdate = 0;
            if (isBound() && widgetConnection != null) {
                saveDeviceSpecs(packet);
                widgetConnection.refresh();
            } else {
                // sometimes the connection goes stale, try again then reconnect
                packet.action = "action_update";
            }

            // send settings during handshake
            sendSettings();
        } else if (packet.action.endsWith("action_power_change")) {
            // Index 1 or 2 rebinds the widget service; 0 drops this interface only in watch face
            // mode with the screen-off option on. Other values are ignored.
            switch (packet.index) {
                case 1:
                case 2:
                    startWidgetLink();
                    break;
                case 0:
                    if (isWatchface && wfScreenOff)
                        WearClient.disconnectInterface(deviceNode);
                    break;
            }
        }
        if (packet.action.endsWith("action_update")) {
            if (DOLOG.value) Log.v(TAG, "wfWidgetID set to " + wfWidgetID);
            saveDeviceSpecs(packet);
            try {
                // An update naming a cached widget with a positive ID redraws only that widget;
                // anything else refreshes them all.
                if (packet.id > 0 && widgetIDsContains(packet.id)) {
                    widgetConnection.update(packet.id, true);
                } else {
                    widgetConnection.refresh();
                }
            } catch (NullPointerException e) {
                if (DOLOG.value) Log.i(TAG, "onMessageReceived: reconnecting to widget service");
                startWidgetLink();
            }

        } else if (packet.action.endsWith("action_tap")
                || packet.action.endsWith("action_swipe")) {
            // Tap and swipe carry the widget's position in widgetIDs as index. An index past the
            // end does nothing unless the list is empty, in which case the widget chooser opens as
            // a new task, which an application context requires.
            int index = packet.index;
            if (packet.items == null) {
                Log.w(TAG, "Missing tap/swipe parameters: " + packet);
            } else if (widgetConnection==null) {
                Log.w(TAG, "Tap/swipe called with no widgetConnection");
            } else if (index >= widgetIDs.length) {
                if (widgetIDs.length == 0)
                    // no widgets -> open the widget chooser
                    appContext.startActivity(new Intent(appContext, MultiWidgetActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

            } else {
                int x = (int) packet.items.get("extra_x");
                int y = (int) packet.items.get("extra_y");

                if (packet.action.equals("action_swipe")) {
                    // Swipes pass only the sign of y, e.g. y = -40 gives -1.
                    widgetConnection.swipeV(index, (int) Math.signum(y));
                } else {
                    // Tap mapping removes the cutout offset applied in update, then undoes the
                    // resize: e.g. scale 2, left 10 and x 120 give round(120 / 2) - 10 = 50. Taps
                    // are dropped while the widget has no ResizeSpec.
                    if (cutoutMargin && !ignoreCutouts)
                        y -= marginY;
                    WidgetCommon.ResizeSpec resizeSpec = resizeSpecs.get(widgetIDs[index]);
                    if (resizeSpec != null) {
                        x = Math.round(x / resizeSpec.scale) - resizeSpec.left;
                        y = Math.round(y / resizeSpec.scale) - resizeSpec.top;
                        widgetConnection.tap(index, x, y);
                    }
                }

            }
        }
    }

    /**
     * Checks if the specified widget ID exists in the cached widgetIDs array.
     *
     * @param id the ID to look for
     * @return true if the ID is found, false otherwise.
     */
    private boolean widgetIDsContains(int id) {
        // Linear scan of the cached array; false for an empty list.
        boolean found = false;
        for (int thisID : widgetIDs) {
            if (thisID == id) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Reads the device display specs from the packet and saves them to the preferences,
     * so they can be restored later without another handshake.
     *
     * @param packet  The action packet with device display info in the extras
     */
    private void saveDeviceSpecs(WidgetPacket packet) {
        // Each current value is passed as getExtra's default, so a packet lacking some spec keeps
        // and re-stores the old one. The log shows the values before they are replaced.
        if (DOLOG.value) Log.v(TAG, "saveDeviceSpecs: " + deviceDisplayWidth + " x " + deviceDisplayHeight);
        deviceDisplayWidth = (int) packet.getExtra("extra_x", deviceDisplayWidth);
        deviceDisplayHeight = (int) packet.getExtra("extra_y", deviceDisplayHeight);
        deviceDisplayShape = (String) packet.getExtra("extra_shape", deviceDisplayShape);
        if (settings != null)
            settings.edit()
                    .putInt("wear_screen_width", deviceDisplayWidth)
                    .putInt("wear_screen_height", deviceDisplayHeight)
                    .putString("wear_screen_shape", deviceDisplayShape)
                    .apply();
    }

    /**
     * Loads current settings from shared preferences.
     */
    private void loadSettings() {
        if (DOLOG.value) Log.d(TAG, "loadSettings");
        // Stored options go through loadSingleSetting, so shouldSend reports whether any stored
        // value differs from the field's initial value; absent options take resource defaults
        // without counting as a change.
        boolean shouldSend = false;
        // Runs only while the new key is unset: legacy true maps to "message" and false to
        // "widget", written under the new key with the old key removed.
        if (settings.contains("wear_wf_backup") && !settings.contains("wear_wf_bt_disconnect")) {
            // migrate legacy setting
            if (settings.getBoolean("wear_wf_backup", true))
                wfBTDisconnect = "message";
            else
                wfBTDisconnect = "widget";
            settings
                    .edit()
                    .putString("wear_wf_bt_disconnect", wfBTDisconnect)
                    .remove("wear_wf_backup")
                    .apply();
        }
        // Restores specs saved by saveDeviceSpecs, so sizing works before the next handshake.
        deviceDisplayWidth = settings.getInt("wear_screen_width", deviceDisplayWidth);
        deviceDisplayHeight = settings.getInt("wear_screen_height", deviceDisplayHeight);
        deviceDisplayShape = settings.getString("wear_screen_shape", deviceDisplayShape);
        if (DOLOG.value) Log.v(TAG, "loaded device specs: " + deviceDisplayShape + " " + deviceDisplayWidth + " x " + deviceDisplayHeight);

        Resources res = appContext.getResources();
        if (settings.contains("wear_wf_nudge"))
            shouldSend |= loadSingleSetting("wear_wf_nudge");
        else
            wfNudge = res.getBoolean(R.bool.pref_wear_wf_nudge_default);

        if (settings.contains("wear_wf_swipe_right"))
            shouldSend |= loadSingleSetting("wear_wf_swipe_right");
        else
            wfSwipeRight = res.getBoolean(R.bool.pref_wear_wf_swipe_right_default);

        if (settings.contains("wear_wf_swipe_left"))
            shouldSend |= loadSingleSetting("wear_wf_swipe_left");
        else
            wfSwipeLeft = res.getBoolean(R.bool.pref_wear_wf_swipe_right_default);

        if (settings.contains("wear_wf_interval"))
            shouldSend |= loadSingleSetting("wear_wf_interval");
        else
            wfInterval = Integer.parseInt( res.getString(R.string.pref_lpm_interval_default))*1000;

        if (settings.contains("wear_wf_bt_disconnect"))
            shouldSend |= loadSingleSetting("wear_wf_bt_disconnect");
        else
            wfBTDisconnect = res.getString(R.string.pref_bt_disconnect_default);

        if (settings.contains("wear_wf_peek_cards"))
            shouldSend |= loadSingleSetting("wear_wf_peek_cards");
        else
            wfPeekCards = res.getString(R.string.pref_wear_wf_peek_cards_default);

        if (settings.contains("wear_wf_status_position"))
            shouldSend |= loadSingleSetting("wear_wf_status_position");
        else
            wfStatusPos = res.getString(R.string.pref_wear_wf_status_default);

        if (settings.contains("wear_wf_hotword_position"))
            shouldSend |= loadSingleSetting("wear_wf_hotword_position");
        else
            wfHotwordPos = res.getString(R.string.pref_wear_wf_hotword_default);

        if (settings.contains("wear_wf_darken"))
            shouldSend |= loadSingleSetting("wear_wf_darken");
        else
            wfDarken = res.getBoolean(R.bool.pref_wear_wf_darken_default);

        if (settings.contains("wear_wf_screen_off"))
            shouldSend |= loadSingleSetting("wear_wf_screen_off");
        else
            wfScreenOff = res.getBoolean(R.bool.pref_wear_wf_screen_off_default);

        if (settings.contains("wear_wf_tap"))
            shouldSend |= loadSingleSetting("wear_wf_tap");
        else
            wfTap = res.getBoolean(R.bool.pref_wear_wf_tap_default);

        if (settings.contains("sizing_type"))
            shouldSend |= loadSingleSetting("sizing_type");
        else
            sizingType = res.getString(R.string.pref_sizing_type_default);

        if (settings.contains("ignore_cutouts"))
            shouldSend |= loadSingleSetting("ignore_cutouts");
        else
            ignoreCutouts = res.getBoolean(R.bool.pref_ignore_cutouts_default);

        if (settings.contains("cutout_margin"))
            shouldSend |= loadSingleSetting("cutout_margin");
        else
            cutoutMargin = res.getBoolean(R.bool.pref_cutout_margin_default);

        if (settings.contains("background_color_value"))
            shouldSend |=loadSingleSetting("background_color_value");
        else
            background = res.getInteger(R.integer.pref_background_color_value_default);

        // At construction the client is not yet connected, so this send does nothing then.
        if (shouldSend)
            sendSettings();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (DOLOG.value) Log.v(TAG, "onSharedPreferenceChanged: "+key);
        // Every key is passed on, including ones not handled here; only a reported change triggers
        // sendSettings.
        if (loadSingleSetting(key))
            sendSettings();
    }

    /**
     * Loads a single setting from name
     *
     * @param key name of the preference
     * @return true if the setting changed and should be sent to the device, false otherwise
     */
    public boolean loadSingleSetting(String key) {
        // Each case reads the stored value with the field as default, so a missing key counts as
        // no change, and updates the field when it differs. Unlisted keys return false. Interval,
        // cutout, sizing and background changes also refresh the bound widgets so images are
        // redrawn; the sizing type and background cases return false even after a change.
        if (DOLOG.value) Log.v(TAG, "loadSingleSetting: "+key);
        switch (key) {
            case "wear_wf_nudge": {
                boolean needsUpdate = settings.getBoolean(key, wfNudge);
                if (wfNudge != needsUpdate) {
                    wfNudge = needsUpdate;
                    return true;
                }
                break;
            }
            case "wear_wf_swipe_right": {
                boolean needsUpdate = settings.getBoolean(key, wfSwipeRight);
                if (wfSwipeRight != needsUpdate) {
                    wfSwipeRight = needsUpdate;
                    return true;
                }
                break;
            }
            case "wear_wf_swipe_left": {
                boolean needsUpdate = settings.getBoolean(key, wfSwipeLeft);
                if (wfSwipeLeft != needsUpdate) {
                    wfSwipeLeft = needsUpdate;
                    return true;
                }
                break;
            }
            case "wear_wf_interval": {
                // Stored as a string of seconds, e.g. "30" gives 30000; a non-numeric string makes
                // parseInt throw NumberFormatException.
                int needsUpdate = Integer.parseInt(settings.getString(key, String.valueOf(wfInterval / 1000))) * 1000;
                if (wfInterval != needsUpdate) {
                    wfInterval = needsUpdate;
                    if (isBound())
                        widgetConnection.refresh();
                    return true;
                }
                break;
            }
            case "wear_wf_peek_cards": {
                String needsUpdate = settings.getString(key, wfPeekCards);
                if (!wfPeekCards.equals(needsUpdate)) {
                    wfPeekCards = needsUpdate;
                    // The selected widget is redrawn because the peek card mode sets its vertical
                    // alignment in update.
                    if (wfWidgetID > 0 && isBound())
                        widgetConnection.update(wfWidgetID, false);
                    return true;
                }
                break;
            }
            case "wear_wf_status_position": {
                String needsUpdate = settings.getString(key, wfStatusPos);
                if (!wfStatusPos.equals(needsUpdate)) {
                    wfStatusPos = needsUpdate;
                    return true;
                }
                break;
            }
            case "wear_wf_hotword_position": {
                String needsUpdate = settings.getString(key, wfHotwordPos);
                if (!wfHotwordPos.equals(needsUpdate)) {
                    wfHotwordPos = needsUpdate;
                    return true;
                }
                break;
            }
            case "wear_wf_bt_disconnect": {
                String needsUpdate = settings.getString(key, wfBTDisconnect);
                if (!wfBTDisconnect.equals(needsUpdate)) {
                    wfBTDisconnect = needsUpdate;
                    return true;
                }
                break;
            }
            case "wear_wf_screen_off": {
                boolean needsUpdate = settings.getBoolean(key, wfScreenOff);
                if (wfScreenOff != needsUpdate) {
                    wfScreenOff = needsUpdate;
                    return true;
                }
                break;
            }
            case "wear_wf_tap": {
                boolean needsUpdate = settings.getBoolean(key, wfTap);
                if (wfTap != needsUpdate) {
                    wfTap = needsUpdate;
                    return true;
                }
                break;
            }
            case "wear_wf_darken": {
                boolean needsUpdate = settings.getBoolean(key, wfDarken);
                if (wfDarken != needsUpdate) {
                    wfDarken = needsUpdate;
                    return true;
                }
                break;
            }
            case "ignore_cutouts": {
                boolean needsUpdate = settings.getBoolean(key, ignoreCutouts);
                if (ignoreCutouts != needsUpdate) {
                    ignoreCutouts = needsUpdate;
                    if (isBound())
                        widgetConnection.refresh();
                    return true;
                }
                break;
            }
            case "cutout_margin": {
                boolean needsUpdate = settings.getBoolean(key, cutoutMargin);
                if (cutoutMargin != needsUpdate) {
                    cutoutMargin = needsUpdate;
                    if (isBound())
                        widgetConnection.refresh();
                    return true;
                }
                break;
            }
            case "sizing_type": {
                String needsUpdate = settings.getString(key, sizingType);
                if (!sizingType.equals(needsUpdate)) {
                    sizingType = needsUpdate;
                    if (isBound())
                        widgetConnection.refresh();
                }
                break;
            }
            case "background_color_value": {
                int needsUpdate = settings.getInt(key, background);
                if (needsUpdate != background) {
                    background = needsUpdate;
                    if (isBound())
                        widgetConnection.refresh();
                }
                break;
            }
        }
        return false;
    }

    /**
     * Sends current app settings to Android Wear
     */
    private void sendSettings() {
        // Does nothing while disconnected; settings are sent again during a handshake and from
        // reloadWidgetList. Keys match the preference keys, with the interval in milliseconds.
        if (isConnected()) {
            if (DOLOG.value) Log.d(TAG, "sendSettings");
            WidgetPacket packet = new WidgetPacket("action_settings");
            packet.items.put("wear_wf_interval", wfInterval);
            packet.items.put("wear_wf_swipe_right", wfSwipeRight);
            packet.items.put("wear_wf_swipe_left", wfSwipeLeft);
            packet.items.put("wear_wf_nudge", wfNudge);
            packet.items.put("wear_wf_peek_cards", wfPeekCards);
            packet.items.put("wear_wf_status_position", wfStatusPos);
            packet.items.put("wear_wf_hotword_position", wfHotwordPos);
            packet.items.put("wear_wf_bt_disconnect", wfBTDisconnect);
            packet.items.put("wear_wf_screen_off", wfScreenOff);
            packet.items.put("wear_wf_tap", wfTap);
            packet.items.put("wear_wf_darken", wfDarken);
            packet.items.put("ignore_cutouts", ignoreCutouts);
            packet.items.put("cutout_margin", cutoutMargin);
            packet.items.put("background_color_value", background);
            sendPacket(packet);
        }
    }

}
