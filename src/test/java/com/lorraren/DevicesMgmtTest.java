/*
 * Tests the device screen that the main screen's menu opens: enabling a device from its list row
 * and handing that result back, opening settings for a device type, and building or removing link
 * groups. setUp first clears the app's static singletons. It then installs two host packages,
 * binds two test widgets, and registers gear_g1 (showing the weather widget) and then sony_sw2
 * (showing the clock widget). Each test launches MainActivity, opens DeviceMgmtActivity through
 * openDevices, drives rows, menus and dialogs, and checks shared preferences. The main looper is
 * idled after navigation so that queued fragment transactions and dialogs have taken effect before
 * the next assertion.
 */
package com.lorraren;

import static com.lorraren.DevicesSetupTest.dialogTitle;
import static com.lorraren.DevicesSetupTest.idle;
import static com.lorraren.DevicesSetupTest.launch;
import static com.lorraren.DevicesSetupTest.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.lorraren.sony.SonySettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import name.raltelio.common.BaseApp;
import name.raltelio.common.widgets.SlidingTabsWidgetFragment;
import name.raltelio.common.widgets.WidgetCommon;

/** The device screen, opened from the main screen's devices item: devices, type settings, linking. */
@RunWith(RobolectricTestRunner.class)
public class DevicesMgmtTest {
    private Context app;
    private SharedPreferences settings;
    /**
     * Ids returned by TestSupport.bindWidget come from a static counter that is never reset, so
     * their values differ between tests; the tests only compare them.
     */
    private int clock, weather;

    @Before
    public void setUp() throws Exception {
        // Must come first: the app keeps singletons in static fields that outlive the previous
        // test's Application.
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        settings = BaseApp.getSharedPrefs(app);
        // Only these two host packages are installed and no companion for the wear type, which
        // typeSettingsOpenOnlyForATypeThatValidates depends on.
        DevicesSetupTest.install(app, "com.sonyericsson.extras.liveware");
        DevicesSetupTest.install(app, "com.samsung.android.app.watchmanager");
        clock = TestSupport.bindWidget(app, "Clock");
        weather = TestSupport.bindWidget(app, "Weather");
        // The gear is added first and sony_sw2 last.
        TestSupport.addDevice(app, "gear_g1", weather);
        settings.edit().putBoolean("real_gear_connection", true).apply(); // as when gear_g1 connected
        // addDevice writes default_device on each call, so this later call leaves sony_sw2 as the
        // device the main screen opens on.
        TestSupport.addDevice(app, "sony_sw2", clock);
    }

