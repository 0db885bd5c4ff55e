/*
 * Drives a Sony SmartWatch widget display by scaling a widget bitmap into a 128x110 RGB_565 image
 * and pushing it through WidgetExtension.showBitmap. The image is optionally wrapped in a frame
 * and icon, depending on the "sw1_show_frame" preference. onStartRefresh loads that preference,
 * registers for changes and binds WidgetService; onStopRefresh undoes those steps. The resizeSpec
 * passed to prepareBitmap when drawing is read back in onTouch to turn watch coordinates into
 * widget coordinates. Those taps go to the service connection only while onBound has reported a
 * live binding.
 */
package com.lorraren.sony;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;

import com.sonyericsson.extras.liveware.extension.util.SmartWatchConst;
import com.sonyericsson.extras.liveware.extension.util.widget.WidgetExtension;
import com.lorraren.R;
import com.lorraren.SettingsActivity;
import com.lorraren.WearableApp;
import com.lorraren.WidgetHostView.ResizeSpec;
import com.lorraren.WidgetService;
import com.lorraren.WidgetService.BoundConnection;

import name.raltelio.common.BaseApp;
import name.raltelio.common.BaseApp.LogFlag;

/**
 * Handler for all dealings with the Smart Watch.
 */
public class WearableWidgetExtension extends WidgetExtension
      implements WearableApp.WearableInterface, OnSharedPreferenceChangeListener {

   private static final String TAG = "WearableWidgetExtension";
   private static final LogFlag DOLOG = WearableApp.DOLOG;

   /**
    * Pixel size of every image sent to the watch, also reported by getWidth and getHeight and used
    * for the blank bitmap in clearDisplay.
    */
   static final int V1_WIDTH = 128;
   static final int V1_HEIGHT = 110;
   /**
    * Shared between update and onTouch: prepareBitmap is handed this spec, and its scale, x and y
    * are later read back to undo the scaling of touch coordinates.
    */
   private ResizeSpec resizeSpec = new ResizeSpec();
   {
      resizeSpec.config = Bitmap.Config.RGB_565;
   }

   private SharedPreferences settings = null;
   private Resources resources = null;

   private BoundConnection svcConnection;
   private Intent svcIntent;

   private boolean isBound = false;
   /**
    * Set once bindService has been called, so that onStopRefresh unbinds only after a bind and
    * only once; isBound is driven separately by onBound.
    */
   private boolean bindRequested = false;

   public WearableWidgetExtension(String hostAppPackageName, Context context) {
      super(context, hostAppPackageName);
      resources = context.getApplicationContext().getResources();
      settings = BaseApp.getSharedPrefs(context);
      
      // When the extension runs inside the host package itself, no connection or intent is
      // created.
      if (!context.getPackageName().equals(hostAppPackageName)) {
         // Not running within the host app itself, so prepare service startup.
         svcConnection = new BoundConnection(this);
         svcIntent = new Intent(context, WidgetService.class);
      }
   }

   @Override
   public boolean equals(Object obj) {
      // Any two instances compare equal regardless of their state.
      return (obj instanceof WearableWidgetExtension);
   }
   
   private boolean useFrame = false;

   @Override
   public void onStartRefresh() {
      if (DOLOG.value) {
         Log.d(TAG, "startRefresh");
      }
      
      // Set initial state from saved prefs.
      onSharedPreferenceChanged(settings, "sw1_show_frame");
      settings.registerOnSharedPreferenceChangeListener(this);
      mContext.bindService(svcIntent, svcConnection, Context.BIND_AUTO_CREATE);
      bindRequested = true;
   }

   @Override
   public void onStopRefresh() {
      if (DOLOG.value) {
         Log.d(TAG, "stopRefesh");
      }

      // onServiceDisconnected is called by hand for a live binding, because unbindService does
      // not deliver it. A bind still pending is unbound too.
      if (isBound) {
         svcConnection.onServiceDisconnected(new ComponentName(mContext, WidgetService.class));
      }
      if (bindRequested) {
         mContext.unbindService(svcConnection);
         bindRequested = false;
      }
      settings.unregisterOnSharedPreferenceChangeListener(this);
   }  
   
   @Override
   public void onScheduledRefresh() {
      if (DOLOG.value) {
         Log.d(TAG, "scheduledRefresh()");
      }
      // Scheduled refreshes are delegated to the service under this extension's key.
      WidgetService.refresh(getKey());
   }

   @Override
   public void onDestroy() {
      if (DOLOG.value) {
         Log.d(TAG, "onDestroy");
      }
      
      // Reuses the stop logic; an earlier stop has already cleared bindRequested, so unbindService
      // is not called twice.
      onStopRefresh();
   }
   
   @Override
   public void onTouch(int type, int x, int y) {
   	if (DOLOG.value) {
         Log.d(TAG, "onTouch " + type);
      }
   	
   	// Touches outside the watch's active widget area are dropped before any mapping.
   	if (!SmartWatchConst.ACTIVE_WIDGET_TOUCH_AREA.contains(x, y)) {
   		if (DOLOG.value) {
   			Log.d(TAG, "Ignoring touch outside active area x: " + x + " y: " + y);
   		}
   		return;
   	}
   
      // Only touch type 0 becomes a tap. Example: with scale 0.5 and offset x 10, watch x 64 maps
      // to round(64/0.5)-10 = 118.
      if (type == 0) {
      	// Map watch coordinates back to widget coordinates.
      	x = Math.round(x / resizeSpec.scale) - resizeSpec.x;
      	y = Math.round(y / resizeSpec.scale) - resizeSpec.y;
          
      	if (isBound) {
      		// Without a live binding the tap is discarded.
      		svcConnection.tap(0, x, y);
      	}
      }
   }
    
   @Override
   public void showBitmap(Bitmap bitmap) {
      if (DOLOG.value) {
         Log.d(TAG, "showBitmap");
      }
      // A null bitmap leaves the current watch image unchanged.
      if (bitmap != null) {
         super.showBitmap(bitmap);
      }
   }
   
   /**
    * Should be equivalent to showBitmap(prepareBitmap()), but also draws the widget
    * icon and frame around the bitmap (if desired via user preferences).
    */
   @Override
   public void update(Bitmap bitmap, int widgetId) {
      if (DOLOG.value) {
         Log.d(TAG, "onUpdate");
      }
      if (bitmap != null) {
         // A widget id of 0, which reloadWidgetList sends when no widget is configured, always
         // gets the plain unframed image.
         if (!useFrame || widgetId == 0) {
            // simple version
            showBitmap(WearableApp.prepareBitmap(bitmap, new Point(V1_WIDTH, V1_HEIGHT), resizeSpec));
         }

         else {
            // Fancy version with frame
            Bitmap result = Bitmap.createBitmap(V1_WIDTH, V1_HEIGHT, Bitmap.Config.RGB_565);
            result.setDensity(DisplayMetrics.DENSITY_MEDIUM);
            BitmapFactory.Options bmOpt = new BitmapFactory.Options();
            bmOpt.inDensity = DisplayMetrics.DENSITY_MEDIUM;
            
            Bitmap frame = BitmapFactory.decodeResource(resources, R.drawable.widget_frame, bmOpt);
            Bitmap widgetIcon = BitmapFactory.decodeResource(resources, R.drawable.sw1_widget_icon, bmOpt);
            // The widget is fitted into a 92x92 area drawn at (18,9) on the 128x110 canvas; the
            // frame goes at (10,1) and the icon at (98,80).
            bitmap = WearableApp.prepareBitmap(bitmap, new Point(92, 92), resizeSpec);
            // Offset touch mapping by the position of the widget inside the frame.
            resizeSpec.x += Math.round(18 / resizeSpec.scale);
            // Example: if prepareBitmap leaves scale 0.5 and offsets 0, the spec becomes x=36,
            // y=18, so a watch touch at (18,9) maps to widget point (36-36, 18-18) = (0,0).
            resizeSpec.y += Math.round(9 / resizeSpec.scale);
               
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(frame, 10, 1, null);
            // Bitmap filtering smooths the scaled widget image when it is drawn into the frame.
            canvas.drawBitmap(bitmap, 18, 9, new Paint(Paint.FILTER_BITMAP_FLAG));
            canvas.drawBitmap(widgetIcon, 98, 80, null);
            showBitmap(result);
         }
      }
   }

   @Override
   public int getWidth() {
      return V1_WIDTH;
   }

   @Override
   public int getHeight() {
      return V1_HEIGHT;
   }

   @Override
   public long getMinInterval() {
      // Uses the shorter bounds while mStarted is set and much longer ones otherwise;
      // getMaxInterval follows the same rule.
      return mStarted? 200: 60000;
   }
   
   @Override
   public long getMaxInterval() {
      return mStarted? 500: 3600000;
   }

   @Override
   public void clearDisplay() {
      showBitmap(Bitmap.createBitmap(V1_WIDTH, V1_HEIGHT, Bitmap.Config.RGB_565));
   }

   @Override
   public boolean isConnected() {
      return SonyCommon.isConnected;
   }

   @Override
   public boolean isUpdating() {
      // Updating is tied directly to the shared connection flag.
      return isConnected();
   }
   
   @Override
   public boolean validate(Context context) {
      // Both the common Sony checks and an installed SmartWatch host package are required.
      if (!SonyCommon.validate(context)) {
         return false;
      }
      // The SmartWatch host app must be installed.
      try {
         context.getPackageManager().getPackageInfo("com.sonyericsson.extras.smartwatch", 0);
         return true;
      } catch(PackageManager.NameNotFoundException e) {
         return false;
      }
   }

   @Override
   public boolean showDialog(final Context context, int which, final DialogInterface.OnDismissListener listener) {
      // Dialogs need an Activity context; any other context reports the request as unhandled.
      if ( ! (context instanceof Activity)) {
         return false;
      }
      
      boolean handled = true;
      switch(which) {
      case 1: 
         handled = SonyCommon.showInterfaceDialog(context, which);
         break;
      
      // Activates the extension before warning about size; the dismiss listener is invoked only
      // from the OK button.
      case 0:
         WearableApp.activate(context, this.getKey(), true);
         new AlertDialog.Builder(context)
            .setMessage(R.string.sony_sw1_size_warning)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id) {
                  dialog.dismiss();
                  if (listener != null) {
                     listener.onDismiss(dialog);
                  }
               }
            })
            .create()
            .show();
         break;

      default:
         handled = false;
         break;
      }
      return handled;
   }

   @Override
   public String getKey() { return "sony_sw1"; }
   
   @Override
   public String toString() { return resources.getString(R.string.sony_sw1_short_name); }

   @Override
   public String getFullName() { return resources.getString(R.string.sony_sw1_long_name); }

   @Override
   public void onBound(boolean bound) {
      isBound = bound;   
   }
    
   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
         String key) {
      if (key.equals("sw1_show_frame")) {
         // If the key is absent, the current useFrame value is kept; the refresh redraws with the
         // new setting.
         useFrame = sharedPreferences.getBoolean(key, useFrame);
         WidgetService.refresh(getKey());   // force the change
      }
   }
   
   @Override
   public void startInterface() {}
   public void resumeInterface() {}
   public void pauseInterface() {}
   @Override
   public void stopInterface() {}
      
   @Override
   public void reloadWidgetList() {
      // Only the first configured widget id drives the watch; an empty list still requests an
      // update, using id 0.
      int widgetIds[] = SettingsActivity.getWidgetList(settings, getKey());
      if (DOLOG.value) {
         Log.d(TAG, "reloadWidgetList: " + widgetIds);
      }
      if (widgetIds.length == 0) {
         // Request update anyway.
         WidgetService.update(0, false);
      }
      else {
         // Only the first one.
         WidgetService.update(widgetIds[0], false);
      }
   }

   @Override
   public boolean shouldUpdate(int widgetId) {
      // Every widget id is accepted for update.
      return true;
   }
}
