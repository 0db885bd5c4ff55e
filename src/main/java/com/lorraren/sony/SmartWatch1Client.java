/*
 * Draws hosted app-widget bitmaps on the first-generation watch's 128x110 display and maps watch
 * taps back into widget coordinates. Starting a refresh binds WidgetService through a
 * BoundConnection built with this client, and onBound records whether that connection is live.
 * update() scales each incoming bitmap with WidgetCommon.prepareBitmap, either full screen or
 * composited into a frame with an icon, and shows it. resizeSpec is the shared state here: the
 * scale and offsets left by the latest update are what onTouch uses to translate taps. While
 * refreshing, changes to the frame and background-colour preferences update the drawing settings
 * and request a refresh.
 */
package com.lorraren.sony;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.Log;

import com.sonyericsson.extras.liveware.extension.util.SmartWatchConst;
import com.sonyericsson.extras.liveware.extension.util.widget.WidgetExtension;
import com.lorraren.R;
import com.lorraren.WWApp;

import java.util.Arrays;

import name.raltelio.common.BaseApp;
import name.raltelio.common.Utility;
import name.raltelio.common.widgets.WidgetCommon;
import name.raltelio.common.widgets.WidgetService;

class SmartWatch1Client extends WidgetExtension implements WidgetCommon.WidgetClient, SharedPreferences.OnSharedPreferenceChangeListener {
    private final static String TAG = "SmartWatch1Client";
    private final static BaseApp.LogFlag DOLOG = WWApp.DOLOG;
    /**
     * Full drawing area; the framed layout places the widget inside margins of this area.
     */
    private final static int V1_WIDTH = 128;
    private final static int V1_HEIGHT = 110;

    private WidgetService.BoundConnection widgetConnection;
    private Intent svcIntent;
    /**
     * After prepareBitmap, its scale, left and top (plus any frame offsets) are read by onTouch,
     * so it must reflect the bitmap last shown.
     */
    private WidgetCommon.ResizeSpec resizeSpec = new WidgetCommon.ResizeSpec();
    private SharedPreferences settings = null;
    private Resources resources = null;
    private boolean isBound = false;
    private boolean bindRequested = false;
    private boolean useFrame = false;

