/*
 * Stands in for ExtensionService of Sony's SmartExtension Utils library (served by no registry).
 * Written from this project's callers. The SmartConnect host apps (Liveware manager, SmartWatch
 * and SmartWatch 2 apps) broadcast to the extension's receiver, which hands each intent on to
 * this service. It registers the extension in the host's registration provider, reports the
 * accessory connection, and turns the Widget and Control API intents into the callbacks of one
 * WidgetExtension or ControlExtension per host app. It stops itself when no widget is refreshing
 * and no control runs, unless keepRunningWhenConnected() asks to stay while a watch is connected.
 */
package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.control.ControlListItem;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;
import com.sonyericsson.extras.liveware.extension.util.widget.WidgetExtension;

import java.util.HashMap;
import java.util.HashSet;

public abstract class ExtensionService extends Service {
    private static final String TAG = "ExtensionService";

    private static final String REGISTER_REQUEST = "com.sonyericsson.extras.liveware.aef.registration.EXTENSION_REGISTER_REQUEST";
    private static final String ACCESSORY_CONNECTION = "com.sonyericsson.extras.liveware.aef.registration.ACCESSORY_CONNECTION";
    private static final String WIDGET = "com.sonyericsson.extras.aef.widget.";
    private static final String CONTROL = "com.sonyericsson.extras.aef.control.";
    private static final Uri REGISTRATION = Uri.parse("content://com.sonyericsson.extras.liveware.aef.registration");

    /** The key this extension registers under; ExtensionUtils adds it to every intent to a host. */
    static String extensionKey;

    private final HashMap<String, WidgetExtension> widgets = new HashMap<>();
    private final HashSet<String> refreshing = new HashSet<>();
    private final HashMap<String, ControlExtension> controls = new HashMap<>();
    private boolean accessoryConnected = false;

    public ExtensionService(String extensionKey) {
        ExtensionService.extensionKey = extensionKey;
    }

    protected abstract RegistrationInformation getRegistrationInformation();

    protected abstract boolean keepRunningWhenConnected();

    protected void onConnectionChanged(boolean connected) {}

    public abstract WidgetExtension createWidgetExtension(String hostAppPackageName);

    public abstract ControlExtension createControlExtension(String hostAppPackageName);

    @Override
    public void onDestroy() {
        for (WidgetExtension widget : widgets.values()) widget.onDestroy();
        widgets.clear();
        refreshing.clear();
        controls.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            String host = intent.getStringExtra("aha_package_name");
            if (REGISTER_REQUEST.equals(action) || Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                // The stub runs register() here, on the thread that delivers onStartCommand (the
                // main thread), and so queries and writes the host's provider directly on it; the
                // library does its registration in a background task instead.
                register();
            } else if (ACCESSORY_CONNECTION.equals(action)) {
                accessoryConnected = intent.getIntExtra("connnection_status", 0) == 1;
                onConnectionChanged(accessoryConnected);
            } else if (action.startsWith(WIDGET) && host != null) {
                onWidgetIntent(action.substring(WIDGET.length()), host, intent);
            } else if (action.startsWith(CONTROL) && host != null) {
                onControlIntent(action.substring(CONTROL.length()), host, intent);
            }
        }
        if (refreshing.isEmpty() && controls.isEmpty()
                && !(accessoryConnected && keepRunningWhenConnected())) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    private void onWidgetIntent(String name, String host, Intent intent) {
        WidgetExtension widget = widgets.get(host);
        if (widget == null && name.equals("START_REFRESH_IMAGE_REQUEST")) {
            widget = createWidgetExtension(host);
            if (widget != null) widgets.put(host, widget);
        }
        if (widget == null) return;
        switch (name) {
            case "START_REFRESH_IMAGE_REQUEST":
                refreshing.add(host);
                widget.startRefresh();
                break;
            case "STOP_REFRESH_IMAGE_REQUEST":
                refreshing.remove(host);
                widget.stopRefresh();
                break;
            case "ONTOUCH":
                widget.onTouch(intent.getIntExtra("widget_event_type", 0),
                        intent.getIntExtra("widget_event_x_pos", 0),
                        intent.getIntExtra("widget_event_y_pos", 0));
                break;
        }
    }

