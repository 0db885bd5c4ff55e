package com.lorraren;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import name.raltelio.common.BaseApp;
import name.raltelio.common.widgets.WidgetCommon;

/**
 * What the tests share: the app keeps singletons in static fields, which outlive the Application
 * Robolectric makes for each test, so each test starts by clearing them; and widgets of a test
 * provider, bound as the system would bind them.
 */
public final class TestSupport {
    private static int nextWidgetId = 100;

    private TestSupport() {}

    /** Clears the static state the app keeps between Application instances. */
    public static void resetStatics() throws Exception {
        set("name.raltelio.common.widgets.WidgetRunner", "instance", null);
        clear("name.raltelio.common.widgets.WidgetRunner", "KNOWN_DEVICES");
        set("name.raltelio.common.widgets.WidgetHostWrapper", "instance", null);
        set("name.raltelio.common.widgets.WidgetService", "instance", null);
        clear("name.raltelio.common.widgets.WidgetService", "connections");
        set("name.raltelio.common.widgets.SlidingTabsWidgetFragment", "maxWidgets", null);
        set("com.lorraren.sony.SonyLegacy", "instance", null);
        set("com.lorraren.sony.SonyLegacy", "isConnected", false);
        set("com.lorraren.google.GlassClient", "instance", null);
        set("com.lorraren.samsung.GearClientType", "instance", null);
        clear("com.lorraren.google.WearClientType", "CONNECTED_CLIENTS");
        set("com.lorraren.google.WearClientType", "capabilityTracker", null);
        set("de.greenrobot.event.EventBus", "defaultInstance", null);
    }

    private static Field field(String className, String name) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void set(String className, String name, Object value) throws Exception {
        field(className, name).set(null, value);
    }

    private static void clear(String className, String name) throws Exception {
        Object value = field(className, name).get(null);
        if (value instanceof Map) ((Map<?, ?>) value).clear();
        else ((Collection<?>) value).clear();
    }

    /** Installs a resizable test provider with this label and binds a new widget id to it. */
    public static int bindWidget(Context context, String label) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context.getPackageName(), "test.Widget" + label);
        info.label = label;
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = context.getPackageName();
        info.providerInfo.name = info.provider.getClassName();
        info.initialLayout = android.R.layout.simple_list_item_1;
        info.minWidth = info.minHeight = 100;
        info.resizeMode = AppWidgetProviderInfo.RESIZE_BOTH;
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        shadowOf(manager).addInstalledProvider(info);
        int id = nextWidgetId++;
        shadowOf(manager).addBoundWidget(id, info);
        return id;
    }

    /** Registers a device, enabled, activated and chosen, showing these widgets. */
    public static void addDevice(Context context, String deviceKey, Integer... widgetIds) {
        WearableWidgetRunner.registerDevice(context, deviceKey);
        WWApp.activate(context, deviceKey, true);
        WidgetCommon.putWidgetList(BaseApp.getSharedPrefs(context), deviceKey, widgetIds);
        BaseApp.getSharedPrefs(context).edit().putString("default_device", deviceKey).apply();
    }
}
