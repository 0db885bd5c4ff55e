/*
 * Checks what the app does at launch: the Application is WWApp and the launcher intent names
 * MainActivity, a user with no devices is sent on to the welcome screen, and an enabled device
 * with widgets opens on that device's tab strip.
 */
package com.lorraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import name.raltelio.common.widgets.SlidingTabsWidgetFragment;

/** The app's start: WWApp, then the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
    }

    private MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher activity is not MainActivity, before the activity
        // is built.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void newUserGetsTheWelcomeScreen() {
        assertEquals(WWApp.class, app.getClass());
        MainActivity main = launch();
        // With nothing set up, the first activity MainActivity starts is the welcome screen.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void enabledDeviceShowsItsWidgetTabs() {
        // Registers sony_sw2 with two bound widgets and makes it default_device, so launch skips
        // the welcome screen.
        TestSupport.addDevice(app, "sony_sw2", TestSupport.bindWidget(app, "Clock"), TestSupport.bindWidget(app, "Weather"));
        MainActivity main = launch();
        SlidingTabsWidgetFragment tabs = (SlidingTabsWidgetFragment) main.getFragmentManager().findFragmentById(R.id.content);
        assertEquals("sony_sw2", tabs.deviceKey);
        // The tab strip is the first child of the sliding-tabs view, with one text tab per widget
        // showing its provider label in list order: Clock, then Weather.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals(2, strip.getChildCount());
        assertEquals("Clock", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("Weather", ((TextView) strip.getChildAt(1)).getText().toString());
    }
}
