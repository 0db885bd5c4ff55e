/*
 * Links a phone's app-widget host to a watch peer over an accessory socket, so widgets can be
 * shown and used on the watch. JSON bytes from the watch go through onReceive, which records
 * watch-face mode and screen size, checks versions, answers handshakes and forwards update, tap
 * and swipe requests to a bound WidgetService connection. Bitmaps rendered on the phone come back
 * through update, where they are scaled per resizeSpec, PNG-encoded, cached, Base64-packed and
 * sent as JSON by sendData. Requests that arrive before the service is bound or before the screen
 * size is known wait in inboundUpdateQueue and are replayed after binding or a handshake.
 * Preferences are read once in setContext, and changes are pushed to the watch through a debounced
 * Handler; setContext must run before traffic, since most paths use context and settings
 * unguarded.
 */
package com.lorraren.samsung;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import com.samsung.android.sdk.accessory.SASocket;
import com.lorraren.MultiWidgetActivity;
import com.lorraren.R;
import com.lorraren.WWApp;
import com.lorraren.WearableWidgetRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import name.raltelio.common.BaseApp;
import name.raltelio.common.Utility;
import name.raltelio.common.widgets.AppWidgetInfo;
import name.raltelio.common.widgets.WidgetCommon;
import name.raltelio.common.widgets.WidgetService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the widget receiver fed by the widget service and as a listener for preference
 * changes that affect rendering or watch settings.
 */