    private void onControlIntent(String name, String host, Intent intent) {
        ControlExtension control = controls.get(host);
        if (control == null && name.equals("START")) {
            control = createControlExtension(host);
            if (control != null) controls.put(host, control);
        }
        if (control == null) return;
        // Control actions not named in this switch are dropped here. The library also passes
        // further Control API events, such as object clicks and errors, on to the
        // ControlExtension.
        switch (name) {
            case "START":
                control.onStart();
                break;
            case "RESUME":
                control.onResume();
                break;
            case "PAUSE":
                control.onPause();
                break;
            case "STOP":
                controls.remove(host);
                control.onStop();
                break;
            case "KEY_EVENT":
                control.onKey(intent.getIntExtra("event_type", 0), intent.getIntExtra("key_code", 0),
                        intent.getLongExtra("timestamp", 0));
                break;
            case "TOUCH_EVENT":
                control.onTouch(new ControlTouchEvent(intent.getIntExtra("action", 0),
                        intent.getIntExtra("x_pos", 0), intent.getIntExtra("y_pos", 0)));
                break;
            case "SWIPE_EVENT":
                control.onSwipe(intent.getIntExtra("direction", 0));
                break;
            case "LIST_REQUEST_ITEM":
                control.onRequestListItem(intent.getIntExtra("layout_reference", -1),
                        intent.getIntExtra("list_item_position", -1));
                break;
            case "LIST_ITEM_SELECTED":
                ControlListItem item = new ControlListItem();
                item.layoutReference = intent.getIntExtra("layout_reference", -1);
                item.listItemId = intent.getIntExtra("list_item_id", -1);
                item.listItemPosition = intent.getIntExtra("list_item_position", -1);
                control.onListItemSelected(item);
                break;
            case "MENU_ITEM_SELECTED":
                control.onMenuItemSelected(intent.getIntExtra("menuItemId", -1));
                break;
            case "ACTIVE_POWER_SAVE_MODE_STATUS_CHANGED":
                control.onActiveLowPowerModeChange(intent.getIntExtra("active_power_mode_status", 0) == 1);
                break;
        }
    }

    /**
     * Writes the extension's row into the host's extensions table, then one registration row for
     * each host app whose widget or control API is at least the version the extension needs.
     */
    private void register() {
        RegistrationInformation info = getRegistrationInformation();
        ContentResolver resolver = getContentResolver();
        Uri extensions = Uri.withAppendedPath(REGISTRATION, "extensions");
        Uri registrations = Uri.withAppendedPath(REGISTRATION, "registrations");
        String[] packageArgs = {getPackageName()};
        try {
            ContentValues values = info.getExtensionRegistrationConfiguration();
            long extensionId = -1;
            Cursor cursor = resolver.query(extensions, new String[]{"_id"}, "packageName = ?", packageArgs, null);
            if (cursor == null) {
                Log.w(TAG, "register: no host registration provider");
                return;
            }
            try {
                if (cursor.moveToFirst()) extensionId = cursor.getLong(0);
            } finally {
                cursor.close();
            }
            if (extensionId < 0) {
                Uri row = resolver.insert(extensions, values);
                if (row == null) return;
                extensionId = ContentUris.parseId(row);
            } else {
                resolver.update(extensions, values, "packageName = ?", packageArgs);
            }

            Cursor hosts = resolver.query(Uri.withAppendedPath(REGISTRATION, "host_application"),
                    new String[]{"packageName", "widgetApiVersion", "controlApiVersion", "sensorApiVersion"},
                    null, null, null);
            if (hosts == null) return;
            try {
                while (hosts.moveToNext()) {
                    int widgetApi = apiVersion(info.getRequiredWidgetApiVersion(), hosts.getInt(1));
                    int controlApi = apiVersion(info.getRequiredControlApiVersion(), hosts.getInt(2));
                    int sensorApi = apiVersion(info.getRequiredSensorApiVersion(), hosts.getInt(3));
                    if (widgetApi == 0 && controlApi == 0 && sensorApi == 0) continue;
                    ContentValues registration = new ContentValues();
                    registration.put("extensionId", extensionId);
                    registration.put("hostAppPackageName", hosts.getString(0));
                    registration.put("widgetApiVersion", widgetApi);
                    registration.put("controlApiVersion", controlApi);
                    registration.put("sensorApiVersion", sensorApi);
                    registration.put("lowPowerSupport", info.supportsLowPowerMode() ? 1 : 0);
                    String[] args = {Long.toString(extensionId), hosts.getString(0)};
                    if (resolver.update(registrations, registration, "extensionId = ? AND hostAppPackageName = ?", args) == 0) {
                        resolver.insert(registrations, registration);
                    }
                }
            } finally {
                hosts.close();
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // no Liveware manager, or this app lacks the extension permission
            Log.w(TAG, "register failed", e);
        }
    }

    /** The version registered for one API: the one required, if the host offers at least that. */
    private static int apiVersion(int required, int hostVersion) {
        return required > 0 && hostVersion >= required ? required : 0;
    }
}
