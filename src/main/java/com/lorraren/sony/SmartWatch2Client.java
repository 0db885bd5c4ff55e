/*
 * Drives a watch control that shows a gallery with one item per widget id read from shared
 * preferences. reloadWidgetList fills the static widgetIDs and widgetImages, seeding each new id
 * with a generated loading bitmap. The gallery requests items through onRequestListItem, and each
 * item points at an image URI keyed by widget id. While resumed and enabled, the client binds to
 * WidgetService, whose callbacks push rendered bitmaps through update, which stores them and
 * resends the matching item. Taps and swipes go to the bound connection for the widget at
 * lastKnownPosition, and low-power state and preferences change refresh intervals and which
 * widgets update.
 */
package com.lorraren.sony;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.control.ControlListItem;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;
import com.lorraren.R;
import com.lorraren.WWApp;
import com.lorraren.WearableWidgetRunner;

import java.util.Arrays;

import name.raltelio.common.BaseApp;
import name.raltelio.common.widgets.AppWidgetInfo;
import name.raltelio.common.widgets.WidgetCommon;
import name.raltelio.common.widgets.WidgetService;

public class SmartWatch2Client extends ControlExtension
      implements WidgetCommon.WidgetClient, SharedPreferences.OnSharedPreferenceChangeListener {

   /**
    * Static, but each constructor sets it from the runtime class's simple name; it is used only
    * for logging.
    */
   private static String TAG;
   private static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;

   private static final String POSITION_KEY = "sw2_last_position";
   private static final int MENU_REFRESH = 0;

   private Bundle[] menuItems;
   /**
    * Maps widget id to its latest bitmap. It is static and package-visible, so it is shared by
    * every instance and outlives any one of them; reloadWidgetList adds and prunes entries, and
    * update replaces them.
    */
   static SparseArray<Bitmap> widgetImages = new SparseArray<>();
   /**
    * Widget ids in gallery order. When no widgets are configured it holds the single id 0, so the
    * gallery still has one item for the helper screen.
    */
   private static Integer[] widgetIDs = new Integer[0];

   /**
    * Width and height come from dimension resources in the constructor; scale, left and top are
    * read in onTouch to map watch coordinates into widget space.
    */
   private WidgetCommon.ResizeSpec resizeSpec = new WidgetCommon.ResizeSpec();

   /**
    * Index into widgetIDs of the selected gallery item, saved under POSITION_KEY so the selection
    * survives a restart of the control.
    */
   private int lastKnownPosition = 0;

   private SharedPreferences settings = null;
   private Resources resources = null;
   private WidgetService.BoundConnection widgetConnection;
   /**
    * Set only by the onBound callback; tap and swipe forwarding is skipped while it is false.
    */
   private boolean isBound = false;
   /**
    * Records that bindService was called, so onPause unbinds only after a bind.
    */
   private boolean bindRequested = false;
   // low power mode values
   private boolean isInLowPower = false;
   /**
    * The user's preference, whereas isInLowPower holds the watch's actual state as reported by
    * onActiveLowPowerModeChange.
    */
   private boolean shouldUseLowPower = false;
   private boolean lpmNoTouch = true;
   /**
    * Seconds, kept as a string the way the preference stores it, and parsed on each getMinInterval
    * and getMaxInterval call.
    */
   private String lpmInterval = "60";
   // onTouch variables
   private long touchDown = 0;

   SmartWatch2Client(Context context, String hostAppPackageName) {
      super(context, hostAppPackageName);
      TAG = getClass().getSimpleName();
      if (DOLOG.value) Log.d(TAG, "constructor, hostAppPackageName = " + hostAppPackageName);
      resources = context.getApplicationContext().getResources();
      settings = BaseApp.getSharedPrefs(context);

      resizeSpec.width = resources.getDimensionPixelSize(R.dimen.smart_watch_2_control_width);
      resizeSpec.height = resources.getDimensionPixelSize(R.dimen.smart_watch_2_control_height);
      loadBackgroundColor();

      // register and connect only when hosted by another app
      if (!context.getPackageName().equals(hostAppPackageName)) {
         widgetConnection = new WidgetService.BoundConnection(this);
         WearableWidgetRunner.registerDevice(context, getDeviceKey());
      }

      // One menu entry, whose array index and menuItemId are both MENU_REFRESH (0), so
      // onMenuItemSelected can match the id directly.
      menuItems = new Bundle[1];
      menuItems[MENU_REFRESH] = new Bundle();
      menuItems[MENU_REFRESH].putInt("menuItemId",
                                     MENU_REFRESH);
      menuItems[MENU_REFRESH].putString("menuItemIcon",
                                        ExtensionUtils.getUriString(mContext,
                                                                     R.drawable.ic_sw2_refresh));
   }

   /**
    * Any two SmartWatch2Client instances compare equal, whatever their state.
    */
   @Override public boolean equals(Object o) {return o instanceof SmartWatch2Client;}

   //region lifecycle
   @Override public void onStart() {
      if (DOLOG.value) Log.d(TAG, "onStart");
      // Get current low power mode configuration for the host-device
      shouldUseLowPower = settings.getBoolean("sw2_lpm", resources.getBoolean(R.bool.pref_sw2_lpm_default));
      // The saved position may exceed the current list; reloadWidgetList clamps it.
      lastKnownPosition = settings.getInt(POSITION_KEY, 0);
      if (shouldUseLowPower) {
         // Calling the listener by hand loads the current no-touch and interval values into
         // fields, because registering the listener does not deliver values that already exist.
         onSharedPreferenceChanged(settings, "sw2_lpm_no_touch");   // simulates a refresh of values
         onSharedPreferenceChanged(settings, "sw2_lpm_interval");
      }
      // Register listener for changes to shared preferences
      settings.registerOnSharedPreferenceChangeListener(this);
      WearableWidgetRunner.getInstance(mContext).startOrStopService(mContext);
   }

   @Override public void onResume() {
      if (DOLOG.value) Log.d(TAG, "onResume");
      // The layout must be shown first so the gallery exists before reloadWidgetList sends its
      // count and position to R.id.gallery.
      showLayout(R.layout.sw2_gallery, null);
      reloadWidgetList();

      isInLowPower = false;   // reset low power state on resume
      // The device key gives the preference "sony_sw2_enabled"; a missing value counts as enabled.
      if (settings.getBoolean(String.format("%s_enabled", getDeviceKey()), true)) {
         mContext.bindService(new Intent(mContext, WidgetService.class), widgetConnection, Context.BIND_AUTO_CREATE);
         bindRequested = true;
      } else {
         // show helper screen and return
         BitmapDrawable bd = (BitmapDrawable) resources.getDrawable(R.drawable.helper_widget_sw);
         // When disabled, the helper image goes through update using the first id. update accepts
         // only ids in widgetIDs, so with no widgets configured this is the placeholder 0.
         Bitmap bm;
         if (bd != null) {
            bm = bd.getBitmap();
            bm.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            update(bm, widgetIDs.length != 0 ? widgetIDs[0] : 0);
         }
      }
   }

   /**
    * Force reload of the widget list from shared preferences.
    */
   @Override
   public Integer[] reloadWidgetList() {
      // The returned array is the raw list, which may be empty, while widgetIDs gets {0} in that
      // case.
      Integer[] result = WidgetCommon.getWidgetList(settings, getDeviceKey());
      if (DOLOG.value) Log.d(TAG, "reloadWidgetList: " + Arrays.toString(widgetIDs));

      if (result.length == 0) {
         widgetIDs = new Integer[]{0};   // show the helper screen
      } else {
         widgetIDs = result;
      }
      // update bitmap array to serve provider and clear out any unused entries
      StringBuilder widgetList = new StringBuilder("|");
      // Builds a delimited string such as "|3|17|" for the stale-entry check below.
      for (int id : widgetIDs) {
         widgetList.append(id).append('|');
         if (widgetImages.indexOfKey(id) < 0) {
            // something not yet instantiated, just create a placeholder for now
            widgetImages.put(id, createLoadingImage(id));
         }
      }
      // Iterates backwards because removeAt shifts the indices of later entries.
      for (int i = widgetImages.size() - 1; i >= 0; i--) {
         // Pipes on both sides prevent partial matches. With ids {3,17}, a stale key 7 searches
         // for "|7|", finds nothing and is removed, whereas a bare "7" would have matched inside
         // "17".
         if (widgetList.indexOf('|' + Integer.toString(widgetImages.keyAt(i)) + '|') < 0) {
            widgetImages.removeAt(i);
         }
      }
      // Since widgetIDs always has at least one entry here, the clamp keeps the position at or
      // above 0; for example, one item with a saved position of 4 gives 0.
      if (lastKnownPosition >= widgetIDs.length) {
         lastKnownPosition = widgetIDs.length - 1;
      }
      sendListCount(R.id.gallery, Math.max(1, widgetIDs.length));
      sendListPosition(R.id.gallery, Math.max(0, lastKnownPosition));
      return result;
   }

   /**
    * Draws a black RGB_565 bitmap at the target size with the widget label above centre and the
    * loading text below it, each offset by its own text size. The label stays empty when
    * AppWidgetInfo rejects the id.
    */
   private Bitmap createLoadingImage(int id) {
      if (DOLOG.value) Log.d(TAG, "createLoadingImage, id = " + id);
      String name = "";
      try {
         AppWidgetInfo awi = new AppWidgetInfo(mContext, id);
         name = awi.label;
      }
      catch (IllegalArgumentException ignored) { /* id no longer valid */}
      Paint textPaint = new Paint(Paint.SUBPIXEL_TEXT_FLAG);
      textPaint.setColor(Color.WHITE);
      textPaint.setTextAlign(Paint.Align.CENTER);
      Bitmap bitmap = Bitmap.createBitmap(resizeSpec.width,
                                          resizeSpec.height,
                                          Bitmap.Config.RGB_565);
      Canvas canvas = new Canvas(bitmap);
      canvas.drawColor(Color.BLACK);
      float ts = resources.getDimensionPixelSize(R.dimen.smart_watch_2_text_size_large);
      textPaint.setTextSize(ts);
      // With CENTER alignment, x is the horizontal middle; the baseline sits one large text size
      // above the vertical centre.
      canvas.drawText(name, resizeSpec.width / 2, resizeSpec.height / 2 - ts, textPaint);
      ts = resources.getDimensionPixelSize(R.dimen.smart_watch_2_text_size_medium);
      textPaint.setTextSize(ts);
      canvas.drawText(resources.getString(R.string.loading_ellipses),
                      resizeSpec.width / 2,
                      resizeSpec.height / 2 + ts,
                      textPaint);
      return bitmap;
   }

   @Override public void onRequestListItem(int layoutReference,
                                           int listItemPosition) {
      if (DOLOG.value) Log.d(TAG, "onRequestListItem, listItemPosition = " + listItemPosition);
      // Only requests for the gallery are answered, and -1 references are ignored.
      if (layoutReference != -1
            && listItemPosition != -1 && layoutReference == R.id.gallery) {
         ControlListItem listItem = createListItem(listItemPosition);
         if (listItem != null) {
            sendListItem(listItem);
         }
      }
   }

   /**
    * A position past the end of widgetIDs still yields an item, but with no id and no data_uri, so
    * its image view gets no content.
    */
   private ControlListItem createListItem(int position) {
      if (DOLOG.value) Log.d(TAG, "createListItem, position = " + position);
      ControlListItem listItem = new ControlListItem();
      listItem.layoutReference = R.id.gallery;
      listItem.dataXmlLayout = R.layout.sw2_gallery_item;
      listItem.listItemPosition = position;
      Bundle itemBundle = new Bundle();
      itemBundle.putInt("layout_reference", R.id.widget_image);
      if (position < widgetIDs.length) {
         listItem.listItemId = widgetIDs[position];
         // The URI ends in the widget id; for example, widget 42 gives ".../imageprovider/42".
         itemBundle.putString("data_uri",
                              "content://com.lorraren.sony.imageprovider/" + listItem.listItemId);
      }
      listItem.layoutData = new Bundle[1];
      listItem.layoutData[0] = itemBundle;
      return listItem;
   }

   @Override
   public void onListItemSelected(ControlListItem listItem) {
      if (DOLOG.value) Log.d(TAG, "onListItemSelected, listItem = " + listItem);
      super.onListItemSelected(listItem);
      if (DOLOG.value) Log.d(TAG, "onListItemSelected() - position " + listItem.listItemPosition);
      lastKnownPosition = listItem.listItemPosition;
      // apply writes asynchronously, so this does not block the selection callback.
      settings.edit().putInt(POSITION_KEY, lastKnownPosition).apply();
   }

   @Override public void onPause() {
      if (DOLOG.value) Log.d(TAG, "onPause");
      if (isBound) {
         // Called by hand because unbindService does not itself call onServiceDisconnected.
         widgetConnection.onServiceDisconnected(new ComponentName(mContext,
                                                                 WidgetService.class));
      }
      // unbindService throws for a connection that was never bound, hence the guard.
      if (bindRequested) {
         mContext.unbindService(widgetConnection);
         bindRequested = false;
      }
   }

   @Override public void onStop() {
      if (DOLOG.value) Log.d(TAG, "onStop");
      WearableWidgetRunner.getInstance(mContext).startOrStopService(mContext);
      // Pairs with the registration in onStart.
      settings.unregisterOnSharedPreferenceChangeListener(this);
   }
   //endregion

   //region widget
   @Override
   public void onTouch(ControlTouchEvent event) {
      if (DOLOG.value) Log.v(TAG, "onTouch " + event.getAction());
      // In low power with the no-touch preference set, touches are dropped entirely.
      if (isInLowPower && lpmNoTouch) return; // don't bother if we're not going to use it
      if (lastKnownPosition < 0 || lastKnownPosition >= widgetIDs.length) return; // not in a valid widget, so nothing to do

      int x = event.getX();
      int y = event.getY();
      switch (event.getAction()) {
         case 0:   // press
            touchDown = System.currentTimeMillis();
            break;
         case 2:   // release
            long tdiff = System.currentTimeMillis() - touchDown;
            // Only a release within 180 ms of the press counts as a tap; longer presses just reset
            // touchDown.
            if (tdiff < 180) {
               if (DOLOG.value) Log.v(TAG, "tap " + x + " " + y);
               if (resizeSpec == null) break;
               startVibrator(10, 0, 1);
               // calculate the x and y coordinates to send, based on selected widget size
               x = Math.round(x / resizeSpec.scale) - resizeSpec.left;
               y = Math.round(y / resizeSpec.scale) - resizeSpec.top;
               // The tap is addressed by gallery position, not by widget id.
               if (isBound) widgetConnection.tap(lastKnownPosition, x, y);
            }
            touchDown = 0;
      }
   }

   @Override
   public void onSwipe(int direction) {
      if (DOLOG.value) Log.d(TAG, "onSwipe " + direction);
      if (isInLowPower && lpmNoTouch) return; // don't bother if we're not going to use it
      int vibrateTime;
      // Direction 0 sends -1 and direction 1 sends +1 to the selected widget; other directions,
      // and every swipe while unbound, only reach super.
      if (isBound) switch (direction) {
         case 0:
            vibrateTime = 100;
            startVibrator(vibrateTime, 0, 1);
            widgetConnection.swipeV(lastKnownPosition, -1);
            break;
         case 1:
            vibrateTime = 100;
            startVibrator(vibrateTime, 0, 1);
            widgetConnection.swipeV(lastKnownPosition, 1);
            break;
      }
      super.onSwipe(direction);   // allow base class to do its thing
   }

   @Override
   public void onKey(int action, int keyCode, long timeStamp) {
      if(DOLOG.value) Log.d(TAG, "onKey()");
      // Only a release of key 8 opens the menu; other key events are not passed to super.
      switch (action) {
         case 1:   // key release
            switch (keyCode) {
               case 8:   // hardware key that opens the menu
                  showMenu(menuItems);
                  return;
            }
      }
   }

   @Override
   public void onMenuItemSelected(int menuItem) {
      if(DOLOG.value) Log.d(TAG, "onMenuItemSelected() - menu item " + menuItem);
      switch (menuItem) {
         case MENU_REFRESH:
            // Refresh re-runs onResume: it redraws the layout, reloads the list and requests a
            // bind again.
            onResume();
            break;
      }
   }

   @Override
   public boolean update(Bitmap map, int widgetID) {
      if (DOLOG.value) Log.d(TAG, "onUpdate: " + widgetID);
      int index;
      // Linear search; index ends equal to widgetIDs.length when the id is not found.
      for (index = 0; index < widgetIDs.length; index++) {
         if (widgetID == (widgetIDs[index])) {
            break;
         }
      }
      if (map == null || index >= widgetIDs.length) return false;   // not in our list, quit while we're ahead

      // prepare for display on content
      Bitmap draw = Bitmap.createBitmap(resizeSpec.width, resizeSpec.height, Bitmap.Config.RGB_565);
      draw.setDensity(mBitmapOptions.inDensity);
      Canvas canvas = new Canvas(draw);
      // The result is stored for the image URI, and the list item is resent so the gallery fetches
      // the new image.
      map = WidgetCommon.prepareBitmap(map, resizeSpec);
      if (map != null) {
         canvas.drawBitmap(map, 0, 0, null);
         widgetImages.put(widgetID, map);   // update array used to serve widget preview
         ControlListItem listItem = createListItem(index);
         sendListItem(listItem);
      }
      try {
         // Blocks the calling thread for 500 ms after every accepted update.
         Thread.sleep(500);   // short pause
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
      return true;
   }

   @Override
   public long getMinInterval() {
      // In low power the interval preference is converted to milliseconds and capped at 5000 for
      // the minimum; the default "60" gives a minimum of 5000 and a maximum of 60000. Otherwise
      // the values are 200 and 500 ms.
      return isInLowPower ? Math.min(5000, Integer.parseInt(lpmInterval) * 1000) : 200;
   }

   @Override
   public long getMaxInterval() {
      return isInLowPower ? Integer.parseInt(lpmInterval) * 1000 : 500;
   }

   @Override
   public void clearDisplay() {
      // A new RGB_565 bitmap starts all zero, so this shows a black screen.
      showBitmap(Bitmap.createBitmap(resizeSpec.width,
                                        resizeSpec.height,
                                        Bitmap.Config.RGB_565));
   }

   @Override
   public boolean isConnected() {
      // Reads SonyLegacy's static package-level flag rather than any per-instance state.
      return SonyLegacy.isConnected;
   }

   @Override
   public String getDeviceKey() {
      // Also used as a preference prefix, as in "sony_sw2_enabled", and passed to registerDevice
      // and getWidgetList.
      return "sony_sw2";
   }

   @Override
   public String getClientKey() {
      return getDeviceKey();
   }

   @Override
   public String toString() {
      return resources.getString(R.string.sony_sw2_short_name);
   }
   //endregion

   //region WidgetService callbacks
   @Override
   public void onBound(boolean success) {
      isBound = success;
      if (success) {
         widgetConnection.logConnection(shouldUseLowPower);
      }
   }

   @Override public void onActiveLowPowerModeChange(boolean isActiveLowPowerModeOn) {
      super.onActiveLowPowerModeChange(isActiveLowPowerModeOn);
      if (DOLOG.value) Log.d(TAG, "onActiveLowPowerModeChange: " + isActiveLowPowerModeOn);
      isInLowPower = isActiveLowPowerModeOn;
      // Entering low power with the preference on triggers a refresh for the "sony" group;
      // shouldUpdate then limits it to the selected widget.
      if (isInLowPower && shouldUseLowPower) WidgetService.refresh("sony");
   }

   //endregion

   //region SharedPrefs
   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      if (DOLOG.value) Log.d(TAG, "onSharedPreferenceChanged: " + key);
      switch (key) {
         case "sw2_lpm":
            boolean newLPM = sharedPreferences.getBoolean(key, shouldUseLowPower);
            // A changed mode is applied through stopRequest rather than in place; onStart reads
            // the value again.
            if (newLPM != shouldUseLowPower) {
               shouldUseLowPower = newLPM;
               stopRequest();
            }
            break;
         case "sw2_lpm_no_touch":
            lpmNoTouch = settings.getBoolean(key, lpmNoTouch);
            break;
         case "sw2_lpm_interval":
            lpmInterval = settings.getString(key, lpmInterval);
            break;
         case "background_transparent":
         case "background_color_value":
            // The background is recomputed, then widgets are refreshed so they render with the new
            // colour.
            loadBackgroundColor();
            WidgetService.refresh("sony");
            break;
      }
   }
   //endregion

   //region utility
   private void loadBackgroundColor() {
      // Transparency overrides any chosen colour.
      if (settings.getBoolean("background_transparent", false)) {
         resizeSpec.background = Color.TRANSPARENT;
      } else {
         resizeSpec.background = settings.getInt("background_color_value",
                                                 resources.getInteger(R.integer.pref_background_color_value_default));
      }
   }

   @Override
   public boolean shouldUpdate(int widgetID) {
      boolean result = true;
      // In low power only the selected widget updates; for example, with widgetIDs {5,9} and
      // position 1, only 9 updates. An out-of-range position is caught and leaves the result true.
      if (isInLowPower) {
         try {
            if (widgetID != widgetIDs[lastKnownPosition]) result = false;
         } catch (ArrayIndexOutOfBoundsException ignored) {}
      }
      return result;
   }
   //endregion

}
