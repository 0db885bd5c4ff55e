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

import com.samsung.android.sdk.accessory.SAPeerAccessory;
import com.samsung.android.sdk.accessory.SASocket;
import com.lorraren.MainActivity;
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

/** Widget client that connects to a Gear watch running Tizen. */
public class GearClient extends SASocket
    implements WidgetCommon.WidgetClient, SharedPreferences.OnSharedPreferenceChangeListener {

  private static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;

  /** Minimum version of the widget app on the Gear */
  private static final String MIN_CLIENT_APP_VERSION = "2.0.0";
  /** Minimum version of the clock app on the Gear */
  private static final String MIN_CLIENT_CLOCK_VERSION = "1.0.0";

  /** The unique Id for our Channel. */
  private static final int WW_CHANNEL_ID = 4546;

  /** True if the app version on the Gear is compatible */
  static boolean deviceVersionOK = true;

  /** Formats of the keys used to store screen dimensions */
  static final String FORMAT_GEAR_SCREEN_WIDTH = "gear_screen_width_%s";
  static final String FORMAT_GEAR_SCREEN_HEIGHT = "gear_screen_height_%s";
  static final String FORMAT_GEAR_SCREEN_SHAPE = "gear_screen_shape_%s";

  /** The TAG is used as a token to identify the debug statements in the log file. */
  private String TAG = "GearClient";

  /** The device version as received from the Gear, populated from Handshake */
  private String deviceVersion = "0";
  /** The minimum version of the app to which the Gear is compatible */
  private String minPhoneVersion = "0";

  /** The model of the Gear device */
  private String internalName;

  /** The ID of the connected device. */
  String deviceID;

  /** The ID of the active connection, the peer. */
  private final int deviceConnectionId;

  /** Array of widget IDs running on the Gear device */
  private Integer[] widgetIDs = {};

  /** The most recent compressed image of each widget, by widget ID. */
  private SparseArray<ByteArrayOutputStream> widgetImages = new SparseArray<>();

  // Settings

  /** True if this device is an Ambient Clock instead of a widget set */
  private boolean isWatchface = false;

  /** If this is a watch face, the widget ID shown on it, or -1 if none. */
  private int wfWidgetID = -1;

  /** Clock update interval in milliseconds */
  private long clockInterval = 60_000;

  /** Time of last handshake, to detect first */
  private long lastHandshake = 0;

  /** Sizing parameters for the widget bitmaps sent to the Gear. */
  private WidgetCommon.ResizeSpec resizeSpec = null;

  /** Bluetooth disconnect action setting */
  private String clockBTDisconnect = "message";
  /** Screen-off setting of the clock */
  private boolean clockScreenOff = false;
  /** Dim the screen when entering Ambient Mode */
  private boolean clockDimAmbient = true;
  /** Disable swipe-to-change */
  private boolean clockDisableSwipe = false;

  /** Our application context. */
  private Context context;

  /** Shared preferences of the app. */
  private SharedPreferences settings = null;
  /** Push settings change to Gear after delay to combine multiple changes */
  private SettingsHandler settingsHandler = null;

  /**
   * A binding connection to the {@link WidgetService},whose API we can call into, once the
   * connection is established
   */
  private WidgetService.BoundConnection widgetConnection = null;

  /**
   * If true then we are in the process of binding to the service. This prevents the service from
   * being bound twice in a row.
   */
  private boolean isBinding = false;

  /** Widget IDs waiting to be updated once the service is bound and the sizing is known. */
  private final ArrayList<Integer> inboundUpdateQueue = new ArrayList<>();

  public GearClient() {
    super(GearClient.class.getName());
    // Only the low 16 bits are kept, giving 0 to 65535. This is not guaranteed unique, but it
    // separates the log tag and client key of successive connections to the same device.
    this.deviceConnectionId = (int) (System.nanoTime() & 0xFFFF);
    this.TAG = TAG + "_" + deviceConnectionId;
    if (DOLOG.value) Log.d(TAG, "constructor");
  }

  void onConnected(Context context) {
    if (DOLOG.value) Log.d(TAG, "onConnected: " + context);

    // Device ID from the last two parts of the address.
    SAPeerAccessory savedAccessory = getConnectedPeerAgent().getAccessory();
    String[] idArray = savedAccessory.getAddress().split(":");
    // The device ID is the last two address parts joined, so "12:34:56:78:9A:BC" gives "9ABC". The
    // address must have at least two colon-separated parts.
    deviceID = String.valueOf(idArray[idArray.length - 2] + idArray[idArray.length - 1]);
    internalName = savedAccessory.getProductId();

    this.context = context.getApplicationContext();
    // Must follow the deviceID and context assignments, because initSettings builds its
    // stored-sizing keys from deviceID and reads resources through context.
    if (settings == null) initSettings();
    startWidgetLink();
  }

  @Override // SASocket
  public void onError(int channelId, String errorString, int error) {
    Log.e(TAG, "Connection is not alive ERROR: " + errorString + "  " + error);
  }

  /**
   * A peer service has disconnected abnormally.
   *
   * @param result The error code.
   */
  @Override // SASocket
  public void onServiceConnectionLost(int result) {
    Log.d(
        TAG,
        "onServiceConnectionLost for peer = "
            + deviceConnectionId
            + " error code ="
            + result);
    // Cleared first, so the runner sees the Gear gone when the unbinding asks it about the service.
    GearClientType.getInstance(context).saConnected = false;
    stopWidgetLink();
    // Guarded because settings are loaded only in onConnected.
    if (settings != null) settings.unregisterOnSharedPreferenceChangeListener(this);
  }

  /** Returns the device key. */
  @Override
  public String getDeviceKey() {
    return WidgetCommon.makeDeviceKey("gear", deviceID);
  }

  /** Returns the unique key of this Client. */
  @Override
  public String getClientKey() {
    return getDeviceKey() + "_" + deviceConnectionId;
  }

  /** Returns a short name for this kind of client, compare with {@link #getDisplayName(Context)}. */
  @Override
  public String toString() {
    String shortName = "Tizen Gear"; // fallback if the resource can't be read
    try {
      shortName = context.getString(R.string.gear_short_name);
    } catch (Exception ignore) {
    }
    return shortName;
  }

  /**
   * In watch face mode only the watch face widget is updated; otherwise any widget on this device,
   * while connected.
   */
  @Override
  public boolean shouldUpdate(int widgetId) {
    // In watch face mode with a positive watch face ID, only that widget updates, whether or not
    // the socket is connected. A value of -1 or 0 falls through to the list check.
    if (isWatchface && wfWidgetID > 0) return widgetId == wfWidgetID;
    for (int id : widgetIDs) {
      if (id == widgetId) return isConnected();
    }
    return false;
  }

  /** Reloads the widget IDs of this device and sends them with their labels to the Gear. */
  @Override
  public Integer[] reloadWidgetList() {
    widgetIDs = WidgetCommon.getWidgetList(settings, getDeviceKey());
    if (DOLOG.value) Log.d(TAG, "reloadWidgetList: " + Arrays.toString(widgetIDs));

    JSONObject data = new JSONObject();
    try {
      JSONArray idList = new JSONArray();
      for (int i = 0; i < widgetIDs.length; i++) {
        idList.put(i, widgetIDs[i]);
      }
      data.put("extra_id_list", idList);

      if (widgetIDs.length == 0) {
        // widgetIDs is already empty here, which makes update() send the no-widgets message.
        update(null, 0);
        wfWidgetID = -1;
        data.put("extra_name_list", new JSONArray());
      } else {
        // Check contents of new list against current wfWidgetID.
        JSONArray nameList = new JSONArray();
        boolean wfWidgetFound = false;
        for (int i = 0; i < widgetIDs.length; i++) {
          // Once found, the flag stays true for the rest of the loop.
          if (wfWidgetFound || wfWidgetID == widgetIDs[i]) wfWidgetFound = true;
          // JSONArray.put(index, ...) pads any gap with nulls, so a label that fails to load
          // leaves that slot empty while later names stay aligned with their IDs.
          try {
            AppWidgetInfo info = new AppWidgetInfo(context, widgetIDs[i]);
            nameList.put(i, info.label);
          } catch (Exception ignore) {
          }
        }
        data.put("extra_name_list", nameList);
        // If current wfWidgetID not on the new list, reset to first in list
        if (isWatchface && !wfWidgetFound) wfWidgetID = widgetIDs[0];
      }
      // The index slot of this message carries the widget count. Positions in extra_id_list are
      // the indexes the Gear sends back with taps and swipes.
      sendData(new GearJson(0, widgetIDs.length, "action_count", data));
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage() + " sending ACTION_COUNT");
    }
    return widgetIDs;
  }

  /**
   * Resizes the widget bitmap for the Gear and sends it as PNG. With no widgets, sends a message
   * instead.
   */
  @Override
  public boolean update(Bitmap bitmap, int widgetId) {
    boolean result = false;
    if (DOLOG.value) Log.d(TAG, "update: " + widgetId);

    // Check for zero widgets
    if (widgetIDs.length == 0) {
      JSONObject data = new JSONObject();
      try {
        data.put(
            "extra_text",
            context.getString(R.string.no_widgets_1) + "\n\n" + context.getString(R.string.no_widgets_2));
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      }
      GearJson msg = new GearJson(widgetId, 0, "action_message", data);
      sendData(msg);
    }

    // index ends equal to widgetIDs.length when the ID is not listed.
    int index = 0;
    for (; index < widgetIDs.length; index++) {
      if (widgetId == widgetIDs[index]) break;
    }

    if (bitmap != null && index < widgetIDs.length) {
      if (resizeSpec == null) {
        // Held until a handshake supplies the screen size. The queue is drained in onBound or
        // after the next handshake, and duplicates are not filtered.
        inboundUpdateQueue.add(widgetId);
        if (DOLOG.value)
          Log.i(TAG, "onUpdate aborting: resizeSpec not set");
      } else {
        // Force RGBA Stride to 4 for Gear
        resizeSpec.stride = 4;
        Bitmap resized = WidgetCommon.prepareBitmap(bitmap, resizeSpec);
        if (resized != null) {
          ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
          // PNG is lossless, so the quality argument is ignored.
          resized.compress(Bitmap.CompressFormat.PNG, 0, imageStream);
          widgetImages.put(widgetId, imageStream);
        }
        // If prepareBitmap returned null, the image stored earlier for this widget is what gets
        // sent.
        result = sendImage(index);
      }
    }
    return result;
  }

  /**
   * Updates the given widget, or refreshes all of them if the ID isn't positive. If the service
   * isn't bound yet, the update is queued and binding is started.
   */
  private void requestUpdate(Integer widgetId) {
    if (DOLOG.value) Log.d(TAG, "requestUpdate, id = " + widgetId);
    if (isBound()) {
      // Positive IDs update one widget; zero or negative refreshes them all.
      if (widgetId > 0) widgetConnection.update(widgetId, true);
      else widgetConnection.refresh();
    } else {
      inboundUpdateQueue.add(widgetId);
      startWidgetLink();
    }
  }

  /** Binds to the {@link WidgetService} unless already bound or binding. */
  private synchronized void startWidgetLink() {
    if (DOLOG.value) Log.d(TAG, "startWidgetLink, widgetConnection == " + widgetConnection);
    if (!isBound()) {
      if (widgetConnection == null) {
        widgetConnection = new WidgetService.BoundConnection(this);
        isBinding = false;
      }
      // Before onConnected there is no context, so binding waits for a later call.
      if (!isBinding && context != null) {
        // The flag is raised before bindService so a second call arriving before onBound does not
        // bind a second time.
        isBinding = true;
        context.bindService(
            new Intent(context, WidgetService.class),
            widgetConnection,
            Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Unbinds from the {@link WidgetService}, or, if there is no connection, deletes this device's
   * widgets from the service.
   */
  private void stopWidgetLink() {
    if (DOLOG.value) Log.d(TAG, "stopWidgetLink, widgetConnection == " + widgetConnection);
    if (widgetConnection != null && context != null) {
      try {
        // unbindService does not deliver onServiceDisconnected, so the callback is invoked here
        // first to let the connection tear down its state.
        widgetConnection.onServiceDisconnected(new ComponentName(context, WidgetService.class));
        context.unbindService(widgetConnection);
      } catch (Exception e) {
        Log.w(TAG, "Exception unbinding from service: " + e.getMessage());
      }
      // Cleared so the next startWidgetLink builds a fresh connection.
      widgetConnection = null;
    } else {
      // Without a connection, this device's widgets are deleted from the service directly.
      for (int id : widgetIDs) WidgetService.delete(id);
    }
  }

  private boolean isBound() {
    return widgetConnection != null && !isBinding;
  }

  /**
   * After the callback happens, set isBinding to false and then process any outstanding updates in
   * the queue.
   */
  @Override
  public void onBound(boolean isBound) {
    if (DOLOG.value) Log.d(TAG, "onBound " + isBound);
    // Cleared before processing the queue because isBound() is false while isBinding is true.
    isBinding = false;
    if (context != null)
      WearableWidgetRunner.getInstance(context).startOrStopService(context);
    if (isBound) processQueuedUpdates();
  }

  /** Updates the widgets in the inboundUpdateQueue and clears it. */
  private void processQueuedUpdates() {
    if (!inboundUpdateQueue.isEmpty()) {
      for (Integer integer : inboundUpdateQueue) {
        widgetConnection.update(integer, true);
      }
      inboundUpdateQueue.clear();
    }
  }

  /** Minimum update interval; for a watch face, no more than the clock interval. */
  @Override
  public long getMinInterval() {
    // With the default 60_000 clock interval, watch face mode gives a minimum of 600 and a maximum
    // of 60_000; otherwise 600 and 950.
    return isWatchface ? Math.min(600, clockInterval) : 600;
  }

  /** Maximum update interval; for a watch face, the clock interval. */
  @Override
  public long getMaxInterval() {
    return isWatchface ? clockInterval : 950;
  }

  /*********************/
  /* INBOUND Data from Gear */
  /*********************/

  /**
   * Handles a JSON message from the Gear.
   *
   * @param inboundData unparsed JSON Object
   */
  @Override
  public void onReceive(int channelId, byte[] inboundData) {
    // new String(byte[]) uses the platform default charset, which is UTF-8 on Android.
    GearJson uMessage = (parseJSON(new String(inboundData)));
    if (uMessage == null) {
      Log.e(TAG, "onReceive: No JSON packet received from Gear");
      return;
    }

    if ("action_message".equals(uMessage.mAction)) {
      try {
        Log.d(TAG, "onReceive ACTION_MESSAGE: " + uMessage.mData.getString("extra_text"));
      } catch (JSONException e) {
        Log.d(TAG, "onReceive ACTION_MESSAGE error: " + e.getMessage());
      }
      return;
    }

    if (DOLOG.value) {
      try {
        Log.d(TAG, "onReceive: " + uMessage.mAction + "/" + (uMessage.mData.getBoolean("extra_watchface") ? "clock" : "interactive"));
      } catch (JSONException e) {
        Log.w(TAG, "onReceive: Invalid device data received from Gear");
      }
    }

    // Returns before setWatchfaceFields. In watch face mode with the screen-off setting cleared,
    // the link stays bound.
    if ("action_disconnect".equals(uMessage.mAction)) {
      // Stop connection if not watchface or if screen is off in Watchface mode
      if (!isWatchface || clockScreenOff) stopWidgetLink();
      return;
    }

    // Watch face fields are read before the version check, because checkVersions picks the minimum
    // Gear version according to isWatchface.
    setWatchfaceFields(uMessage);

    // An update arriving before any handshake in this connection is handled as a handshake too, so
    // sizing and versions are set up before the update is requested.
    if ("action_handshake".equals(uMessage.mAction)
            || (lastHandshake == 0 && "action_update".equals(uMessage.mAction))) {
      try {
        deviceVersion = uMessage.mData.getString("extra_local");
        minPhoneVersion = uMessage.mData.getString("extra_remote");
        // A blocked version returns before sizing, binding or settings are done. If the version
        // fields are missing, the previous values are kept and processing continues.
        if (!checkVersions()) return;
      } catch (JSONException e) {
        Log.w(TAG, "Invalid version data received from Gear");
      }
      // Sizing is set before queued updates run, since update() queues instead of drawing while
      // resizeSpec is null.
      setDimensions(uMessage.mData);
      startWidgetLink();
      // Only a real handshake is answered. shakeHands runs before lastHandshake is stamped, so the
      // first reply omits the minimum Gear version.
      if ("action_handshake".equals(uMessage.mAction)) shakeHands();
      lastHandshake = System.currentTimeMillis();
      sendSettings();

      if (isBound()) {
        if (resizeSpec != null) processQueuedUpdates();
        if (widgetConnection != null) {
          // For an update message the single widget is requested below, so a full refresh is
          // skipped.
          if (!"action_update".equals(uMessage.mAction)) widgetConnection.refresh();
          widgetConnection.logConnection(isWatchface);
        }
      }
    }
    if ("action_update".equals(uMessage.mAction)) {
      int widgetID = uMessage.mId;
      requestUpdate(widgetID);
      return;
    }
    if ("action_tap".equals(uMessage.mAction) || "action_swipe".equals(uMessage.mAction)) {
      int widgetIndex = uMessage.mIndex;
      int x, y;
      JSONObject data = uMessage.mData;
      try {
        x = data.getInt("extra_x");
        y = data.getInt("extra_y");
      } catch (JSONException e) {
        Log.w(TAG, "Invalid " + uMessage.mAction + " received from Gear");
        e.printStackTrace();
        return;
      }
      if (widgetConnection == null) return;
      if ("action_tap".equals(uMessage.mAction)) {
        // null check
        if (resizeSpec != null) {
          // Gear coordinates are scaled back to widget coordinates and then shifted by the
          // offsets. With scale 0.5 and left 10, x = 100 becomes 200 - 10 = 190.
          x = Math.round(x / resizeSpec.scale);
          x -= resizeSpec.left;
          y = Math.round(y / resizeSpec.scale);
          y -= resizeSpec.top;
          widgetConnection.tap(widgetIndex, x, y);
        }
      } else {
        // Only the sign of extra_x reaches the widget, so the direction is -1, 0 or 1.
        widgetConnection.swipeV(widgetIndex, (int) Math.signum(x));
      }
      return;
    }
    if (!"action_handshake".equals(uMessage.mAction))
      Log.w(TAG, "onReceive: Unknown JSON action received");
  }

  /** Returns the user-visible name of the connected device. */
  public String getDisplayName(Context context) {
    return getDeviceModel(context) + " (" + deviceID + ")";
  }

  /** Maps the product ID to a user-friendly model name. */
  private String getDeviceModel(Context context) {
    String modelName;
    switch (internalName) {
      case "SM-V700":
        modelName = context.getString(R.string.gear_name);
        break;
      case "SM-R750":
      case "SM-R750A":
        modelName = context.getString(R.string.gear_s_name);
        break;
      case "SM-R380":
      case "SM-R381":
      case "GEAR2":
        modelName = context.getString(R.string.gear_2_name);
        break;
      case "SM-R730":
      case "SM-R720":
      case "SM-R732":
        modelName = context.getString(R.string.gear_s2_name);
        break;
      case "SM-R760":
      case "SM-R765":
      case "SM-R770":
        modelName = context.getString(R.string.gear_s3_name);
        break;
      default:
        modelName = context.getString(R.string.gear_name);
        break;
    }
    return modelName;
  }

  /**
   * Reads the screen dimensions and shape sent by the Gear and stores them.
   */
  private void setDimensions(JSONObject data) {
    int x, y;
    String shape;
    try {
      x = data.getInt("extra_x");
      y = data.getInt("extra_y");
    } catch (JSONException e) {
      Log.w(TAG, "Message from Gear missing height/width");
      return;
    }
    try {
      shape = data.getString("extra_shape");
    } catch (JSONException e) {
      // Without a shape, a square screen at least 360 wide is taken as round, so 360x360 is round
      // and 320x320 is rectangular.
      if (x == y && x >= 360 && y >= 360) {
        shape = "round";
      } else {
        shape = "rectangular";
      }
    }
    // The new spec replaces the old one, so stride and any earlier values are reset. Without
    // settings, sizingType and background keep the spec's defaults.
    this.resizeSpec = new WidgetCommon.ResizeSpec().setConfig(Bitmap.Config.ARGB_8888);
    this.resizeSpec.width = x;
    this.resizeSpec.height = y;
    this.resizeSpec.shape = shape;
    // store values for reuse
    if (settings != null) {
      // Stored per deviceID so initSettings can restore the sizing before the next handshake.
      settings
              .edit()
              .putInt(String.format(FORMAT_GEAR_SCREEN_WIDTH, deviceID), this.resizeSpec.width)
              .putInt(String.format(FORMAT_GEAR_SCREEN_HEIGHT, deviceID), this.resizeSpec.height)
              .putString(String.format(FORMAT_GEAR_SCREEN_SHAPE, deviceID), this.resizeSpec.shape)
              .apply();
      this.resizeSpec.sizingType =
              settings.getString(
                      "sizing_type", context.getString(R.string.pref_sizing_type_default));
      if (settings.getBoolean("background_transparent", false)) {
        this.resizeSpec.background = Color.TRANSPARENT;
      } else {
        this.resizeSpec.background =
                settings.getInt(
                        "background_color_value",
                        context.getResources()
                                .getInteger(R.integer.pref_background_color_value_default));
      }
    }
  }

  /** Set watchface mode and wfWidgetID by parsing JSON */
  private void setWatchfaceFields(GearJson uMessage) {
    try {
      // A message without extra_watchface leaves the mode unchanged. The watch face widget ID is
      // taken from the message ID only when the flag is true.
      if (uMessage.mData.has("extra_watchface")) {
        if (uMessage.mData.getBoolean("extra_watchface")) {
          isWatchface = true;
          wfWidgetID = uMessage.mId;
        } else {
          isWatchface = false;
        }
      }
    } catch (JSONException e) {
      Log.w(TAG, "Invalid watch face data received from Gear");
    }
  }

  /**
   * Make a GearJson from a JSON string, or null if it can't be parsed.
   */
  private GearJson parseJSON(String mJSON) {
    if (DOLOG.value) Log.v(TAG, "parseJSON: " + mJSON);
    JSONObject jsonToParse;
    try {
      jsonToParse = new JSONObject(mJSON);
    } catch (JSONException e1) {
      e1.printStackTrace();
      Log.e(TAG, "parseJSON() Cannot Convert to Json");
      return null;
    }
    GearJson uMessage = new GearJson();
    try {
      uMessage.fromJSON(jsonToParse);
    } catch (Exception e) {
      Log.e(TAG, "parseJSON() Cannot Convert from Json");
      e.printStackTrace();
      uMessage = null;
    }
    return uMessage;
  }

  /**
   * @return false if blocked
   */
  private boolean checkVersions() {
    boolean ok = true;
    if (context != null) {
      // If the package lookup fails, this fallback lets the phone side pass.
      String appVersion = "9999";
      PackageManager pm = context.getPackageManager();
      try {
        PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
        appVersion = pInfo.versionName;
      } catch (PackageManager.NameNotFoundException e) {
        Log.wtf(TAG, "checkVersions failed with NameNotFoundException");
        e.printStackTrace();
      }
      boolean versionPhoneOK = false;
      // A null minimum phone version counts as failing.
      if (minPhoneVersion != null)
        versionPhoneOK = Utility.versionCompare(appVersion.split("\\."), minPhoneVersion.split("\\."), 0) >= 0;
      if (deviceVersion == null) {
        // deviceVersionOK is static, so the last check of any client sets it for all.
        deviceVersionOK = false;
      } else {
        if (isWatchface)
          deviceVersionOK = Utility.versionCompare(deviceVersion.split("\\."), MIN_CLIENT_CLOCK_VERSION.split("\\."), 0) >= 0;
        else
          deviceVersionOK = Utility.versionCompare(deviceVersion.split("\\."), MIN_CLIENT_APP_VERSION.split("\\."), 0) >= 0;
      }
      if (!versionPhoneOK || !deviceVersionOK) {
        Intent i =
                new Intent(context, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("extra_action", 2)
                        .putExtra("extra_device", getClientKey());
        context.startActivity(i);
        ok = false;
      }
    }
    return ok;
  }

  /**
   * Respond to the handshake with this app's version and, after the first handshake, the minimum
   * version required on the Gear.
   */
  private void shakeHands() {
    JSONObject data = new JSONObject();
    PackageManager pm = context.getPackageManager();
    try {
      data.put(
              "extra_local",
              pm.getPackageInfo(context.getPackageName(), 0).versionName);
      if (lastHandshake > 0) {
        if (isWatchface) data.put("extra_remote", MIN_CLIENT_CLOCK_VERSION);
        else data.put("extra_remote", MIN_CLIENT_APP_VERSION);
      }
    } catch (Exception e) {
      Log.wtf(TAG, "shakeHands failed: " + e.getClass());
      e.printStackTrace();
      return;
    }
    GearJson msg = new GearJson(0, 0, "action_handshake", data);
    sendData(msg);
  }

  /*
   * Sends the stored image of the widget at the given index as Base64; returns true if it was
   * handed over for sending.
   */
  private boolean sendImage(int index) {
    boolean result = false;
    if (DOLOG.value) Log.d(TAG, "sendImage");
    int widgetId = widgetIDs[index];
    ByteArrayOutputStream compressedPNG = widgetImages.get(widgetId);
    if (DOLOG.value) Log.v(TAG, "compressed PNG stream size  = " + compressedPNG.size());

    String resultBase64 = Base64.encodeToString(compressedPNG.toByteArray(), Base64.NO_WRAP);
    try {
      // Closing a ByteArrayOutputStream has no effect, so the stored image can still be resent
      // later.
      compressedPNG.close();
    } catch (IOException e) {
      Log.e(TAG, "sendDownscaledImage() cannot close stream");
      e.printStackTrace();
      return result;
    }
    if (DOLOG.value) Log.v(TAG, " BASE 64 encoded size length = " + resultBase64.length());

    JSONObject data = new JSONObject();
    try {
      data.put("extra_image", resultBase64);
    } catch (JSONException e) {
      e.printStackTrace();
      return result;
    }
    GearJson msg = new GearJson(widgetId, index, "action_update", data);
    sendData(msg);
    return true;
  }

  /**
   * Sends the message that has been passed in with the Samsung Gear.
   *
   * @param msg The final msg that will be parsed and sent via Samsung Gear.
   */
  private synchronized boolean sendData(final GearJson msg) {
    if (DOLOG.value) Log.d(TAG, "sendData, MESSAGE = " + msg.mAction + " " + msg.mIndex);

    // Each call starts its own thread, so two messages may reach send() in either order.
    Runnable sendData =
            new Runnable() {

              @Override
              public void run() {
                String strToUpdateUI;
                try {
                  strToUpdateUI = msg.toJSON().toString();
                } catch (JSONException e) {
                  Log.e(TAG, "sendData() Cannot Convert json to string");
                  e.printStackTrace();
                  return;
                }

                try {
                  // While disconnected, the message is dropped without notice.
                  if (isConnected()) {
                    send(WW_CHANNEL_ID, strToUpdateUI.getBytes());
                  }
                } catch (Exception e) {
                  Log.e(TAG, "Error occured while sending data", e);
                  // A failed send closes this socket.
                  GearClient.this.close();
                }
              }
            };
    Thread sendThread = new Thread(sendData);
    sendThread.start();
    return true;
  }

  /**
   * Loads the settings used by this client and listens for changes to them.
   */
  private void initSettings() {
    settings = BaseApp.getSharedPrefs(context);
    // The handler is created before the preference replays below, which call sendSettings. The
    // no-argument Handler uses the calling thread's Looper, so this must run on a thread that has
    // one.
    settingsHandler = new SettingsHandler(this);
    // stored Gear sizing
    if (settings.contains(String.format(FORMAT_GEAR_SCREEN_WIDTH, deviceID))
            && settings.contains(String.format(FORMAT_GEAR_SCREEN_HEIGHT, deviceID))
            && settings.contains(String.format(FORMAT_GEAR_SCREEN_SHAPE, deviceID))) {
      if (resizeSpec == null)
        this.resizeSpec = new WidgetCommon.ResizeSpec().setConfig(Bitmap.Config.ARGB_8888);
      resizeSpec.width = settings.getInt(String.format(FORMAT_GEAR_SCREEN_WIDTH, deviceID), 318);
      resizeSpec.height = settings.getInt(String.format(FORMAT_GEAR_SCREEN_HEIGHT, deviceID), 318);
      resizeSpec.shape = settings.getString(String.format(FORMAT_GEAR_SCREEN_SHAPE, deviceID), "round");
    }

    // Present preferences are replayed through the change listener to apply the same parsing.
    if (settings.contains("sizing_type")) {
      onSharedPreferenceChanged(settings, "sizing_type");
    } else {
      if (resizeSpec != null)
        resizeSpec.sizingType = context.getString(R.string.pref_sizing_type_default);
    }

    if (settings.contains("gear_clock_interval")) {
      onSharedPreferenceChanged(settings, "gear_clock_interval");
    } else {
      // The resource holds seconds; the field holds milliseconds.
      clockInterval = Integer.parseInt(context.getString(R.string.pref_lpm_interval_default)) * 1000;
    }

    if (settings.contains("gear_clock_bt_disconnect")) {
      onSharedPreferenceChanged(settings, "gear_clock_bt_disconnect");
    } else {
      clockBTDisconnect = context.getString(R.string.pref_bt_disconnect_default);
    }

    if (settings.contains("gear_clock_dim_ambient")) {
      onSharedPreferenceChanged(settings, "gear_clock_dim_ambient");
    }

    if (settings.contains("gear_clock_disable_swipe")) {
      onSharedPreferenceChanged(settings, "gear_clock_disable_swipe");
    } else {
      clockDisableSwipe = context.getResources().getBoolean(R.bool.pref_gear_clock_disable_swipe_default);
    }

    if (settings.contains("screen_off")) {
      onSharedPreferenceChanged(settings, "screen_off");
    } else {
      clockScreenOff = context.getResources().getBoolean(R.bool.pref_gear_clock_screen_off_default);
    }

    // Either background key replays the same case, where the transparent flag wins over the
    // colour.
    if (settings.contains("background_color_value") || settings.contains("background_transparent")) {
      onSharedPreferenceChanged(settings, "background_color_value");
    } else {
      if (resizeSpec != null) {
        this.resizeSpec.background = context.getResources().getInteger(R.integer.pref_background_color_value_default);
      }
    }

    // Registered last, after every value is loaded.
    settings.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences mySettings, String key) {
    if (DOLOG.value) Log.v(TAG, "onSharedPreferenceChanged: " + key);
    switch (key) {
      case "background_transparent":
      case "background_color_value":
      case "background_color":
        if (resizeSpec != null) {
          if (mySettings.getBoolean("background_transparent", false)) {
            resizeSpec.background = Color.TRANSPARENT;
          } else {
            // A missing colour keeps the current background.
            resizeSpec.background = mySettings.getInt("background_color_value", resizeSpec.background);
          }
          sendSettings();
          if (isBound()) widgetConnection.refresh();
        }
        break;
      case "gear_clock_interval":
        int newInterval =
                Integer.parseInt(settings.getString(key, String.valueOf(clockInterval / 1000))) * 1000;
        if (clockInterval != newInterval) {
          clockInterval = newInterval;
          sendSettings();
          if (isBound()) widgetConnection.refresh();
        }
        break;
      case "sizing_type":
        if (resizeSpec != null) {
          String sizingPref = mySettings.getString(key, resizeSpec.sizingType);
          if (!resizeSpec.sizingType.equals(sizingPref)) {
            resizeSpec.sizingType = sizingPref;
            // A sizing change only redraws; nothing goes to the Gear.
            if (isBound()) widgetConnection.refresh();
          }
        }
        break;
      case "gear_clock_bt_disconnect":
        String stringPref = mySettings.getString(key, clockBTDisconnect);
        if (!clockBTDisconnect.equals(stringPref)) {
          clockBTDisconnect = stringPref;
          sendSettings();
        }
        break;
      case "screen_off":
        boolean boolPref = mySettings.getBoolean(key, clockScreenOff);
        if (clockScreenOff != boolPref) {
          clockScreenOff = boolPref;
          sendSettings();
        }
        break;
      case "gear_clock_dim_ambient":
        boolPref = mySettings.getBoolean(key, clockDimAmbient);
        if (clockDimAmbient != boolPref) {
          clockDimAmbient = boolPref;
          sendSettings();
        }
        break;
      case "gear_clock_disable_swipe":
        boolPref = mySettings.getBoolean(key, clockDisableSwipe);
        if (clockDisableSwipe != boolPref) {
          clockDisableSwipe = boolPref;
          sendSettings();
        }
        break;
    }
  }

  /**
   * Sends the settings to the Gear after five hundred milliseconds, combining changes made in the
   * meantime.
   */
  private void sendSettings() {
    if (settingsHandler != null) {
      // Any pending send is cancelled, so changes within 500 ms go out as one message.
      settingsHandler.removeMessages(0);
      settingsHandler.sendEmptyMessageDelayed(0, 500);
    }
  }

  private static class SettingsHandler extends Handler {

    private static final String TAG = "GearCon.SettingsHandler";
    /**
     * A weak reference lets the client be collected while delayed messages are pending.
     */
    private final WeakReference<GearClient> connectionRef;

    private SettingsHandler(GearClient connection) {
      this.connectionRef = new WeakReference<>(connection);
    }

    @Override
    public void handleMessage(Message msg) {
      GearClient connection = connectionRef.get();
      if (connection == null) {
        if (GearClient.DOLOG.value)
          Log.i(TAG, "Bailing out of handleMessage for " + this.getClass().getName());
      } else {
        JSONObject data = new JSONObject();
        try {
          if (connection.resizeSpec != null) {
            // deviceVersion is compared part by part, so "2.1.0" is below 3 and gets the
            // two-value background, while "3.0.0" gets the full colour value. Before any handshake
            // it is still "0", which also takes the two-value branch.
            if (Utility.versionCompare(connection.deviceVersion.split("\\."), new String[] {"3"}, 0) < 0) {
              // Only alpha decides: fully transparent sends "transparent", and any other colour
              // sends "black".
              if (Color.alpha(connection.resizeSpec.background) == 0) {
                data.put("background", "transparent");
              } else {
                data.put("background", "black");
              }
            } else {
              data.put("background_color_value", connection.resizeSpec.background);
            }
          }
          data.put("gear_clock_bt_disconnect", connection.clockBTDisconnect);
          data.put("gear_clock_disable_swipe", connection.clockDisableSwipe);
          data.put("gear_clock_dim_ambient", connection.clockDimAmbient);
          data.put("screen_off", connection.clockScreenOff);
          // Sent in milliseconds.
          data.put("gear_clock_interval", connection.clockInterval);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        GearJson json = new GearJson(0, 0, "action_settings", data);
        connection.sendData(json);
      }
    }
  }
}