    SmartWatch1Client(final String hostAppPackageName, final Context context) {
        super(context, hostAppPackageName);

        // Matches the RGB_565 buffer used for the framed layout.
        resizeSpec.config = Bitmap.Config.RGB_565;

        resources = context.getApplicationContext().getResources();
        settings = BaseApp.getSharedPrefs(context);

        // The service connection and intent are created only when the host package differs from
        // this app; otherwise both stay null.
        if (!context.getPackageName().equals(hostAppPackageName)) {
            widgetConnection = new WidgetService.BoundConnection(this);
            svcIntent = new Intent(context, WidgetService.class);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Every instance equals every other, so a collection treats all clients of this type as
        // one entry.
        return o instanceof SmartWatch1Client;
    }

    @Override
    public void onStartRefresh() {
        if (DOLOG.value) Log.d(TAG, "startRefresh");

        // Reads the frame setting before listening, so useFrame is current from the first update;
        // this call also requests a refresh.
        onSharedPreferenceChanged(settings, "sw1_show_frame");
        settings.registerOnSharedPreferenceChangeListener(this);

        mContext.bindService(svcIntent, widgetConnection, Context.BIND_AUTO_CREATE);
        // bindRequested is tracked apart from isBound because a bind can be issued before any
        // connection arrives, and unbindService should only follow a bind.
        bindRequested = true;
    }

    @Override
    public void onStopRefresh() {
        if (DOLOG.value) Log.d(TAG, "stopRefesh");
        // unbindService does not deliver onServiceDisconnected, so the disconnect callback is
        // invoked directly while connected.
        if (isBound) {
            widgetConnection.onServiceDisconnected(new ComponentName(mContext, WidgetService.class));
        }
        if (bindRequested) {
            mContext.unbindService(widgetConnection);
            bindRequested = false;
        }
        settings.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onScheduledRefresh() {
        if (DOLOG.value) Log.d(TAG, "scheduledRefresh()");
        WidgetService.refresh("sony");
    }

    @Override
    public void onDestroy() {
        if (DOLOG.value) Log.d(TAG, "onDestroy");
        // Reuses the stop logic; the flags make a second call skip the disconnect and unbind
        // steps.
        onStopRefresh();
    }

    @Override
    public void onTouch(final int type, final int x, final int y) {
        if (DOLOG.value) Log.d(TAG, "onTouch " + type);

        if (! SmartWatchConst.ACTIVE_WIDGET_TOUCH_AREA.contains(x, y)) {
            if (DOLOG.value) Log.d(TAG, "Ignoring touch outside active area x: " + x + " y: " + y);
        } else {
            // Only touch events of type 0 are forwarded as taps.
            if (type == 0) {
                // Undoes the scaling, then the offset: with scale 0.5 and left 40, x = 60 becomes
                // 120 - 40 = 80.
                int localX = Math.round(x / resizeSpec.scale) - resizeSpec.left;
                int localY = Math.round(y / resizeSpec.scale) - resizeSpec.top;

                if (isBound) widgetConnection.tap(0, localX, localY);
            }
        }
    }

    @Override
    public boolean update(Bitmap bitmap, int widgetID) {
        boolean isValid = true;

        if (DOLOG.value) Log.d(TAG, "onUpdate");

        // If the bitmap is null, ignore the update
        if (bitmap != null) {
            // A real widget ID gets the frame; INVALID_APPWIDGET_ID, which reloadWidgetList sends
            // when the list is empty, falls through to the full-screen path.
            if (useFrame && (widgetID != AppWidgetManager.INVALID_APPWIDGET_ID)) {
                Bitmap frame;
                Bitmap icon;
                Bitmap widgetBitmap;
                BitmapFactory.Options frameOpts = new BitmapFactory.Options();

                // Prepare scaled frame and icon bitmaps
                Bitmap bufferBitmap = Bitmap.createBitmap(V1_WIDTH, V1_HEIGHT, Bitmap.Config.RGB_565);
                // Frame, icon and buffer all use the default density, so the resources are not
                // rescaled and the fixed pixel positions below fit.
                bufferBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                frameOpts.inDensity = DisplayMetrics.DENSITY_DEFAULT;
                frame = BitmapFactory.decodeResource(resources, R.drawable.widget_frame, frameOpts);
                icon = BitmapFactory.decodeResource(resources, R.drawable.sw1_widget_icon, frameOpts);

                resizeSpec.background = Color.BLACK;
                resizeSpec.width = 92; // 128 - (18 * 2);
                resizeSpec.height = 92; // 110 - (9 * 2);

                widgetBitmap = WidgetCommon.prepareBitmap(bitmap, resizeSpec);

                // Assemble on buffer and then show
                if (widgetBitmap != null) {
                    // Offsets inside the frame, kept in resizeSpec for touch mapping
                    resizeSpec.left += Math.round(18 / resizeSpec.scale);
                    // The frame offsets 18 and 9 are display pixels; dividing by scale converts
                    // them to widget-bitmap units, so with scale 0.5 left grows by 36 and taps
                    // still land on the widget.
                    resizeSpec.top += Math.round(9 / resizeSpec.scale);

                    Canvas canvas = new Canvas(bufferBitmap);
                    // Inside the 128x110 buffer the frame goes at (10,1), the 92x92 widget at
                    // (18,9) and the icon at (98,80), lower right.
                    canvas.drawBitmap(frame, 10, 1, null);
                    Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
                    canvas.drawBitmap(widgetBitmap, 18, 9, mPaint);
                    canvas.drawBitmap(icon, 98, 80, null);

                    showBitmap(bufferBitmap);
                }
            } else {
                // isValid is tested only on this path; the framed path returns true even when
                // nothing is shown.
                if (isValid = Utility.isValid(bitmap)) {
                    resizeSpec.width = V1_WIDTH;
                    resizeSpec.height = V1_HEIGHT;
                    // With no widget ID the bitmap is fitted whole rather than cropped.
                    resizeSpec.dontCrop = widgetID == AppWidgetManager.INVALID_APPWIDGET_ID;
                    bitmap = WidgetCommon.prepareBitmap(bitmap, resizeSpec);
                    showBitmap(bitmap);
                }
            }
        }

        return isValid;
    }

    @Override
    public void showBitmap(Bitmap bitmap) {
        if (DOLOG.value) Log.d(TAG, "showBitmap");
        // Null bitmaps, for example from prepareBitmap, are dropped rather than passed to the
        // host.
        if (bitmap != null) {
            super.showBitmap(bitmap);
        }
    }

    @Override
    public long getMinInterval() {
        // While started, refreshes run 200 to 500 ms apart; otherwise 1 minute to 1 hour.
        return mStarted ? 200L : 60000L;
    }

    @Override
    public long getMaxInterval() {
        return mStarted ? 500L : 3600000L;
    }

    @Override
    public boolean isConnected() {
        // Connection state is the static flag that ExtensionReceiver sets on any broadcast.
        return SonyLegacy.isConnected;
    }

    @Override
    public String getDeviceKey() {
        return "sony_sw1";
    }

    @Override
    public String getClientKey() {
        // The same key selects this device's widget list in reloadWidgetList.
        return getDeviceKey();
    }

    @Override
    public String toString() {
        return resources.getString(R.string.sony_sw1_short_name);
    }

    @Override
    public void onBound(boolean isBound) {
        this.isBound = isBound;
        if (isBound) widgetConnection.logConnection(false);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        switch (key) {
            case "sw1_show_frame":
                // A missing preference keeps the current value.
                useFrame = prefs.getBoolean(key, useFrame);
                WidgetService.refresh("sony");
                break;

            case "background_color_value":
                resizeSpec.background = settings.getInt(key, resizeSpec.background);
                WidgetService.refresh("sony");
                break;
        }
    }

    @Override
    public Integer[] reloadWidgetList() {
        Integer[] widgetList = WidgetCommon.getWidgetList(settings, getDeviceKey());

        if (DOLOG.value) Log.d(TAG, "reloadWidgetList: " + Arrays.toString(widgetList));
        // No configured widgets: request an update with the invalid ID, which update draws
        // unframed and uncropped.
        if (widgetList.length == 0) {
            WidgetService.update(AppWidgetManager.INVALID_APPWIDGET_ID, false);
        } else {
            // Only the first widget in the list is shown, and the background colour is reloaded
            // from settings before it is requested.
            resizeSpec.background = settings.getInt("background_color_value", resources.getInteger(R.integer.pref_background_color_value_default));
            WidgetService.update(widgetList[0], false);
        }
        return widgetList;
    }

    @Override
    public boolean shouldUpdate(int widgetID) {
        return true;
    }
}
