/*
 * Runs the watch app under Robolectric at a 320 by 320 watch size, with a script that plays the
 * phone feeding count and update packets into DataConnectionService. The tests then check
 * WearWidgetActivity's pages, the watch face's drawing and swipe, the tap packet sent back, and
 * the settings screen. setUp clears the service's static image, id and timing state, then routes
 * bindService to the single service instance, so the activity and watch face share it. The phone
 * replay test feeds every send the watch recorded into the phone's own listener.
 */
package com.lorraren.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorraren.R;
import com.lorraren.TestSupport;
import com.lorraren.google.WearClient;
import com.lorraren.google.WearDeviceListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import name.raltelio.common.BaseApp;
import name.raltelio.common.WidgetPacket;
import name.raltelio.common.widgets.WidgetCommon;

/** The watch app: the phone's widgets on its pages and watch face, and the taps it sends back. */
@RunWith(WearTestRunner.class)
@Config(qualifiers = "w320dp-h320dp-watch-mdpi")
public class WearWatchTest {
    private Application app;
    /**
     * Created once per test in setUp; the activity and the watch face both reach this instance
     * through the bind mapping set up there.
     */
    private DataConnectionService service;
    /**
     * Holds what the service sends: tests read its packets() for decoded packets and its calls for
     * the raw send arguments.
     */
    private WearHost.ApiClient host;

