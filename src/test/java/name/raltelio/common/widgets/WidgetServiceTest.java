/*
 * Tests WidgetService, which renders hosted widgets, pushes their images to connected clients and
 * replays their taps, on Robolectric's main-looper clock. fromSonyHost drives the service through
 * the watch host app's broadcasts and the services they start. connect binds the test's own
 * Client, which counts images and records the uptime of each shouldUpdate check, so tests can
 * assert the resend and back-off schedule. run advances the clock in 100 ms steps and joins
 * UpdateTask threads after each step, so work done off the main thread lands before time moves on.
 * The last test calls prepareBitmap directly and checks the scale and offsets that map a device's
 * taps back onto the widget.
 */
package name.raltelio.common.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.lorraren.TestSupport;
import com.lorraren.sony.WearableExtensionService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import name.raltelio.common.BaseApp;

/** The mirroring service: hosted widgets rendered, sent to connected clients, taps replayed. */
@RunWith(RobolectricTestRunner.class)
public class WidgetServiceTest {
    /**
     * The host package named in every broadcast; image updates must be addressed to it.
     */
    private static final String SW1_HOST = "com.sonyericsson.extras.smartwatch";
    private Context app;
    private WidgetService service;
    private ServiceController<WearableExtensionService> extension;
    /**
     * The last start id given to the extension service; each start gets the next one, counting up
     * from 1.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
    }

    /** Runs what is due, then moves the clock on in steps of 100 ms; each step's checks finish. */
    private static void run(long ms) throws InterruptedException {
        // Steps run from 0 through ms: the first step advances no time, so run(0) only runs what
        // is already due, and run(300) advances 300 ms in three steps.
        for (long step = 0; step <= ms; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step == 0 ? 0 : 100));
            // Update work runs on threads whose class is named UpdateTask; joining each one lets
            // its result be posted before the clock moves again.
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.getClass().getSimpleName().equals("UpdateTask")) t.join();
        }
    }

    /**
     * The SmartWatch host app's broadcast, and the services it starts or binds, run as Android
     * runs them; the widget service is made once.
     */
    private void fromSonyHost(String action, Intent extras) throws InterruptedException {
        // The caller's extras are added next to the host package name.
        app.sendBroadcast(new Intent(action).putExtra("aha_package_name", SW1_HOST).putExtras(extras));
        // Idling delivers the broadcast; the services the receivers start are handled in the loop
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Drains the queue of started services one by one until it is empty.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(WidgetService.class.getName())) {
                // The service is created only on its first start, so later broadcasts reach the
                // same instance; each start maps the binder again so that a bind connects to it.
                if (service == null) service = Robolectric.buildService(WidgetService.class, started).create().startCommand(0, 1).get();
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                        started.getComponent(), service.onBind(started));
            } else { // the Sony extension, started by its receiver
                if (extension == null) extension = Robolectric.buildService(WearableExtensionService.class, started).create();
                extension.withIntent(started).startCommand(0, ++startId);
            }
        }
        // 300 ms gives the service time to render and send.
        run(300);
    }

    @Test
    public void widgetImageReachesTheSmartWatchAndItsTapReachesTheWidget() throws Exception {
        int id = TestSupport.bindWidget(app, "Clock");
        TestSupport.addDevice(app, "sony_sw1", id);
        fromSonyHost("com.sonyericsson.extras.liveware.aef.registration.ACCESSORY_CONNECTION",
                new Intent().putExtra("connnection_status", 1));
        fromSonyHost("com.sonyericsson.extras.aef.widget.START_REFRESH_IMAGE_REQUEST", new Intent());

        assertEquals("Showing widgets on SmartWatch", shadowOf(shadowOf(service).getLastForegroundNotification())
                .getContentText().toString());
        Intent image = null;
        // Keeps the last IMAGE_UPDATE broadcast, so the newest image is the one checked.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("com.sonyericsson.extras.aef.widget.IMAGE_UPDATE".equals(sent.getAction())) image = sent;
        assertEquals(SW1_HOST, image.getPackage());
        byte[] png = image.getByteArrayExtra("widget_image_data");
        Bitmap shown = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(128, shown.getWidth());
        assertEquals(110, shown.getHeight());

        WidgetHostView view = WidgetHostWrapper.getInstance(app).getView(app, id);
        List<MotionEvent> touches = new ArrayList<>();
        view.setOnTouchListener((v, e) -> touches.add(MotionEvent.obtain(e)));
        // The touch is at (64, 55), half of the 128 by 110 image in each direction.
        fromSonyHost("com.sonyericsson.extras.aef.widget.ONTOUCH", new Intent().putExtra("widget_event_type", 0)
                .putExtra("widget_event_x_pos", 64).putExtra("widget_event_y_pos", 55));
        // The single touch is replayed to the widget as two events, the second one an up.
        assertEquals(2, touches.size());
        assertEquals(MotionEvent.ACTION_UP, touches.get(1).getAction());
        // the middle of the watch's image is the middle of the widget
        assertEquals(view.getWidth() / 2f, touches.get(1).getX(), 2);
        assertEquals(view.getHeight() / 2f, touches.get(1).getY(), 2);
    }

    /** A client of the test's own: counts the images it gets and the times of the checks. */
    static class Client implements WidgetCommon.WidgetClient {
        /**
         * The largest gap between checks that this client accepts; the smallest is fixed at 100 ms
         * by getMinInterval.
         */
        final long maxInterval;
        /**
         * uptimeMillis of each shouldUpdate call, in order.
         */
        final List<Long> checks = new ArrayList<>();
        int images;
        /**
         * Counts down once for each failed send.
         */
        int failures; // images whose sending throws, as when the link drops
        WidgetService.BoundConnection connection;

        Client(long maxInterval) { this.maxInterval = maxInterval; }
        @Override public String getDeviceKey() { return "test"; }
        @Override public String getClientKey() { return "test"; }
        @Override public Integer[] reloadWidgetList() {
            return WidgetCommon.getWidgetList(BaseApp.getSharedPrefs(RuntimeEnvironment.getApplication()), "test");
        }
        @Override public boolean update(Bitmap image, int widgetId) {
            // A failure is used up only by a real image; the throw reaches the service as a failed
            // send, and nothing is counted.
            if (image != null && failures > 0) { failures--; throw new IllegalStateException("link lost"); }
            if (image != null) images++;
            return true;
        }
        @Override public void onBound(boolean state) {}
        @Override public boolean shouldUpdate(int widgetId) { checks.add(SystemClock.uptimeMillis()); return true; }
        @Override public long getMinInterval() { return 100; }
        @Override public long getMaxInterval() { return maxInterval; }
        /**
         * Always connected and always wanting updates, so only the service's own timing decides
         * when checks happen.
         */
        @Override public boolean isConnected() { return true; }

        /** The time between one check and the next, from the first one on. */
        List<Long> gaps() {
            List<Long> gaps = new ArrayList<>();
            // n checks give n - 1 gaps; checks at 0, 100 and 600 give [100, 500].
            for (int i = 1; i < checks.size(); i++) gaps.add(checks.get(i) - checks.get(i - 1));
            return gaps;
        }
    }

    /** Binds a client of the test's own to the service, showing these widgets. */
    private Client connect(long maxInterval, Integer... ids) throws InterruptedException {
        // The id list is stored under the key "test", which reloadWidgetList reads back.
        WidgetCommon.putWidgetList(BaseApp.getSharedPrefs(app), "test", ids);
        Intent intent = new Intent(app, WidgetService.class);
        service = Robolectric.buildService(WidgetService.class, intent).create().get();
        Client client = new Client(maxInterval);
        // The real connection class is used, but the binder is handed to it directly instead of
        // through bindService.
        client.connection = new WidgetService.BoundConnection(client);
        client.connection.onServiceConnected(intent.getComponent(), service.onBind(intent));
        // One step lets the first render and check run.
        run(100);
        return client;
    }

    @Test
    public void unchangedImageIsNotSentAgainAndChecksBackOff() throws Exception {
        Client client = connect(500, TestSupport.bindWidget(app, "Clock"));
        // The gaps 100 + 500 + 1000 + 2000 + 4000 sum to exactly 7600, so the next check, 8000 ms
        // after the last one, falls outside the run.
        run(7600);
        // The widget does not change, so only the first render is sent.
        assertEquals(1, client.images);
        // after the image was sent, the device's minimum; then the maximum, doubling
        assertEquals(Arrays.asList(100L, 500L, 1000L, 2000L, 4000L), client.gaps());
    }

    @Test
    public void imageThatFailedToSendIsSentAgain() throws Exception {
        Client client = connect(500, TestSupport.bindWidget(app, "Clock"));
        // By now the first image has been sent.
        run(600);
        client.failures = 1;
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED)); // forces a fresh image
        run(1000);
        // The first image plus the resend after the failure; the send that threw is not counted.
        assertEquals(2, client.images);
    }

    @Test
    public void tapLandsAtItsPointAndSendsTheImageAgainWithTheBackOffReset() throws Exception {
        int id = TestSupport.bindWidget(app, "Clock");
        Client client = connect(500, id);
        // The back-off has grown by this time, so the gaps below show that the tap resets it.
        run(3500);
        WidgetHostView view = WidgetHostWrapper.getInstance(app).getView(app, id);
        List<MotionEvent> touches = new ArrayList<>();
        view.setOnTouchListener((v, e) -> touches.add(MotionEvent.obtain(e)));
        // Cleared so that the gaps start from the tap.
        client.checks.clear();
        client.connection.tap(0, 30, 40);
        run(700);
        assertEquals(MotionEvent.ACTION_DOWN, touches.get(0).getAction());
        assertEquals(30f, touches.get(0).getX(), 0);
        assertEquals(40f, touches.get(0).getY(), 0);
        // The tap causes a second image, and the checks begin again at 100 ms and then 500 ms.
        assertEquals(2, client.images);
        assertEquals(Arrays.asList(100L, 500L), client.gaps());

        touches.clear();
        // The up event of the vertical swipe lands at the widget's bottom edge.
        client.connection.swipeV(0, 1);
        run(0);
        MotionEvent up = touches.get(touches.size() - 1);
        assertEquals(MotionEvent.ACTION_UP, up.getAction());
        assertEquals(view.getHeight(), up.getY(), 0);
    }

    @Test
    public void tapOnThePlaceholderOpensTheApp() throws Exception {
        // With no widget ids, the client's tap lands on the placeholder, which starts
        // MainActivity.
        Client client = connect(500);
        client.connection.tap(0, 30, 40);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.lorraren.MainActivity", opened.getComponent().getClassName());
    }

    @Test
    public void checkDueInAMinuteIsAnAlarmToTheUpdateReceiver() throws Exception {
        int id = TestSupport.bindWidget(app, "Clock");
        // With a 20000 ms maximum, the next check is scheduled with AlarmManager.
        Client client = connect(20000, id);
        run(200);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(UpdateReceiver.class.getName(), intent.getComponent().getClassName());
        // The alarm's intent carries the widget id as an int under extra_id_list.
        assertEquals(id, intent.getIntExtra("extra_id_list", -1));
        int checks = client.checks.size();
        // Firing the alarm leads to exactly one more check within one step.
        alarm.operation.send();
        run(100);
        assertEquals(checks + 1, client.checks.size());
    }

    @Test
    public void hostKeepsListeningForAConnectedDevice() throws Exception {
        connect(500, TestSupport.bindWidget(app, "Clock"));
        WidgetHostWrapper host = WidgetHostWrapper.getInstance(app);
        host.startListening(app);
        host.stopListening(app);
        // After a start and a stop, the host keeps listening because a client is still connected.
        assertTrue(shadowOf(host.internalHost).isListening());
    }

    /** A 200x100 image with content in columns 40 to 159, on a 100x100 screen. */
    private static WidgetCommon.ResizeSpec prepare(String shape, String sizingType) {
        Bitmap widget = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        for (int x = 40; x < 160; x++)
            for (int y = 0; y < 100; y++) widget.setPixel(x, y, 0xFFFFFFFF);
        WidgetCommon.ResizeSpec spec = new WidgetCommon.ResizeSpec();
        spec.width = spec.height = 100;
        spec.shape = shape;
        spec.sizingType = sizingType;
        spec.stride = 2;
        Bitmap prepared = WidgetCommon.prepareBitmap(widget, spec);
        assertEquals(100, prepared.getWidth());
        assertEquals(100, prepared.getHeight());
        // The prepared image is RGB_565, two bytes per pixel.
        assertEquals(Bitmap.Config.RGB_565, prepared.getConfig());
        return spec;
    }

    @Test
    public void prepareBitmapCropsAndFitsTheScreen() {
        // a rectangular screen: the content, with one column of margin, fills the width
        WidgetCommon.ResizeSpec spec = prepare("rectangular", SizingPreference.SIZING_TYPE_INSIDE);
        // The content spans 120 columns, plus a margin column on each side, giving 122; the scale
        // is 100/122, about 0.82, left is -(40 - 1) = -39, and the 122-unit screen height leaves
        // (122 - 100) / 2 = 11 above the 100-row image.
        assertEquals(100f / 122, spec.scale, 0.001);
        assertEquals(-39, spec.left);
        assertEquals(11, spec.top);
        // a device's tap in the middle maps back to the middle of the widget
        assertEquals(100, Math.round(50 / spec.scale) - spec.left);
        assertEquals(50, Math.round(50 / spec.scale) - spec.top);

        // a round screen, sized inside: the content's corners touch the circle
        spec = prepare("round", SizingPreference.SIZING_TYPE_INSIDE);
        // The content's diagonal, hypot(122, 100) ≈ 157.7, times the scale equals the screen's 100
        // px diameter, within 1.5.
        assertEquals(100, Math.hypot(122, 100) * spec.scale, 1.5);
    }
}
