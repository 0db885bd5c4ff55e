/*
 * Runs a Gear peer against the app as it launches. setUp turns crop off, binds one clock widget
 * under "gear", launches MainActivity, builds each service it started, and has the peer request a
 * connection to GearClientType. Messages to the phone are JSON objects with id, index, action and
 * data, sent on CHANNEL. receive idles the main looper, collects what the phone sent, and returns
 * the first message of the wanted action while keeping the rest for later calls. The tests cover
 * handshake registration, the widget list, update images at the Gear's size, settings pushes,
 * scaled taps, disconnects and the version gate.
 */
package com.lorraren.samsung;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorraren.MainActivity;
import com.lorraren.R;
import com.lorraren.TestSupport;
import com.lorraren.WearableWidgetRunner;
import com.samsung.android.sdk.accessory.SAPeerAccessory;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import name.raltelio.common.BaseApp;
import name.raltelio.common.widgets.WidgetCommon;
import name.raltelio.common.widgets.WidgetHostView;
import name.raltelio.common.widgets.WidgetHostWrapper;
import name.raltelio.common.widgets.WidgetService;

/**
 * A Gear, played through the accessory stand-in, against the app as it starts: the user's Gear
 * entry shows one widget; the app starts the Gear agent, the Gear connects and speaks its JSON.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GearClientTest {
    /**
     * Every message the test sends goes on this channel.
     */
    private static final int CHANNEL = 4546;

    private Context app;
    private int clock;
    private SAPeerAgent gear;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        // Static and may have been left false by another test, so it is set back to true.
        GearClient.deviceVersionOK = true;
        // SAAgent's static AGENTS map is cleared by reflection so no agent from an earlier test
        // answers the peer.
        Field agents = Class.forName("com.samsung.android.sdk.accessory.SAAgent").getDeclaredField("AGENTS");
        agents.setAccessible(true);
        ((Map<?, ?>) agents.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        // Written before the app starts, so the first image is made with crop off.
        BaseApp.getSharedPrefs(app).edit().putBoolean("crop", false).apply();
        clock = TestSupport.bindWidget(app, "Clock");
        TestSupport.addDevice(app, "gear", clock);

        // The app starts; Android then starts the services it asked for.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        Class<?> agent = null;
        // Drains every service the launch started. An intent without a component gets an empty
        // name and matches neither branch.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = started.getComponent() == null ? "" : started.getComponent().getClassName();
            if (name.equals(GearClientType.class.getName())) {
                agent = Robolectric.buildService(GearClientType.class, started).create().startCommand(0, 1).get().getClass();
            } else if (name.equals(WidgetService.class.getName())) {
                WidgetService service = Robolectric.buildService(WidgetService.class, started).create().startCommand(0, 1).get();
                // Later binds to WidgetService get this instance's binder.
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                        new ComponentName(app, WidgetService.class), service.onBind(started));
            }
        }
        assertEquals(GearClientType.class, agent);

        gear = new SAPeerAgent(new SAPeerAccessory("12:34:56:78:9A:BC", "SM-R760"));
        // The connection request finds the agent by name; true means an agent was registered to
        // take it.
        assertTrue(gear.requestServiceConnection("GearClientType"));
        // Lets the agent finish accepting the connection on the main looper.
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action, int id, int index, JSONObject data) throws Exception {
        JSONObject message = new JSONObject().put("id", id).put("index", index).put("action", action).put("data", data);
        // Sent as the string's bytes in the platform default charset.
        gear.send(CHANNEL, message.toString().getBytes());
        idle();
    }

    private void handshake(String gearVersion, int width, int height) throws Exception {
        send("action_handshake", 0, 0, new JSONObject().put("extra_local", gearVersion).put("extra_remote", "1.0")
                .put("extra_x", width).put("extra_y", height).put("extra_shape", "rectangular").put("extra_watchface", false));
    }

    /** Messages the Gear got and no receive has taken yet: each goes out on its own thread. */
    private final List<JSONObject> received = new ArrayList<>();

    /** The data of the next message of this action the phone sends to the Gear. */
    private JSONObject receive(String action) throws Exception {
        // Up to 50 rounds; each advances the looper 100 ms, then takes every pending message,
        // waiting up to 50 for each.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (byte[] bytes; (bytes = gear.receive(50)) != null; ) received.add(new JSONObject(new String(bytes)));
            for (JSONObject message : received) {
                if (action.equals(message.getString("action"))) {
                    // Removing inside the loop is allowed only because the method returns at once;
                    // continuing to iterate would throw ConcurrentModificationException.
                    received.remove(message);
                    return message;
                }
            }
        }
        fail("no " + action + " sent");
        return null;
    }

    @Test
    public void handshakeRegistersTheGearAndSendsItsWidgetList() throws Exception {
        handshake("2.1.0", 360, 360);
        assertEquals("1.0", receive("action_handshake").getJSONObject("data").getString("extra_local"));
        JSONObject data = receive("action_count").getJSONObject("data");
        assertEquals(clock, data.getJSONArray("extra_id_list").getInt(0));
        assertEquals("Clock", data.getJSONArray("extra_name_list").getString(0));
        // The key and stored name both end in 9ABC, the last two octets of the peer's address
        // without the colon.
        assertEquals("gear_9ABC", WearableWidgetRunner.getInstance(app).getEnabledDeviceKeys().get(0));
        assertEquals("Gear S3 (9ABC)", BaseApp.getSharedPrefs(app).getString("gear_9ABC_name", null));
        assertTrue(GearClientType.getInstance(app).isConnected(app));
    }

    @Test
    public void updateRequestSendsTheImageAtTheGearsSize() throws Exception {
        // An update before any handshake carries the handshake's data and is answered with the image.
        send("action_update", clock, 0, new JSONObject().put("extra_local", "2.1.0").put("extra_remote", "1.0")
                .put("extra_x", 360).put("extra_y", 320).put("extra_shape", "rectangular"));
        JSONObject update = receive("action_update");
        assertEquals(clock, update.getInt("id"));
        byte[] png = Base64.decode(update.getJSONObject("data").getString("extra_image"), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The image matches the 360 x 320 the request carried.
        assertEquals(360, image.getWidth());
        assertEquals(320, image.getHeight());
    }

    @Test
    public void gearWithNoWidgetsGetsTheNoWidgetsText() throws Exception {
        // An empty widget list for this Gear is stored before it connects, so the phone answers
        // with text instead of widgets.
        WidgetCommon.putWidgetList(BaseApp.getSharedPrefs(app), "gear_9ABC", new Integer[0]);
        handshake("2.1.0", 360, 360);
        // The two no-widgets strings, joined by a blank line.
        assertEquals(app.getString(R.string.no_widgets_1) + "\n\n" + app.getString(R.string.no_widgets_2),
                receive("action_message").getJSONObject("data").getString("extra_text"));
    }

    @Test
    public void changedSettingGoesToTheGear() throws Exception {
        handshake("2.1.0", 360, 360);
        // The default setting arrives in milliseconds, as 60,000.
        assertEquals(60_000, receive("action_settings").getJSONObject("data").getInt("gear_clock_interval"));
        BaseApp.getSharedPrefs(app).edit().putString("gear_clock_interval", "30").apply();
        // The stored "30" is sent as 30 x 1000 = 30,000.
        assertEquals(30_000, receive("action_settings").getJSONObject("data").getInt("gear_clock_interval"));
    }

    @Test
    public void tapLandsInTheWidgetAtTheScaledPoint() throws Exception {
        WidgetHostView view = WidgetHostWrapper.getInstance(app).getView(app, clock);
        // Holds -1 until a DOWN arrives, so a dropped tap fails the final check.
        final int[] down = {-1, -1};
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    down[0] = (int) event.getX();
                    down[1] = (int) event.getY();
                }
                return true;
            }
        });
        // The Gear's screen is the widget at twice its size.
        handshake("2.1.0", view.getWidth() * 2, view.getHeight() * 2);
        // Waiting for the first image keeps the tap from arriving before the Gear's size is known.
        receive("action_update");
        send("action_tap", clock, 0, new JSONObject().put("extra_x", 100).put("extra_y", 60));
        // At twice the widget's size, the Gear point 100,60 lands at 50,30 in the widget.
        assertArrayEquals(new int[] {50, 30}, down);
    }

    @Test
    public void tapOrSwipeAfterTheGearsDisconnectMessageIsDropped() throws Exception {
        handshake("2.1.0", 360, 360);
        receive("action_count");
        // The Gear app leaves the widgets: the phone unbinds its widget link, the Gear stays connected.
        send("action_disconnect", 0, 0, new JSONObject());
        send("action_tap", clock, 0, new JSONObject().put("extra_x", 100).put("extra_y", 60));
        send("action_swipe", clock, 0, new JSONObject().put("extra_x", 1).put("extra_y", 0));
        // The tap and swipe after the disconnect must not throw, and the Gear link itself stays
        // up.
        assertTrue(GearClientType.getInstance(app).isConnected(app));
    }

    @Test
    public void oldGearAppGetsTheIncompatibilityDialog() throws Exception {
        handshake("1.2.0", 360, 360);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Skips started activities without extra_action until the incompatibility start is found.
        while (started != null && !started.hasExtra("extra_action")) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The expected extra_action is 2, as MainActivity is expected to receive it.
        assertEquals(2, started.getIntExtra("extra_action", 0));

        // MainActivity shows the dialog as it starts.
        Robolectric.buildActivity(MainActivity.class, started).create().start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.gear_old_version),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void lostConnectionMarksTheGearDisconnected() throws Exception {
        handshake("2.1.0", 360, 360);
        receive("action_count");
        // The peer drops the link from its side.
        gear.disconnect(1);
        idle();
        assertFalse(GearClientType.getInstance(app).isConnected(app));
        // With the only Gear gone, no service is left to start.
        assertEquals(0, WearableWidgetRunner.getInstance(app).startOrStopService(app).length);
    }
}
