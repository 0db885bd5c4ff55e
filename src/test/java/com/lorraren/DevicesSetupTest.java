/*
 * Tests first-run setup on the welcome screen that the main screen opens when no device is
 * enabled. The class also provides static helpers that DevicesMgmtTest imports: installing
 * packages, running the main looper, launching and following activities, and reading dialog
 * titles. One test announces two devices while the welcome screen is open, picks one, and follows
 * the result back to the main screen's tabs. The other checks that a device type which fails
 * validation leaves its box and its preference false.
 */
package com.lorraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.greenrobot.event.EventBus;

import name.raltelio.common.BaseApp;
import name.raltelio.common.widgets.SlidingTabsWidgetFragment;

/** First setup in the welcome screen, opened by the main screen when no device is enabled. */
@RunWith(RobolectricTestRunner.class)
public class DevicesSetupTest {
    private Context app;
    private SharedPreferences settings;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        settings = BaseApp.getSharedPrefs(app);
        // the host apps of Sony's and Samsung's watches; Android Wear's and Glass's are missing
        install(app, "com.sonyericsson.extras.liveware");
        install(app, "com.samsung.android.app.watchmanager");
    }

    /**
     * Only the package name is set, which is enough for the package manager to report the package
     * as installed when looked up by name.
     */
    static void install(Context context, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    static void idle() {
        // Runs everything queued on the main looper, so posted fragment transactions and dialogs
        // happen before the caller's next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity launch(Context app) {
        // Uses the manifest's launcher intent, as a tap on the app icon would; setup() takes the
        // activity through create, start, resume and on to visible.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Consumes the most recent activity that `from` started. The assertion fails on a
        // different class, and a NullPointerException follows if nothing was started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Clicks a preference's row in the fragment's list, as a tap does. */
    static void clickPref(PreferenceFragment fragment, String key) {
        // Idles first so the preference list is bound before its rows are read; rows are matched
        // by identity with the fragment's Preference object.
        idle();
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) == fragment.findPreference(key)) {
                // The click goes through the list as a tap would, so the preference's own click
                // handling runs; the idle after it lets any resulting dialog show.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        fail("no row " + key);
    }

    static String dialogTitle() {
        // Reads the title view of the support library's alert layout, so this works only when the
        // latest dialog is a support AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Two watches connect while the welcome screen asks; the user goes on and picks the Gear first. */
    @Test
    public void firstSetupOpensTheMainScreenOnTheChosenDevice() {
        MainActivity main = launch(app);
        // Peeking leaves the intent queued, so next below can still consume it; the intent is kept
        // so the result can be handed back later.
        Intent welcomeIntent = shadowOf(main).peekNextStartedActivityForResult().intent;
        WelcomeActivity welcome = next(main, WelcomeActivity.class);
        PreferenceFragment first = (PreferenceFragment) welcome.getFragmentManager().findFragmentByTag("settings_fragment");
        // as the watches' clients announce them
        for (String key : new String[] {"sony_sw2", "gear_g1"}) {
            // Each device is registered and then announced on the default event bus, which
            // resetStatics cleared; the open welcome fragment ticks each device it is told about.
            WearableWidgetRunner.registerDevice(app, key);
            EventBus.getDefault().post(new WearableWidgetRunner.DeviceEvent(key));
        }
        assertTrue(((CheckBoxPreference) first.findPreference("gear_g1_enabled")).isChecked());
        assertTrue(((CheckBoxPreference) first.findPreference("sony_sw2_enabled")).isChecked());
        // wear stays unticked because no device of that type was announced.
        assertFalse(((CheckBoxPreference) first.findPreference("wear")).isChecked());

        // Going on shows one button per enabled device, each tagged with its key, which is how the
        // gear's button is found below.
        welcome.findViewById(R.id.positive_button).performClick();
        idle();
        LinearLayout buttons = (LinearLayout) welcome.findViewById(R.id.button_list);
        assertEquals(2, buttons.getChildCount());
        // Choosing a device stores it as default_device and finishes the welcome screen with a
        // result.
        buttons.findViewWithTag("gear_g1").performClick();
        assertTrue(welcome.isFinishing());
        assertEquals("gear_g1", settings.getString("default_device", null));

        // Delivered by hand because the two activities are built separately; MainActivity then
        // shows the gear's first-use notice.
        shadowOf(main).receiveResult(welcomeIntent, shadowOf(welcome).getResultCode(), shadowOf(welcome).getResultIntent());
        // the Gear's first-use notice, then the Gear's tabs
        assertEquals(app.getString(R.string.gear_w4g_notice), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Dismissing the notice and idling lets the main screen show the gear's tabs.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        SlidingTabsWidgetFragment tabs = (SlidingTabsWidgetFragment) main.getFragmentManager().findFragmentById(R.id.content);
        assertEquals("gear_g1", tabs.deviceKey);
        // Choosing the device also activated its type, keyed gear.
        assertTrue(WWApp.isActivated("gear"));
    }

    /** Checking Android Wear without its companion app: the failure dialog, and the box stays clear. */
    @Test
    public void typeThatFailsValidationIsNotEnabled() {
        MainActivity main = launch(app);
        WelcomeActivity welcome = next(main, WelcomeActivity.class);
        PreferenceFragment first = (PreferenceFragment) welcome.getFragmentManager().findFragmentByTag("settings_fragment");
        // With no companion installed, the wear box is already marked unsupported before any
        // click.
        CheckBoxPreference wear = (CheckBoxPreference) first.findPreference("wear");
        assertEquals(app.getString(R.string.device_not_supported), wear.getSummary());

        // The tap runs validation, which shows the failure dialog instead of ticking the box.
        clickPref(first, "wear");
        assertEquals(app.getString(R.string.no_wear_companion_title), dialogTitle());
        assertFalse(wear.isChecked());
        // The default of true means this passes only if false was actually stored, not merely if
        // the key was left unset.
        assertFalse(settings.getBoolean("wear_enabled", true));
    }
}