    /**
     * Clicks the menu item, builds the activity from the intent that click started, and idles so
     * the device list fragment is attached before any row is looked up.
     */
    private DeviceMgmtActivity openDevices(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_devices);
        DeviceMgmtActivity mgmt = next(main, DeviceMgmtActivity.class);
        idle();
        return mgmt;
    }

    /** The row (a fresh view from the list's adapter) showing this key. */
    private View row(Activity mgmt, String key) {
        // Items are matched to the key by equals. Passing a null convertView to getView builds a
        // new row, so its tick comes only from the item's stored state.
        ListView list = (ListView) mgmt.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++)
            if (key.equals(list.getItemAtPosition(i))) return list.getAdapter().getView(i, null, list);
        // fail throws, so the return below is never reached.
        fail("no row " + key);
        return null;
    }

    @Test
    public void enabledDeviceIsHandedBackToTheMainScreen() {
        // The gear starts disabled so that the click below is the thing that enables it.
        settings.edit().putBoolean("gear_g1_enabled", false).apply();
        MainActivity main = launch(app);
        DeviceMgmtActivity mgmt = openDevices(main);
        CheckBox gear = (CheckBox) row(mgmt, "gear_g1").findViewById(R.id.label);
        assertFalse(gear.isChecked());
        // The click writes gear_g1_enabled and sets RESULT_OK on the device screen, and both are
        // read straight after without idling.
        gear.performClick();
        assertTrue(settings.getBoolean("gear_g1_enabled", false));
        assertEquals(Activity.RESULT_OK, shadowOf(mgmt).getResultCode());

        // The two activities are built separately, so the device screen's result intent is
        // delivered to the main screen by hand; the gear then replaces sony_sw2 as both the shown
        // device and default_device.
        shadowOf(main).receiveResult(new Intent(app, DeviceMgmtActivity.class), Activity.RESULT_OK, shadowOf(mgmt).getResultIntent());
        idle();
        SlidingTabsWidgetFragment tabs = (SlidingTabsWidgetFragment) main.getFragmentManager().findFragmentById(R.id.content);
        assertEquals("gear_g1", tabs.deviceKey);
        assertEquals("gear_g1", settings.getString("default_device", null));
    }

    /** A row the list hands back for another device shows that device's tick and acts on nothing. */
    @Test
    public void reusedRowShowsItsDeviceWithoutEnablingIt() {
        // The gear is unticked and sony_sw2, from setUp, is ticked, so the two rows differ.
        settings.edit().putBoolean("gear_g1_enabled", false).apply();
        DeviceMgmtActivity mgmt = openDevices(launch(app));
        ListView list = (ListView) mgmt.findViewById(android.R.id.list);
        // Walks positions until the item equals sony_sw2.
        int sony = 0;
        while (!"sony_sw2".equals(list.getItemAtPosition(sony))) sony++;
        // scrolled: the Gear's unticked row comes back for the ticked SmartWatch 2
        View reused = list.getAdapter().getView(sony, row(mgmt, "gear_g1"), list);
        // The recycled gear row must show sony_sw2's tick without firing the checkbox listener; a
        // result code still at RESULT_CANCELED shows that no device was enabled.
        assertTrue(((CheckBox) reused.findViewById(R.id.label)).isChecked());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mgmt).getResultCode());
    }

    @Test
    public void typeSettingsOpenOnlyForATypeThatValidates() {
        DeviceMgmtActivity mgmt = openDevices(launch(app));
        // Type rows are keyed by type (sony, wear) next to the device rows. The sony type
        // validates because its host package is installed, so its settings fragment replaces the
        // list and the action bar title names the type.
        row(mgmt, "sony").findViewById(R.id.settings).performClick();
        idle();
        assertTrue(mgmt.getFragmentManager().findFragmentById(R.id.content) instanceof SonySettingsFragment);
        assertEquals(app.getString(R.string.device_settings_title, app.getString(R.string.sony_legacy_short_name)),
                mgmt.getSupportActionBar().getTitle());

        // Home returns to the device list before the next row is looked up.
        shadowOf(mgmt).clickMenuItem(android.R.id.home);
        idle();
        // The wear type fails validation, so a dialog opens instead and the list fragment stays in
        // place.
        row(mgmt, "wear").findViewById(R.id.settings).performClick();
        idle();
        assertEquals(app.getString(R.string.no_wear_companion_title), dialogTitle());
        assertTrue(mgmt.getFragmentManager().findFragmentById(R.id.content) instanceof DeviceListFragment);
    }

    /**
     * Opens the link screen from the device screen's menu; idling applies the fragment replace
     * before the content container is read.
     */
    private LinkFragment openLinking(DeviceMgmtActivity mgmt) {
        shadowOf(mgmt).clickMenuItem(R.id.menu_link);
        idle();
        return (LinkFragment) mgmt.getFragmentManager().findFragmentById(R.id.content);
    }

    /** Ticks these items in the group editor and saves. */
    private void editGroup(int... items) {
        // Works on whichever dialog was shown last, so the caller must have just opened the group
        // editor; the items are list positions.
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = editor.getListView();
        // the rows as shown, which carry the ticks of the group's members into the list
        for (int i = 0; i < list.getCount(); i++) list.getAdapter().getView(i, null, list);
        // Each click toggles an item, so passing an entry that is already ticked unticks it.
        for (int item : items) list.performItemClick(null, item, item);
        // The positive button saves the group, and idling lets the follow-up work queued on the
        // looper run.
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void linkedDevicesShareOneWidgetList() {
        MainActivity main = launch(app);
        LinkFragment linking = openLinking(openDevices(main));
        linking.getActivity().findViewById(R.id.add_btn).performClick();
        // The first group is numbered 1 in the editor's title.
        assertEquals(app.getString(R.string.link_group_header, 1), dialogTitle());
        // Ticks the first two entries; the asserts below show that these are the two registered
        // devices.
        editGroup(0, 1);

        assertEquals(1, settings.getInt("gear_g1_link_group", 0));
        assertEquals(1, settings.getInt("sony_sw2_link_group", 0));
        // The merged list is the gear's weather widget followed by sony_sw2's clock widget, and
        // both devices read that same list.
        Integer[] both = {weather, clock};
        assertArrayEquals(both, WidgetCommon.getWidgetList(settings, "gear_g1"));
        assertArrayEquals(both, WidgetCommon.getWidgetList(settings, "sony_sw2"));
        // One group gives one row on the link screen.
        assertEquals(1, linking.getListAdapter().getCount());
    }

    /** The badge of a linked device opens its group; emptied, group 1 is free for the next group. */
    @Test
    public void removingAGroupFreesItsNumber() {
        // Seeds two groups directly: the gear in group 1 with its list stored under link_group_1,
        // and sony_sw2 alone in group 2 with no list stored.
        settings.edit().putInt("gear_g1_link_group", 1).putInt("sony_sw2_link_group", 2).apply();
        WidgetCommon.putWidgetList(settings, "link_group_1", new Integer[] {weather});
        DeviceMgmtActivity mgmt = openDevices(launch(app));
        // The link badge on the gear's row opens group 1's editor directly.
        row(mgmt, "gear_g1").findViewById(R.id.link_group).performClick();
        assertEquals(app.getString(R.string.link_group_header, 1), dialogTitle());
        editGroup(0); // untick the Gear
        // Emptying group 1 removes both its list and the gear's membership key, while group 2 is
        // left untouched.
        assertFalse(settings.contains("link_group_1"));
        assertFalse(settings.contains("gear_g1_link_group"));
        assertEquals(2, settings.getInt("sony_sw2_link_group", 0));

        LinkFragment linking = openLinking(mgmt);
        // Only group 2 is still listed, yet a new group is titled 1 again, so a freed number is
        // reused.
        assertEquals(1, linking.getListAdapter().getCount());
        mgmt.findViewById(R.id.add_btn).performClick();
        assertEquals(app.getString(R.string.link_group_header, 1), dialogTitle());
    }
}
