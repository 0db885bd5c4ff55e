/*
 * Launches the app's screens under Robolectric, through helpers shared with DevicesSetupTest, and
 * checks what they write to the shared preferences and to static fields. Devices with bound
 * widgets are set up through TestSupport before launch, and idle runs pending main thread work
 * after each UI change. The upgrade test writes settings in an older layout, sets the installed
 * version code and calls the application's onCreate again to run its migration.
 */
package com.lorraren;

import static com.lorraren.DevicesSetupTest.clickPref;
import static com.lorraren.DevicesSetupTest.idle;
import static com.lorraren.DevicesSetupTest.launch;
import static com.lorraren.DevicesSetupTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import name.raltelio.common.BaseApp;
import name.raltelio.common.widgets.SlidingTabsWidgetFragment;
import name.raltelio.common.widgets.WidgetCommon;

/** The main screen's device spinner and settings, and the app's upgrade migration. */
@RunWith(RobolectricTestRunner.class)
public class DevicesMainTest {
    private Context app;
    private SharedPreferences settings;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        settings = BaseApp.getSharedPrefs(app);
    }

    @Test
    public void spinnerSwitchesToTheOtherDevicesTabs() {
        // Two devices with two and one widgets, so the tab count tells which device is shown.
        TestSupport.addDevice(app, "gear_g1", TestSupport.bindWidget(app, "Weather"), TestSupport.bindWidget(app, "News"));
        TestSupport.addDevice(app, "sony_sw2", TestSupport.bindWidget(app, "Clock"));
        MainActivity main = launch(app);
        Spinner spinner = (Spinner) main.findViewById(R.id.device_spinner);
        SlidingTabsWidgetFragment tabs = (SlidingTabsWidgetFragment) main.getFragmentManager().findFragmentById(R.id.content);
        assertEquals(3, spinner.getCount()); // the two devices and "Select devices..."
        // The fragment starts on the second device added.
        assertEquals("sony_sw2", tabs.deviceKey);

        spinner.setSelection(0);
        idle();
        assertEquals("gear_g1", tabs.deviceKey);
        // The tab layout's first child is its strip of tabs, one for each of this device's two
        // widgets.
        assertEquals(2, ((ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildCount());
        // Choosing a device also stores it as the default.
        assertEquals("gear_g1", settings.getString("default_device", null));

        // The last entry opens device management instead of showing tabs.
        spinner.setSelection(2);
        idle();
        next(main, DeviceMgmtActivity.class);
    }

    @Test
    public void cropSettingReachesTheImagePreparation() {
        TestSupport.addDevice(app, "sony_sw2", TestSupport.bindWidget(app, "Clock"));
        MainActivity main = launch(app);
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        SettingsActivity settingsScreen = next(main, SettingsActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) settingsScreen.getFragmentManager().findFragmentById(R.id.content);
        // Cropping is on before the preference is touched.
        assertTrue(WidgetCommon.shouldCrop);

        // One click turns the crop preference off, and the static flag follows without a restart.
        clickPref(fragment, "crop");
        assertFalse(settings.getBoolean("crop", true));
        assertFalse(WidgetCommon.shouldCrop);
    }

    @Test
    public void roundSizingDialogStoresTheChoice() {
        // Opened with no device set up.
        SettingsActivity settingsScreen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        clickPref((PreferenceFragment) settingsScreen.getFragmentManager().findFragmentById(R.id.content), "sizing_screen");
        RoundSettingsActivity round = next(settingsScreen, RoundSettingsActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) round.getFragmentManager().findFragmentById(R.id.content);
        clickPref(fragment, "sizing_type");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the outside option in the dialog's own layout before confirming.
        dialog.findViewById(R.id.outside_area).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("outside", settings.getString("sizing_type", null));
        // The preference summary follows the stored choice.
        assertEquals(app.getString(R.string.sizing_outside_title), fragment.findPreference("sizing_type").getSummary());
    }

    /** An older version's settings, then the app starts as the newer version. */
    @Test
    public void upgradeMigratesTheOldSettings() {
        settings.edit().putString("background", "transparent")
                .putStringSet("activated", Collections.singleton("sony_sw1")).apply();
        // The installed version code becomes 2, which the migration records as
        // previous_app_version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        ((WWApp) app).onCreate();

        // The old single background string becomes two boolean flags and is removed.
        assertTrue(settings.getBoolean("background_transparent", false));
        assertFalse(settings.getBoolean("background_color", true));
        assertFalse(settings.contains("background"));
        // A screen shape is set, and the activated set keeps only the part of the old key before
        // its underscore.
        assertEquals("round", settings.getString("wear_screen_shape", null));
        assertTrue(WWApp.isActivated("sony"));
        assertTrue(settings.getStringSet("activated", null).contains("sony"));
        assertEquals(2, settings.getInt("previous_app_version", 0));
    }
}