public class GearConnection extends SASocket implements  WidgetCommon.WidgetReceiver,
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;
    /**
     * Minimum client versions the watch must report, one for the interactive app and one for clock
     * mode; checkVersions tests against them and shakeHands echoes them back.
     */
    private static final String MIN_CLIENT_APP_VERSION   = "2.0.0";
    private static final String MIN_CLIENT_CLOCK_VERSION = "1.0.0";
    private static final int WW_CHANNEL_ID = 4546;
    /**
     * Static, so the outcome of the latest checkVersions call on any instance is visible to every
     * instance.
     */
    static boolean deviceVersionOK = true;
    /**
     * Static and shared by all instances; replaced wholesale in reloadWidgetList, and the position
     * of an ID here is the index sent to the watch.
     */
    private static Integer[] widgetIDs = {};
    /**
     * Static cache of PNG-encoded images keyed by widget ID; update writes an entry and sendImage
     * reads it back.
     */
    private static SparseArray<ByteArrayOutputStream> widgetImages = new SparseArray<>();
    private SettingsHandler settingsHandler;
    private String TAG = "GearConnection";
    private String deviceVersion = "0";
    private String minPhoneVersion = "0";
    /**
     * True from bindService until onBound; isBound reports the link as usable only when this is
     * false and a connection object exists.
     */
    private boolean isBinding = false;
    private WidgetService.BoundConnection widgetConnection = null;
    /**
     * Widget IDs waiting for a bound service or a known screen size; duplicates are kept and each
     * is replayed.
     */
    private final ArrayList<Integer> inboundUpdateQueue = new ArrayList<>();
    private Context context = null;
    private SharedPreferences settings = null;
    private boolean isWatchface = false;
    /**
     * -1 means no watch-face widget chosen; set from the message ID when the watch reports
     * watch-face mode.
     */
    private int wfWidgetID = -1;
    /**
     * Milliseconds; the 60 s initial value is overwritten in initSettings from preferences or a
     * resource default.
     */
    private long clockInterval = 60_000L;
    /**
     * Zero until the first handshake; while zero an update message is handled like a handshake,
     * and shakeHands adds extra_remote only once it is nonzero.
     */
    private long lastHandshake = 0L;
    /**
     * Null until the screen size is known from preferences or from the watch; update queues work
     * while it is null.
     */
    private WidgetCommon.ResizeSpec resizeSpec = null;
    private String clockBTDisconnect = "message";
    private boolean clockScreenOff = false;
    private boolean clockDisableSwipe = false;


    /**
     * Low 16 bits of the nanosecond clock, so 0..65535; it tags logs and forms getKey, and two
     * instances can collide by chance.
     */
    private final int deviceConnectionId = (int) (System.nanoTime() & 0xFFFF);

    public GearConnection() {
        super(GearConnection.class.getName());
        // E.g. an ID of 1234 gives the tag "GearConnection_1234".
        TAG = TAG+"_"+deviceConnectionId;
        if (DOLOG.value) Log.d(TAG, "constructor");
    }

    /**
     * Settings are initialised only once, so a second call swaps the context without registering
     * the listener again; binding starts right away.
     */
    public void setContext(Context newContext) {
        if (DOLOG.value) Log.d(TAG, "setContext: " + newContext);
        context = newContext;
        if (settings == null) initSettings();
        startWidgetLink();
    }

    @Override
    public void onError(int channelId, String errorString, int error) {
        Log.e(TAG, "Connection is not alive ERROR: " + errorString + "  " + error);
    }

    @Override
    public void onServiceConnectionLost(int errorCode) {
        Log.d(TAG, "onServiceConectionLost for peer = " + deviceConnectionId
                + " error code =" + errorCode);
        // Unbinds the widget service first, then stops listening so later preference changes no
        // longer try to send to the lost peer.
        stopWidgetLink();
        if (settings != null) settings.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public String getKey() {
        // Used as the preferences key for this connection's widget list, so a new instance with a
        // different ID reads a different list.
        return "gear " + deviceConnectionId;
    }
    @Override
    public String toString() {
        String s = "Tizen Gear";
        // Falls back to the literal when context is still null or the lookup throws.
        try {
            s = context.getString(R.string.gear_short_name);
        } catch (Exception ex) {}
        return s;
    }

    @Override
    public boolean shouldUpdate(int widgetID) {
        // In watch-face mode only the chosen widget is updated, and the socket state is not
        // checked on this branch.
        if (isWatchface && wfWidgetID > 0) {
            return widgetID == wfWidgetID;
        }
        // Otherwise the widget must be in the shared list and the socket connected.
        for (int thisID : widgetIDs) {
            if (thisID == widgetID) return this.isConnected();
        }
        return false;
    }

    @Override
    public Integer[] reloadWidgetList() {
        // Snapshot of the old list as text, compared below to decide whether labels must be
        // rebuilt.
        String oldList = Arrays.toString(widgetIDs);
        widgetIDs = WidgetCommon.getWidgetList(settings, getKey());
        if (DOLOG.value) Log.d(TAG, "reloadWidgetList: " + Arrays.toString(widgetIDs));
        JSONObject data = new JSONObject();
        try {
            JSONArray jsonIDs = new JSONArray();
            for (int i = 0; i < widgetIDs.length; i++) {
                jsonIDs.put(i, widgetIDs[i]);
            }
            data.put("extra_id_list", jsonIDs);
            if (widgetIDs.length == 0) {
                // With no widgets, update sees an empty list and sends the no-widgets text to the
                // watch; the null bitmap makes it skip imaging.
                update(null, 0);
                wfWidgetID = -1;
                data.put("extra_name_list", new JSONArray());
            } else if (!oldList.equals(Arrays.toString(widgetIDs))) {
                JSONArray jsonNames = new JSONArray();
                boolean wfFound = false;
                for (int i = 0; i < widgetIDs.length; i++) {
                    //noinspection ConstantConditions
                    wfFound = wfFound || (wfWidgetID == widgetIDs[i]);
                    try {
                        // A failed label lookup skips index i; a later put at a higher index pads
                        // the gap with null, so names stay aligned with IDs.
                        AppWidgetInfo info = new AppWidgetInfo(context, widgetIDs[i]);
                        jsonNames.put(i, info.label);
                    } catch (Exception ex) {
                        // continue
                    }
                }
                data.put("extra_name_list", jsonNames);
                // If the chosen watch-face widget was removed, the first listed widget takes its
                // place.
                if (this.isWatchface && !wfFound) {
                    // switch to a widget we know of
                    wfWidgetID = widgetIDs[0];
                }
            }
            // ID 0 with the index slot carrying the widget count, e.g. three widgets sends index
            // 3.
            sendData(new GearJson(
                    0,
                    widgetIDs.length,
                    "action_count", data, 0L));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage() + " sending ACTION_COUNT");
        }
        return widgetIDs;
    }

    /**
     * Synchronized with sendData so image sends from different threads do not interleave.
     */
    @Override
    public synchronized boolean update(Bitmap original, int widgetID) {
        if (DOLOG.value) Log.d(TAG, "update: " + widgetID);
        // This does not return: the no-widgets text is sent and the search below then finds
        // nothing, so the result is false.
        if (widgetIDs.length == 0) {
            JSONObject data = new JSONObject();
            try {
                data.put("extra_text", context.getString(R.string.no_widgets_1)
                        + "\n\n"  + context.getString(R.string.no_widgets_2));
            }
            catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            GearJson msg = new GearJson(widgetID,0,
                    "action_message", data, 0L);
            sendData(msg);
        } // no else

        int index = 0;
        // Linear search; index equal to the length means the ID is not listed and nothing is sent.
        for (;(index < widgetIDs.length) && (widgetID != widgetIDs[index]); index++) {}
        boolean result = false;
        if ((original != null) && (index < widgetIDs.length)) {
            if (resizeSpec == null) {
                // Queued until a handshake supplies the screen size, after which
                // processQueuedUpdates asks for a fresh render.
                inboundUpdateQueue.add(widgetID);
                if (DOLOG.value) Log.i(TAG, "onUpdate aborting: resizeSpec not set");
            } else {
                // Scaled to the watch screen per resizeSpec; the PNG quality argument is ignored
                // because PNG is lossless.
                Bitmap smallerImage = WidgetCommon.prepareBitmap(original, resizeSpec);
                if (smallerImage != null) {
                    ByteArrayOutputStream encodedImage = new ByteArrayOutputStream();
                    smallerImage.compress(Bitmap.CompressFormat.PNG, 0, encodedImage); // PNG is lossless
                    // Replaces any earlier image for this widget, so the cache keeps one image per
                    // widget ID.
                    widgetImages.put(widgetID, encodedImage);
                }
                result = sendImage(index);
            }
        }
        return result;
    }

    /**
     * A positive ID asks the service to render that widget; zero or less refreshes all. When
     * unbound the ID is queued and binding begins.
     */
    private void requestUpdate(Integer id) {
        if (DOLOG.value) Log.d(TAG, "requestUpdate, id = " + id);
        if (this.isBound()) {
            if (id > 0) {
                widgetConnection.update(id, true);
            } else {
                widgetConnection.refresh();
            }
        } else {
            inboundUpdateQueue.add(id);
            startWidgetLink();
        }
    }

    /**
     * Synchronized so concurrent callers cannot create two connections or bind twice; without a
     * context nothing is bound until setContext.
     */
    private synchronized void startWidgetLink() {
        if (DOLOG.value) Log.d(TAG, "startWidgetLink, widgetConnection == " + widgetConnection);
        if (! this.isBound()) {
            if (widgetConnection == null) {
                widgetConnection = new WidgetService.BoundConnection(this);
                // A fresh connection has no bind in flight, so the flag is reset before binding.
                isBinding = false;
            }
            if ((!isBinding) && (context != null)) {
                isBinding = true;
                context.bindService(new Intent(context, WidgetService.class),
                        widgetConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * onServiceDisconnected is called by hand because unbindService does not deliver it; nulling
     * the field makes the next startWidgetLink build a new connection.
     */
    private void stopWidgetLink() {
        if (DOLOG.value) Log.d(TAG, "stopWidgetLink, widgetConnection == " + widgetConnection);
        if ((widgetConnection != null) && (context != null)) {
            try {
                widgetConnection.onServiceDisconnected(
                        new ComponentName(context, WidgetService.class));
                context.unbindService(widgetConnection);
            } catch (Exception ex) {
                Log.w(TAG, "Exception unbinding from service: " + ex.getMessage());
            }
            widgetConnection = null;
        }
    }

    private boolean isBound() {
        return ((widgetConnection != null) && (! isBinding));
    }

    @Override
    public void onBound(boolean bound) {
        if (DOLOG.value) Log.d(TAG, "onBound " + bound);
        isBinding = false;
        if (context != null) {
            WearableWidgetRunner.getInstance(context).startOrStopService(context);
        }
        if (bound) processQueuedUpdates();
    }

    /**
     * Each queued ID is sent once per occurrence, then the queue is emptied; callers must ensure
     * widgetConnection is set.
     */
    private void processQueuedUpdates() {
        if (! inboundUpdateQueue.isEmpty()) {
            for (Integer id: inboundUpdateQueue) widgetConnection.update(id, true);
            inboundUpdateQueue.clear();
        }
    }

    @Override
    public long getMinInterval() {
        // With the default 60000 clock interval, watch-face mode gives 600 and 60000; interactive
        // mode always gives 600 and 950.
        return isWatchface? Math.min(600, clockInterval): 600;
    }
    @Override
    public long getMaxInterval() {
        return isWatchface? clockInterval: 950;
    }

    /**
     * Invoked when the accessory data is received from a service channel.
     *  @param channelId The ID of the service channel.
     * @param rawData   The data received from the service channel.*/
    @Override
    public void onReceive(int channelId, byte[] rawData) {
        // Bytes are decoded with the platform default charset.
        GearJson message = parseJSON(new String(rawData));
        if (message == null) {
            Log.e(TAG, "onReceive: No JSON packet received from Gear");
        } else {
            try {
                // A missing extra_watchface key only logs here; processing continues.
                if (DOLOG.value) Log.d(TAG, "onReceive: " + message.mAction
                        + "/" + (message.mData.getBoolean( "extra_watchface")?
                        "clock": "interactive"));
            } catch (JSONException ex) {
                Log.w(TAG, "Invalid " + "device data received from Gear/2");
            }
            if ("action_disconnect".equals(message.mAction)) {
                // In interactive mode a disconnect unbinds the service; in watch-face mode it
                // stays bound unless the screen-off preference is set.
                if (!isWatchface || clockScreenOff) stopWidgetLink();
            } else {
                // Mode is updated first so checkVersions compares against the right minimum and
                // shouldUpdate picks the right widget.
                setWatchfaceFields(message);
                // An update before any handshake is treated like one, so a watch that never sends
                // a handshake to this instance still gets versions checked, size set and settings
                // pushed.
                if ("action_handshake".equals(message.mAction) ||
                    ((lastHandshake == 0L) &&
                        "action_update".equals(message.mAction))) {
                    try {
                        deviceVersion = message.mData.getString("extra_local");
                        minPhoneVersion = message.mData.getString("extra_remote");
                        // On a version failure the link is not started, no settings are sent and
                        // lastHandshake stays zero, so the next update tries again.
                        if (!checkVersions()) return;
                    } catch (JSONException ex) {
                        // Missing version keys keep the previous values and setup goes on.
                        Log.w(TAG, "Invalid version data received from Gear");
                    }
                    setDimensions(message.mData);
                    startWidgetLink();
                    // Only an explicit handshake gets a reply.
                    if ("action_handshake".equals(message.mAction)) shakeHands();
                    lastHandshake = System.currentTimeMillis();
                    sendSettings();
                    if (isBound()) {
                        // The queue is replayed only once the size is known; otherwise update
                        // would queue the same IDs again.
                        if (resizeSpec != null) processQueuedUpdates();
                        // A handshake refreshes every widget; an update message is served by
                        // requestUpdate below for its own widget.
                        if (!"action_update".equals(message.mAction))
                                widgetConnection.refresh();
                        widgetConnection.logConnection(isWatchface);
                    }
                }
                if ("action_update".equals(message.mAction)) {
                    int widgetID = (message.mId);
                    requestUpdate(widgetID);
                } else if ("action_tap".equals(message.mAction)
                        || "action_swipe".equals(message.mAction)) {
                    // Taps and swipes address a widget by its list position, not its ID.
                    int index = message.mIndex;
                    JSONObject coords = message.mData;
                    int x;
                    int y;
                    try {
                        x = coords.getInt("extra_x");
                        y = coords.getInt("extra_y");
                    } catch (JSONException ex) {
                        Log.w(TAG, "Invalid " + message.mAction + " received from Gear");
                        ex.printStackTrace();
                        return;
                    }
                    if ("action_tap".equals(message.mAction)) {
                        if (resizeSpec != null && widgetConnection != null) {
                            // scale the coords back
                            x = Math.round(x / resizeSpec.scale) - resizeSpec.left;
                            y = Math.round(y / resizeSpec.scale) - resizeSpec.top;
                            widgetConnection.tap(index, x, y);
                        }
                    } else if (widgetConnection != null) {
                        // swipe
                        widgetConnection.swipeV(index, (int) Math.signum(x));// just up and down
                    }
                } else if (!"action_handshake".equals(message.mAction)) {
                    Log.w(TAG, "onReceive: Unknown JSON action received");
                }
            }
        }
    }

    /**
     * Without both dimensions the current spec is kept unchanged.
     */
    private void setDimensions(JSONObject data) {
        int newWidth;
        int newHeight;
        try {
            newWidth = data.getInt("extra_x");
            newHeight = data.getInt("extra_y");
        }
        catch (JSONException ex) {
            Log.w(TAG, "Message from Gear missing height/width");
            return;
        }
        String newShape;
        try {
            newShape = data.getString("extra_shape");
        } catch (JSONException ex) {
            // no shape reported, so assume round if 360x360
            newShape = (newWidth == 360) && (newHeight == 360)? "round": "rectangular";
        }
        WidgetCommon.ResizeSpec oldSpec = resizeSpec;
        // A new spec replaces the old, so sizing type and background must be read again below.
        resizeSpec = new WidgetCommon.ResizeSpec().setConfig(Bitmap.Config.ARGB_8888);
        resizeSpec.width = newWidth;
        resizeSpec.height = newHeight;
        resizeSpec.shape = newShape;
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            // Only changed values are written; storing them lets initSettings restore the size
            // before the next handshake.
            if (oldSpec == null || newWidth != oldSpec.width || newHeight != oldSpec.height) {
                editor.putInt("gear_screen_width", resizeSpec.width);
                editor.putInt("gear_screen_height", resizeSpec.height);
            }
            if (oldSpec != null && newShape.equals(oldSpec.shape)) {
                //do nothing
            } else {
                editor.putString("gear_screen_shape", resizeSpec.shape);
            }
            editor.apply();
            // Both values come from preferences because the fresh spec carries neither; without
            // settings they stay at the spec's defaults.
            resizeSpec.sizingType = settings.getString("sizing_type",
                    context.getString(R.string.pref_sizing_type_default));
            if (settings.getBoolean("background_transparent", false)) {
                resizeSpec.background = Color.TRANSPARENT;
            } else {
                resizeSpec.background = settings.getInt("background_color_value",
                        context.getResources().getInteger(R.integer.pref_background_color_value_default));
            }
        }
    }

    /**
     * Mode changes only when the key is present; switching to interactive keeps the previous
     * wfWidgetID.
     */
    private void setWatchfaceFields(GearJson message) {
        try {
            if (message.mData.has("extra_watchface")) {
                if (message.mData.getBoolean("extra_watchface")) {
                    isWatchface = true;
                    wfWidgetID = message.mId;
                } else {
                    this.isWatchface = false;
                }
            }
        } catch (JSONException ex) {
            Log.w(TAG, "Invalid " + "watch face data received from Gear");
        }
    }

    /**
     * Parses the raw String received from the Gear into a GearJson message; returns null if it
     * cannot be parsed
     */
    private GearJson parseJSON(String rawJSON) {
        // Returns null on malformed JSON or on any exception from fromJSON, and onReceive logs and
        // drops such packets.
        if (DOLOG.value) Log.v(TAG, "parseJSON: " + rawJSON);
        JSONObject jObj;
        try {
            jObj = new JSONObject(rawJSON);
        } catch (JSONException e2) {
            e2.printStackTrace();
            Log.e(TAG, "parseJSON() Cannot Convert to Json");
            return null;
        }

        GearJson uMessage = new GearJson();
        try {
            uMessage.fromJSON(jObj);
        } catch (Exception e) {
            Log.e(TAG, "parseJSON() Cannot Convert from Json");
            e.printStackTrace();
            uMessage = null;
        }
        return uMessage;
    }

    private boolean checkVersions() {
        // Returns true without checking when no context is set.
        boolean result = true;
        if (context != null) {
            String DEFAULT_VERSION = "9999";
            // Stays "9999" if the package lookup fails.
            String myVersion = DEFAULT_VERSION;
            PackageManager pkgMgr = context.getPackageManager();
            try {
                PackageInfo pkgInfo = pkgMgr.getPackageInfo(context.getPackageName(), 0);
                myVersion = pkgInfo.versionName;
            } catch (PackageManager.NameNotFoundException x) {
                Log.wtf(TAG, "shakeHands failed with NameNotFoundException");
                x.printStackTrace();
            }
            if (deviceVersion == null) {
                // A missing device version fails the check.
                deviceVersionOK = false;
            } else if (isWatchface) {
                // Versions are compared numerically, part by part.
                deviceVersionOK = (Utility.versionCompare(deviceVersion.split("\\."), MIN_CLIENT_CLOCK_VERSION.split("\\."), 0) >= 0);
            } else {
                deviceVersionOK = (Utility.versionCompare(deviceVersion.split("\\."), MIN_CLIENT_APP_VERSION.split("\\."), 0) >= 0);
            }
            // The phone-side check uses String.compareTo, character by character, unlike the
            // part-wise check above; e.g. a required "2.1" against a phone "2.0.9" compares
            // positive and fails.
            if (!deviceVersionOK || (minPhoneVersion == null)
                    || (minPhoneVersion.compareTo(myVersion) > 0)) {
                // The new-task flag is needed because context need not be an activity; the extras
                // tell the activity which action and which device to show.
                Intent dialog = new Intent(context, MultiWidgetActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("extra_action", 2)
                        .putExtra("extra_device", getKey());
                context.startActivity(dialog);
                result = false;
            }
        }
        return result;
    }

    /**
     * extra_remote is sent only when an earlier handshake on this instance set lastHandshake,
     * since onReceive sets it after this call. Any failure aborts without sending.
     */
    private void shakeHands() {
        // send back versions
        JSONObject data = new JSONObject();
        PackageManager pkgMgr = context.getPackageManager();
        String myVersion;
        try {
            PackageInfo pkgInfo = pkgMgr.getPackageInfo(context.getPackageName(), 0);
            myVersion = pkgInfo.versionName;
            data.put("extra_local", myVersion);
            if (lastHandshake > 0L) {
                if (isWatchface) {
                    data.put("extra_remote", MIN_CLIENT_CLOCK_VERSION);
                } else {
                    data.put("extra_remote", MIN_CLIENT_APP_VERSION);
                }
            }
        } catch (Exception ex) {
            Log.wtf(TAG, "shakeHands failed: " + ex.getClass());
            ex.printStackTrace();
            return;
        }
        GearJson msg = new GearJson(0, 0,
                "action_handshake", data, 0L);
        sendData(msg);
    }


    /**
     * To send widget image to gear device
     */
    private boolean sendImage(int index) {
        if (DOLOG.value) Log.d(TAG, "sendImage");
        boolean result = false;
        int widgetID = widgetIDs[index];
        ByteArrayOutputStream scaledImageStream = widgetImages.get(widgetID);
        if (DOLOG.value) Log.v(TAG, "compressed PNG stream size  = "
                + scaledImageStream.size());
        byte[] scaledImageData = scaledImageStream.toByteArray();
        // NO_WRAP keeps the Base64 text on one line so the JSON string has no embedded newlines.
        String imgData = Base64.encodeToString(scaledImageData, Base64.NO_WRAP);
        try {
            // Closing a ByteArrayOutputStream has no effect; the bytes were already copied above.
            scaledImageStream.close();
        } catch (IOException e) {
            Log.e(TAG, "sendDownscaledImage() cannot close stream");
            e.printStackTrace();
            return result;
        }
        if (DOLOG.value) Log.v(TAG, " BASE 64 encoded size length = "
                + imgData.length());
        JSONObject data = new JSONObject();
        try {
            data.put("extra_image", imgData);
        } catch (JSONException e) {
            e.printStackTrace();
            return result;
        }
        GearJson msg = new GearJson(widgetID, index,
                "action_update", data, 0L);
        sendData(msg);
        return true;
    }

    /**
     * To send a message to the gear device over the widget channel
     */
    private synchronized boolean sendData(GearJson msg) {
        if (DOLOG.value) Log.d(TAG, "sendData, MESSAGE = " + msg.mAction
                    + " " + msg.mIndex);
        boolean result = false;
        String jsonStringToSend;
        try {
            jsonStringToSend = msg.toJSON().toString();
        } catch (JSONException je) {
            Log.e(TAG, "sendData() Cannot Convert json to string");
            je.printStackTrace();
            return result;
        }
        try {
            if (isConnected()) {
                // Encoded with the platform default charset.
                send(WW_CHANNEL_ID, jsonStringToSend.getBytes());
            }
            result = true;
        } catch (Exception e1) {
            Log.e(TAG, "Error occured while sending data", e1);
            close();
        }
        return result;
    }

    private void initSettings() {
        // The handler is built before the replays below because they can call sendSettings.
        settings = BaseApp.getSharedPrefs(context);
        settingsHandler = new SettingsHandler(this);
        // Size is restored only when all three keys exist, so the fallback values here are not
        // used.
        if (settings.contains("gear_screen_width") && settings.contains("gear_screen_height")
                && settings.contains("gear_screen_shape")) {
            if (resizeSpec == null) {
                resizeSpec = new WidgetCommon.ResizeSpec().setConfig(Bitmap.Config.ARGB_8888);
            }
            resizeSpec.width = settings.getInt("gear_screen_width", 318);
            resizeSpec.height = settings.getInt("gear_screen_height", 318);
            resizeSpec.shape = settings.getString("gear_screen_shape", "rectangular");
        }
        if (settings.contains("sizing_type")) {
            // Stored values are fed through onSharedPreferenceChanged so they are parsed the same
            // way as live changes.
            this.onSharedPreferenceChanged(settings, "sizing_type");
        } else if (resizeSpec != null) {
            resizeSpec.sizingType = context.getString(R.string.pref_sizing_type_default);
        }
        if (settings.contains("gear_clock_interval")) {
            onSharedPreferenceChanged(settings, "gear_clock_interval");
        } else {
            // The resource holds seconds, e.g. "60" gives 60000 ms.
            this.clockInterval = Integer.parseInt(context
                    .getString(R.string.pref_lpm_interval_default)) * 1000;
        }
        if (settings.contains("gear_clock_bt_disconnect")) {
            onSharedPreferenceChanged(settings, "gear_clock_bt_disconnect");
        } else {
            this.clockBTDisconnect = context.getString(R.string.pref_bt_disconnect_default);
        }
        if (settings.contains("gear_clock_disable_swipe")) {
            onSharedPreferenceChanged(settings, "gear_clock_disable_swipe");
        } else {
            this.clockDisableSwipe = context.getResources()
                    .getBoolean(R.bool.pref_gear_clock_disable_swipe_default);
        }
        if (settings.contains("screen_off")) {
            onSharedPreferenceChanged(settings, "screen_off");
        } else {
            this.clockScreenOff = context.getResources()
                    .getBoolean(R.bool.pref_gear_clock_screen_off_default);
        }
        if (settings.contains("background_color_value")
                || settings.contains("background_transparent")) {
            // One replay covers both keys, since that case reads transparency and colour together.
            onSharedPreferenceChanged(settings, "background_color_value");
        } else if (resizeSpec != null) {
            resizeSpec.background = context.getResources()
                    .getInteger(R.integer.pref_background_color_value_default);
        }
        // Registered last so the replays above run as direct calls only.
        settings.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (DOLOG.value) Log.v(TAG, "onSharedPreferenceChanged: " + key);
        long newLong;
        boolean newBool;
        String newString;
        switch (key) {
            case "gear_clock_bt_disconnect":
                newString = sharedPreferences.getString(key, this.clockBTDisconnect);
                if (!this.clockBTDisconnect.equals(newString)) {
                    this.clockBTDisconnect = newString;
                    sendSettings();
                }
                break;
            case "screen_off":
                newBool = sharedPreferences.getBoolean(key, this.clockScreenOff);
                if (this.clockScreenOff != newBool) {
                    this.clockScreenOff = newBool;
                    sendSettings();
                }
                break;
            case "gear_clock_disable_swipe":
                newBool = sharedPreferences.getBoolean(key, this.clockDisableSwipe);
                if (this.clockDisableSwipe != newBool) {
                    this.clockDisableSwipe = newBool;
                    sendSettings();
                }
                break;
            case "background_color_value":
            case "background_transparent":
            // Transparency wins over the stored colour; without a spec the change is ignored until
            // a size is known.
            case "background_color":
                if (resizeSpec != null) {
                    if (sharedPreferences.getBoolean("background_transparent", false)) {
                        resizeSpec.background = Color.TRANSPARENT;
                    } else {
                        resizeSpec.background = sharedPreferences
                                .getInt("background_color_value", resizeSpec.background);
                    }
                    sendSettings();
                    if (this.isBound()) widgetConnection.refresh();
                }
                break;
            case "gear_clock_interval":
                // Stored as seconds text and read from the settings field rather than the
                // argument; e.g. "30" gives 30000 ms.
                newLong = Integer.parseInt(settings.getString(key,
                        String.valueOf(this.clockInterval / 1000))) * 1000;
                if (this.clockInterval != newLong) {
                    this.clockInterval = newLong;
                    sendSettings();
                    if (this.isBound()) widgetConnection.refresh();
                }
                break;
            case "sizing_type":
                if (resizeSpec != null) {
                    newString = sharedPreferences.getString(key, resizeSpec.sizingType);
                    if (!resizeSpec.sizingType.equals(newString)) {
                        resizeSpec.sizingType = newString;
                        if (this.isBound()) widgetConnection.refresh();
                    }
                }
                break;
        }
    }

    private void sendSettings() {
        // Debounce: any pending push is cancelled and a new one is posted 500 ms out, so several
        // quick changes send one action_settings message.
        settingsHandler.removeMessages(0);
        settingsHandler.sendEmptyMessageDelayed(0, 500L);
    }

    /**
     * Static with a weak reference so a pending message does not keep a dropped connection alive;
     * the no-argument constructor binds it to the creating thread's looper.
     */
    private static class SettingsHandler extends Handler {
        private static final String TAG = "GearCon.SettingsHandler";
        private final WeakReference<GearConnection> connectionRef;

        public SettingsHandler(GearConnection connection) {
            super();
            connectionRef = new WeakReference<>(connection);
        }

        @Override
        public void handleMessage(Message msg) {
            GearConnection connection = connectionRef.get();
            if (connection == null) {
                if (DOLOG.value) Log.i(TAG, "Bailing out of handleMessage for " + getClass().getName());
            } else {
                JSONObject data = new JSONObject();
                try {
                    // Watches reporting a version below 3 only understand black or transparent.
                    // Any nonzero alpha counts as black.
                    if (Utility.versionCompare(connection.deviceVersion.split("\\."), new String[] {"3"}, 0) < 0) {
                        // Without a spec, black is sent.
                        if (connection.resizeSpec == null || Color.alpha(connection.resizeSpec.background) > 0) {
                            data.put("background", "black");
                        } else {
                            data.put("background", "transparent");
                        }
                    } else if (connection.resizeSpec != null) {
                        data.put("background_color_value",
                                connection.resizeSpec.background);
                    }
                    data.put("gear_clock_bt_disconnect", connection.clockBTDisconnect);
                    data.put("gear_clock_disable_swipe", connection.clockDisableSwipe);
                    data.put("screen_off", connection.clockScreenOff);
                    // Sent in milliseconds.
                    data.put("gear_clock_interval", connection.clockInterval);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                GearJson json = new GearJson(0, 0,
                        "action_settings", data, 0L);
                connection.sendData(json);
            }
        }
    }
};
