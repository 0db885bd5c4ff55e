/*
 * Stands in for WidgetExtension of Sony's SmartExtension Utils library (served by no registry).
 * Written from this project's callers: the widget one host app shows in the watch's widget list
 * (Widget API). ExtensionService turns the host's intents into startRefresh, stopRefresh and
 * onTouch; showBitmap sends the widget image to the host.
 */
package com.sonyericsson.extras.liveware.extension.util.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;

public abstract class WidgetExtension {
    protected final Context mContext;
    protected final String mHostAppPackageName;
    /** True while the host shows the widget and wants images. */
    protected boolean mStarted = false;

    public WidgetExtension(Context context, String hostAppPackageName) {
        mContext = context;
        mHostAppPackageName = hostAppPackageName;
    }

    public final void startRefresh() {
        mStarted = true;
        onStartRefresh();
    }

    public final void stopRefresh() {
        mStarted = false;
        onStopRefresh();
    }

    public abstract void onStartRefresh();

    public abstract void onStopRefresh();

    /** A hook for refreshes on a timer; this stand-in schedules none. */
    public void onScheduledRefresh() {}

    /** Called when the service that holds this widget ends. */
    public void onDestroy() {}

    /** type: 0 short tap, 1 long tap; x and y in widget image pixels. */
    public void onTouch(int type, int x, int y) {}

    protected void showBitmap(Bitmap bitmap) {
        Intent intent = new Intent("com.sonyericsson.extras.aef.widget.IMAGE_UPDATE");
        intent.putExtra("widget_image_data", ExtensionUtils.toPng(bitmap));
        ExtensionUtils.sendToHostApp(mContext, mHostAppPackageName, intent);
    }
}