    @Before
    public void setUp() throws Exception {
        // Static state outlives a test in the same JVM, so it is reset first; the service's own
        // statics are cleared by hand below.
        TestSupport.resetStatics();
        DataConnectionService.prevImages.clear();
        DataConnectionService.widgetIDs.clear();
        DataConnectionService.lastUpdate = 0;
        DataConnectionService.displayShape = "rectangular";
        WearWidgetActivity.isStarting = false;
        app = RuntimeEnvironment.getApplication();
        // The system binds the activity and the watch face to the service; the host's client is
        // the one the service connects with.
        service = Robolectric.setupService(DataConnectionService.class);
        host = WearHost.connect(service, "googleApiClient");
        // Maps the service's component to the binder from onBind, so a bindService from the
        // activity or watch face connects to this same instance rather than to a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataConnectionService.class),
                service.onBind(new Intent(app, DataConnectionService.class)));
    }

    /**
     * Encodes a blank ARGB image of the given size as PNG bytes with desktop ImageIO, the form in
     * which an update packet carries its image.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    /** The phone is found, then sends its list of two widgets and the first one's image. */
    private void phoneSendsWidgets() throws Exception {
        // The capability change comes first and names the node "phone", which the messages below
        // come from.
        service.onCapabilityChanged(WearHost.capability(app.getString(R.string.capability_supply_widgets), "phone", "Phone"));
        WidgetPacket count = new WidgetPacket("action_count");
        // index holds the widget count, which matches the two ids and two names below; the path
        // ends with the same count.
        count.index = 2;
        count.items.put("extra_id_list", new Integer[] {7, 9});
        count.items.put("extra_name_list", new String[] {"Clock", "Weather"});
        service.onMessageReceived(WearHost.message("phone", "/widget_data/action_count/2", count));
        WidgetPacket update = new WidgetPacket("action_update");
        update.id = 7;
        // Only widget 7 gets an image, so widget 9 keeps its loading text, as the first test
        // checks.
        update.imageByteArray = png(320, 200);
        // The path's last segment, 0, is widget 7's position in the id list.
        service.onMessageReceived(WearHost.message("phone", "/widget_data/action_update/0", update));
        // Idling runs the work that was posted to the main thread, so the views are updated before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Resolving the launcher intent also checks that the watch manifest names WearWidgetActivity
     * as the launch activity; setup() then runs it through create, start and resume.
     */
    private WearWidgetActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WearWidgetActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(WearWidgetActivity.class, launch).setup().get();
    }

    /**
     * A down and, 50 ms later, an up at one point (160, 120), which is x = 160, the middle of the
     * 320 px wide mdpi screen.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, 120, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 160, 120, 0));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void countAndUpdatePacketsShowPagesAndImage() throws Exception {
        // Shows that WearTestRunner loaded the watch manifest, whose Application is WearApp.
        assertEquals(WearApp.class, app.getClass());
        WearWidgetActivity activity = launch();

        phoneSendsWidgets();

        // Two pages, one for each id in the count packet.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        List<View> pages = (List<View>) WearHost.get(activity, "widgetViews");
        ImageView image = pages.get(0).findViewById(R.id.image);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The page shows the same bitmap object the service cached under id 7; its width of 320 is
        // that of the PNG that was sent.
        assertSame(DataConnectionService.prevImages.get(7), ((BitmapDrawable) image.getDrawable()).getBitmap());
        assertEquals(320, DataConnectionService.prevImages.get(7).getWidth());
        // The second widget has its title from the name list but no image yet, so its message view
        // shows the loading text.
        assertEquals("Weather", ((TextView) pages.get(1).findViewById(R.id.title)).getText().toString());
        assertEquals(app.getString(R.string.loading_ellipses), ((TextView) pages.get(1).findViewById(R.id.message)).getText().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void progressOfRequestedUpdateClearsAfterItsDuration() throws Exception {
        WearWidgetActivity activity = launch();
        phoneSendsWidgets();
        // Lets the progress of the first update run out, so a spinner seen below can only come
        // from requestUpdate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DataConnectionService.PROGRESS_DURATION));

        // requestUpdate(true) must leave the first page's progress view visible once the looper
        // has idled.
        service.requestUpdate(true);
        shadowOf(Looper.getMainLooper()).idle();
        View progress = ((List<View>) WearHost.get(activity, "widgetViews")).get(0).findViewById(R.id.progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // no new image comes: the previous one is shown again, without the spinner
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DataConnectionService.PROGRESS_DURATION));
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void tapOnPageSendsTapWithDeviceId() throws Exception {
        WearWidgetActivity activity = launch();
        phoneSendsWidgets();

        // Page 0 is shown, so the tap targets widget 7.
        tap(activity.findViewById(R.id.pager));

        List<WidgetPacket> sent = host.packets();
        // The last packet sent is taken, since packets may have gone out before the tap.
        WidgetPacket tap = sent.get(sent.size() - 1);
        assertEquals("action_tap", tap.action);
        assertEquals(0, tap.index);
        assertEquals(7, tap.id);
        assertEquals(160, tap.items.get("extra_x"));
        // The static deviceId goes with each tap; the phone keys its client with it, as the replay
        // test checks.
        assertEquals(DataConnectionService.deviceId, tap.items.get("extra_device"));
        // The first String argument of the last send call is the target node.
        assertEquals("phone", WearHost.args(host.calls.get(host.calls.size() - 1), String.class).get(0));
    }

    @Test
    public void watchFaceDrawsWidgetImage() throws Exception {
        // The engine is created and given insets, then the looper idles so that its bind to the
        // service completes before the phone's data arrives.
        WatchFaceService face = Robolectric.setupService(WatchFaceService.class);
        WatchFaceService.Engine engine = face.onCreateEngine();
        engine.onCreate(null);
        engine.onApplyWindowInsets(new WindowInsets.Builder().build());
        shadowOf(Looper.getMainLooper()).idle();
        phoneSendsWidgets();

        final List<Bitmap> drawn = new ArrayList<>();
        // This Canvas subclass records the bitmap passed to this drawBitmap overload instead of
        // drawing it, so the test sees exactly what onDraw draws.
        engine.onDraw(new Canvas(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.add(bitmap);
            }
        }, new Rect(0, 0, 320, 320));

        // Exactly one bitmap is drawn, the cached image of widget 7.
        assertEquals(1, drawn.size());
        assertSame(DataConnectionService.prevImages.get(7), drawn.get(0));
    }

    @Test
    public void watchFaceSwipeSwitchesWidgetWhileBindIsPending() throws Exception {
        // Swipe right is turned on and widget 9 is the last one shown; the id list is filled
        // directly because no phone data arrives in this test.
        WearWidgetActivity.getPrefs(app).edit().putBoolean("wear_wf_swipe_right", true).putInt("last_widget_id", 9).apply();
        DataConnectionService.widgetIDs.add(7);
        DataConnectionService.widgetIDs.add(9);
        WatchFaceService face = Robolectric.setupService(WatchFaceService.class);
        WatchFaceService.Engine engine = face.onCreateEngine();
        engine.onCreate(null);
        engine.onApplyWindowInsets(new WindowInsets.Builder().build());
        // not idle: the bind is pending, the service not yet connected

        long now = SystemClock.uptimeMillis();
        // A drag from x 60 through 160 to 260 at a fixed height, 200 px to the right in 20 ms.
        engine.swipeOverlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 60, 160, 0));
        engine.swipeOverlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 160, 160, 0));
        engine.swipeOverlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 260, 160, 0));

        // a swipe right goes to the previous widget
        assertEquals(7, WearWidgetActivity.getPrefs(app).getInt("last_widget_id", 0));
    }

    @Test
    public void packetsTheWatchSendsParseOnPhone() throws Exception {
        // The phone side's private static map of connected clients is read by reflection; it is
        // keyed by node id, and the replay below adds the watch's client to it.
        Field nodes = Class.forName("com.lorraren.google.WearClientType").getDeclaredField("CONNECTED_CLIENTS");
        nodes.setAccessible(true);
        Map<?, ?> phoneClients = (Map<?, ?>) nodes.get(null);
        WearWidgetActivity activity = launch();
        phoneSendsWidgets();
        tap(activity.findViewById(R.id.pager));
        WearDeviceListener phone = Robolectric.setupService(WearDeviceListener.class);
        // the phone's list for this watch, so that the tap finds its widget
        WidgetCommon.putWidgetList(BaseApp.getSharedPrefs(app), "wear_" + DataConnectionService.deviceId, new Integer[] {7, 9});

        // Each recorded send is replayed as a message from node "watch": its byte[] arguments are
        // the payloads and its second String argument is the path.
        for (Object call : host.calls)
            for (byte[] data : WearHost.args(call, byte[].class))
                phone.onMessageReceived(WearHost.message("watch", WearHost.args(call, String.class).get(1), data));

        // The phone built a client for the node "watch", keyed by the deviceId the watch sent.
        WearClient client = (WearClient) phoneClients.get("watch");
        assertEquals("wear_" + DataConnectionService.deviceId, client.getDeviceKey());
        // deviceVersionOK, read by reflection, shows that the phone accepted the watch's version.
        assertEquals(true, WearHost.get(client, "deviceVersionOK"));
        // None of the replayed packets, the tap included, started an activity on the phone.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp-round-watch-mdpi")
    public void settingsDefaultToCenteredStatusOnRoundWatchAndComeBackAfterProcessDeath() throws Exception {
        Bundle state = new Bundle();
        // Runs the settings screen through its whole life cycle and keeps the saved state for the
        // restore below.
        Robolectric.buildActivity(WatchFaceSettings.class).setup().pause().stop().saveInstanceState(state).destroy();
        // On a round screen, the default status position that gets written is "center|top".
        assertEquals("center|top", WearWidgetActivity.getPrefs(app).getString("wear_wf_status_position", null));

        // the process is killed, so its static prefs are gone when the system restores the screen
        Field prefs = WatchFaceSettings.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        // Setting the static field to null by reflection stands for a new process.
        prefs.set(null, null);
        // Rebuilt from the saved bundle while the static prefs are null, the screen must still
        // find its settings fragment by tag.
        WatchFaceSettings restored = Robolectric.buildActivity(WatchFaceSettings.class).setup(state).get();
        assertNotNull(restored.getFragmentManager().findFragmentByTag("settings_fragment"));
    }
}
