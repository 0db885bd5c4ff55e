/*
 * Stands in for ControlExtension of Sony's SmartExtension Utils library (served by no registry).
 * Written from this project's callers: one control (a full screen app on the watch) per host app.
 * ExtensionService turns the host's intents into the on... callbacks; the protected methods turn
 * the extension's requests into intents to the host (Control API).
 */
package com.sonyericsson.extras.liveware.extension.util.control;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;

public abstract class ControlExtension {
    private static final String CONTROL = "com.sonyericsson.extras.aef.control.";

    protected final Context mContext;
    protected final String mHostAppPackageName;
    /** The watch takes pixels as they are: images for it are made without density scaling. */
    protected final BitmapFactory.Options mBitmapOptions;

    public ControlExtension(Context context, String hostAppPackageName) {
        mContext = context;
        mHostAppPackageName = hostAppPackageName;
        mBitmapOptions = new BitmapFactory.Options();
        mBitmapOptions.inDensity = DisplayMetrics.DENSITY_DEFAULT;
        mBitmapOptions.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
    }

    // Host to extension: called by ExtensionService.
    public void onStart() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onTouch(ControlTouchEvent event) {}

    /** direction: 0 up, 1 down, 2 left, 3 right. */
    public void onSwipe(int direction) {}

    /** action: 0 press, 1 release, 2 repeat. */
    public void onKey(int action, int keyCode, long timeStamp) {}

    public void onRequestListItem(int layoutReference, int listItemPosition) {}

    public void onListItemSelected(ControlListItem listItem) {}

    public void onMenuItemSelected(int menuItem) {}

    public void onActiveLowPowerModeChange(boolean lowPowerModeOn) {}

    // Extension to host.
    protected void clearDisplay() {
        sendToHostApp(new Intent(CONTROL + "CLEAR_DISPLAY"));
    }

    protected void showBitmap(Bitmap bitmap) {
        Intent intent = new Intent(CONTROL + "DISPLAY_DATA");
        intent.putExtra("data", ExtensionUtils.toPng(bitmap));
        intent.putExtra("x_offset", 0);
        intent.putExtra("y_offset", 0);
        sendToHostApp(intent);
    }

    /** The host inflates layoutId from this app's resources and fills it from layoutData. */
    protected void showLayout(int layoutId, Bundle[] layoutData) {
        Intent intent = new Intent(CONTROL + "PROCESS_LAYOUT");
        intent.putExtra("data_xml_layout", layoutId);
        if (layoutData != null) intent.putExtra("layout_data", layoutData);
        sendToHostApp(intent);
    }

    protected void sendListCount(int layoutReference, int listCount) {
        Intent intent = new Intent(CONTROL + "LIST_COUNT");
        intent.putExtra("layout_reference", layoutReference);
        intent.putExtra("list_count", listCount);
        sendToHostApp(intent);
    }

    protected void sendListPosition(int layoutReference, int listPosition) {
        Intent intent = new Intent(CONTROL + "LIST_MOVE");
        intent.putExtra("layout_reference", layoutReference);
        intent.putExtra("list_item_position", listPosition);
        sendToHostApp(intent);
    }

    /** Answers the host's request for one item (onRequestListItem) or replaces a shown one. */
    protected void sendListItem(ControlListItem item) {
        Intent intent = new Intent(CONTROL + "LIST_ITEM");
        intent.putExtra("layout_reference", item.layoutReference);
        intent.putExtra("data_xml_layout", item.dataXmlLayout);
        intent.putExtra("list_item_id", item.listItemId);
        intent.putExtra("list_item_position", item.listItemPosition);
        if (item.layoutData != null) intent.putExtra("layout_data", item.layoutData);
        sendToHostApp(intent);
    }

    /** Durations in ms; repeats -1 vibrates until stopped. */
    protected void startVibrator(int onDuration, int offDuration, int repeats) {
        Intent intent = new Intent(CONTROL + "VIBRATE");
        intent.putExtra("on_duration", onDuration);
        intent.putExtra("off_duration", offDuration);
        intent.putExtra("repeats", repeats);
        sendToHostApp(intent);
    }

    /** Each item holds "menuItemId" and "menuItemIcon" or "menuItemText"; the pick comes back in onMenuItemSelected. */
    protected void showMenu(Bundle[] menuItems) {
        Intent intent = new Intent(CONTROL + "MENU_SHOW");
        intent.putExtra("menuItems", menuItems);
        sendToHostApp(intent);
    }

    /** Asks the host to stop this control; the host answers with pause and stop. */
    protected void stopRequest() {
        sendToHostApp(new Intent(CONTROL + "STOP_REQUEST"));
    }

    private void sendToHostApp(Intent intent) {
        ExtensionUtils.sendToHostApp(mContext, mHostAppPackageName, intent);
    }
}
