/*
 * Drives the phone's Glass link end to end under Robolectric. Each test pairs a fake device,
 * stores a device entry with widgets and broadcasts an ACL connect so the app begins listening. It
 * then accepts a link through the server socket that ListeningAdapter captured. GlassEnd plays the
 * remote end: on its own thread it reads serialized WidgetPackets and single ping bytes from the
 * socket's output pipe, and it writes packets into the socket's input feeder. Tests await the
 * phone's handshake, count, loading and ping before sending their own handshake, then check update
 * images, taps, settings, version gating and relistening. Statics are reset before each test, and
 * tearDown stops the interface and closes every link.
 */
package com.lorraren.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorraren.DeviceMgmtActivity;
import com.lorraren.MainActivity;
import com.lorraren.R;
import com.lorraren.TestSupport;
import com.lorraren.WearableWidgetRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PushbackInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import name.raltelio.common.BaseApp;
import name.raltelio.common.WidgetPacket;
import name.raltelio.common.widgets.WidgetCommon;
import name.raltelio.common.widgets.WidgetHostWrapper;
import name.raltelio.common.widgets.WidgetService;

/**
 * Glass: the phone listens on RFCOMM and the Glass connects. The test stands in for the Glass
 * through Robolectric's Bluetooth: a paired device, the server socket the phone opened, and the
 * streams of the socket it accepts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GlassClientTest.ListeningAdapter.class)
public class GlassClientTest {
    private static final String ADDRESS = "F8:8F:CA:00:00:01";
    /**
     * The key the app is expected to store this Glass under;
     * connectingGlassIsRegisteredInPlaceOfItsType asserts the runner then lists exactly this key.
     */
    private static final String KEY = "glass_" + ADDRESS;

    /** Robolectric's adapter, keeping the server socket the phone opens so the Glass can reach it. */
    @Implements(BluetoothAdapter.class)
    public static class ListeningAdapter extends ShadowBluetoothAdapter {
        /**
         * Server sockets in the order the phone opened them. connect takes one per link, so a
         * relisten after a dropped link shows up as a new entry, and an empty queue after a
         * disconnect shows the phone stopped listening.
         */
        private final BlockingQueue<BluetoothServerSocket> servers = new LinkedBlockingQueue<>();

        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid)
                throws IOException {
            BluetoothServerSocket server = super.listenUsingRfcommWithServiceRecord(name, uuid);
            // Queued before returning, so a test thread polling the queue can see the socket as
            // soon as the phone's listen call completes.
            servers.add(server);
            return server;
        }
    }

    private Context app;
    private BluetoothAdapter adapter;
    private final List<GlassEnd> links = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        // These GlassClient statics survive between tests in one JVM, so they are cleared by
        // reflection. The ACL state is marked up, so no earlier test's remote or link state
        // carries over.
        setStatic("remoteAddress", null);
        setStatic("remoteName", null);
        setStatic("aclConnected", true);
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the singleton's interface so its listening does not reach into the next test.
        // Closing each link's feeder then ends the phone's reads on that link.
        GlassClient.getInstance(app).stopInterface();
        for (GlassEnd link : links) link.close();
    }

    private static void setStatic(String name, Object value) throws Exception {
        // Throws NoSuchFieldException if GlassClient has no field of that name, failing setUp
        // rather than silently skipping the reset.
        Field field = GlassClient.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Bluetooth on, with one paired device of this name. */
    private BluetoothDevice pair(String name) {
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        // Replaces the whole bonded set, so calling pair again with another name swaps the one
        // paired device's name; validationFailsWithBluetoothOffOrNoPairedGlass relies on this.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /**
     * The app's start: the launcher activity, then the service it asks for, which Android starts
     * and hands its binder to those that bind.
     */
    private WidgetService startApp() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        Intent started;
        // Started services come out in start order. Intents without a component and services other
        // than WidgetService are skipped. If the queue runs dry, assertNotNull fails with a
        // message instead of a NullPointerException on getComponent.
        do {
            started = shadowOf((android.app.Application) app).getNextStartedService();
            assertNotNull("WidgetService not started", started);
        } while (started.getComponent() == null
                || !started.getComponent().getClassName().equals(WidgetService.class.getName()));
        WidgetService service = Robolectric.buildService(WidgetService.class, started).create().get();
        // Any later bindService for WidgetService now connects to this very instance, so the
        // client and the test share one widget host.
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WidgetService.class), service.onBind(null));
        service.onStartCommand(started, 0, 1);
        return service;
    }

    /** The Glass comes in range: Android reports its ACL link to the manifest's receiver. */
    private void aclConnected(BluetoothDevice glass) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, glass));
        // The broadcast is only queued; idling the main looper runs the manifest receiver and
        // whatever the client posts in response before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Glass connects to the server socket the phone listens on. */
    private GlassEnd connect(BluetoothDevice glass) throws InterruptedException {
        BluetoothServerSocket server = null;
        // Up to 500 rounds of idling the main looper and waiting 20 ms each, about 10 s in all,
        // since the phone may open its socket from a background thread.
        for (int i = 0; i < 500 && server == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            server = ((ListeningAdapter) shadowOf(adapter)).servers.poll(20, TimeUnit.MILLISECONDS);
        }
        assertNotNull("the phone is not listening", server);
        // deviceConnected hands back the socket on this device's side of the link the phone
        // accepts. It is recorded in links so tearDown closes it even if the test fails.
        GlassEnd link = new GlassEnd(shadowOf(server).deviceConnected(glass));
        links.add(link);
        return link;
    }

    private static WidgetPacket packet(String action, Object... items) {
        WidgetPacket packet = new WidgetPacket(action);
        // Items alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException and
        // a non-String key throws ClassCastException. For example, ("action_tap", "extra_x", 320,
        // "extra_y", 180) puts two items.
        for (int i = 0; i < items.length; i += 2) packet.items.put((String) items[i], items[i + 1]);
        return packet;
    }

    /**
     * The Glass end of one link. What the phone writes is read on its own thread, since writes
     * block on Robolectric's 1 KB socket pipe: packets, and single pings as the Integer 22.
     */
    private static class GlassEnd extends Thread {
        private final BluetoothSocket socket;
        /**
         * Decoded packets and Integer 22 pings, in arrival order; await takes from here and drops
         * anything that does not match.
         */
        private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        /**
         * Volatile so close, called on the test thread, is seen by the reader loop.
         */
        private volatile boolean closed = false;

        GlassEnd(BluetoothSocket socket) {
            this.socket = socket;
            // A daemon thread, so a reader still blocked on the pipe cannot keep the test JVM
            // alive.
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            // The pushback lets the loop peek one byte. A byte that is not 22 is put back so
            // ObjectInputStream sees the full stream. A new ObjectInputStream is built per object,
            // so each written object must start with its own stream header.
            PushbackInputStream in = new PushbackInputStream(shadowOf(socket).getOutputStreamSink());
            while (!closed) {
                try {
                    int b = in.read();
                    // End of stream means the phone closed its side, so the thread ends.
                    if (b < 0) return;
                    if (b == 22) {
                        received.add(b);
                    } else {
                        in.unread(b);
                        received.add(new ObjectInputStream(in).readObject());
                    }
                } catch (IOException | ClassNotFoundException e) {
                    // An empty pipe whose last writer thread has ended reports itself broken
                    // until the next write.
                    try { Thread.sleep(20); } catch (InterruptedException ignored) { return; }
                }
            }
        }

        void send(WidgetPacket packet) throws IOException {
            // The bytes go into the feeder that the phone's socket input stream reads from. This
            // write does not wait for the phone to consume them.
            shadowOf(socket).getInputStreamFeeder().write(packet.packageUp());
        }

        /** Runs the phone until it sends a packet with this action (one with an image for
         *  action_update), or a ping for null. */
        Object await(String action) throws InterruptedException {
            // Gives the phone at most 20 s of wall time for this action.
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
            while (System.nanoTime() < end) {
                // Each round advances the main looper's clock by 100 ms so delayed tasks such as
                // the ping run, then drains whatever the reader thread has queued.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Object got;
                while ((got = received.poll(20, TimeUnit.MILLISECONDS)) != null) {
                    // A null action matches only the boxed 22 of a ping. Any other action matches
                    // a packet of that action, and action_update must also carry an image.
                    // Everything that does not match is discarded, so awaiting a later action
                    // throws away earlier ones.
                    if (action == null ? got.equals(22) : got instanceof WidgetPacket
                            && ((WidgetPacket) got).action.equals(action)
                            && (!action.equals("action_update") || ((WidgetPacket) got).imageByteArray != null))
                        return got;
                }
            }
            // fail throws, so this return is never reached; it exists only for the compiler.
            fail("no " + (action == null ? "ping" : action) + " from the phone");
            return null;
        }

        void close() throws IOException {
            closed = true;
            // Closing the feeder ends the phone's reads on this link. The reader thread stops once
            // it next checks closed after a read returns or errors.
            shadowOf(socket).getInputStreamFeeder().close();
        }
    }

    @Test
    public void enabledGlassGetsTheWidgetImageAndTapsReachTheWidget() throws Exception {
        BluetoothDevice glass = pair("Glass 1");
        int id = TestSupport.bindWidget(app, "Clock");
        TestSupport.addDevice(app, KEY, id);
        WidgetService service = startApp();
        aclConnected(glass);

        GlassEnd link = connect(glass);
        WidgetPacket hello = (WidgetPacket) link.await("action_handshake");
        // The phone's handshake reports its remote version as 1.0.
        assertEquals("1.0", hello.items.get("extra_remote"));
        // The count's index is 1, matching the one widget bound to this device entry.
        assertEquals(1, ((WidgetPacket) link.await("action_count")).index);
        WidgetPacket loading = (WidgetPacket) link.await("action_loading");
        assertEquals(id, loading.id);
        assertEquals("Clock", loading.message);
        // A single ping follows the loading packet.
        assertEquals(22, link.await(null));

        // Answers with matching 1.0 versions, then asks for an image.
        link.send(packet("action_handshake", "extra_local", "1.0", "extra_remote", "1.0"));
        link.send(new WidgetPacket("action_update"));
        WidgetPacket update = (WidgetPacket) link.await("action_update");
        assertEquals(id, update.id);
        Bitmap image = BitmapFactory.decodeByteArray(update.imageByteArray, 0, update.imageByteArray.length);
        // 640 x 360 less the 20 px margins
        assertEquals(600, image.getWidth());
        // 360 less 20 px top and bottom gives 320, just as 640 less 20 px each side gives 600.
        assertEquals(320, image.getHeight());

        final List<MotionEvent> touches = new ArrayList<>();
        // Copies each event with obtain, so the test keeps its own copy of the event and not the
        // instance the framework passed in.
        WidgetHostWrapper.getInstance(service).getView(service, id).setOnTouchListener((v, event) -> {
            touches.add(MotionEvent.obtain(event));
            return true;
        });
        // 320,180 is the middle of the 640 x 360 screen. The loop then waits up to 100 rounds of
        // 20 ms sleep plus 100 ms of looper time for the touch.
        link.send(packet("action_tap", "extra_x", 320, "extra_y", 180));
        for (int i = 0; i < 100 && touches.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertFalse("the tap did not reach the widget", touches.isEmpty());
        // The tap must arrive as a DOWN first.
        assertEquals(MotionEvent.ACTION_DOWN, touches.get(0).getAction());
    }

    @Test
    public void transparentBackgroundSettingReachesTheNextImage() throws Exception {
        BluetoothDevice glass = pair("Glass 1");
        // A device entry with one Clock widget; the service and widget host come from startApp.
        TestSupport.addDevice(app, KEY, TestSupport.bindWidget(app, "Clock"));
        startApp();
        aclConnected(glass);
        GlassEnd link = connect(glass);
        link.await("action_handshake");
        link.send(packet("action_handshake", "extra_local", "1.0", "extra_remote", "1.0"));
        link.send(new WidgetPacket("action_update"));
        byte[] png = ((WidgetPacket) link.await("action_update")).imageByteArray;
        // The corner is background: black by default
        assertEquals(255, Color.alpha(BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0)));

        // Changed between two updates, so only the second image should see it.
        BaseApp.getSharedPrefs(app).edit().putBoolean("background_transparent", true).apply();
        link.send(new WidgetPacket("action_update"));
        png = ((WidgetPacket) link.await("action_update")).imageByteArray;
        // With the setting on, the corner pixel's alpha drops from 255 to 0.
        assertEquals(0, Color.alpha(BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0)));
    }

    /**
     * Relaunches MainActivity, which shows the validation dialog, and reads its message. It tries
     * the app's message view first and falls back to the platform's.
     */
    private String validationMessage() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        if (message == null)
            message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    @Test
    public void validationFailsWithBluetoothOffOrNoPairedGlass() throws Exception {
        // A device entry with no widgets; validation here depends only on the Bluetooth state.
        TestSupport.addDevice(app, KEY);
        GlassClient glass = GlassClient.getInstance(app);

        pair("Glass 1");
        // Android lists no paired devices while Bluetooth is off
        shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice>emptySet());
        // With Bluetooth off and nothing bonded, validate fails with the not-enabled text.
        shadowOf(adapter).setEnabled(false);
        assertFalse(glass.validate(app));
        assertEquals(app.getString(R.string.bt_not_enabled), validationMessage());
        // Dismissing and idling lets the next validationMessage read a fresh dialog, not this one.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // Bluetooth is on again, but the only bonded device is now named Phone, and validate
        // reports no paired Glass.
        pair("Phone");
        assertFalse(glass.validate(app));
        assertEquals(app.getString(R.string.glass_not_paired), validationMessage());

        pair("Glass 1");
        // Restoring the Glass name makes validation pass.
        assertTrue(glass.validate(app));
    }

    @Test
    public void connectingGlassIsRegisteredInPlaceOfItsType() throws Exception {
        BluetoothDevice glass = pair("Glass 1");
        int id = TestSupport.bindWidget(app, "Clock");
        // Registers the generic glass type with the widget list stored under "glass", and starts
        // no app. The ACL broadcast alone must bring up listening.
        WearableWidgetRunner.registerDevice(app, "glass");
        WidgetCommon.putWidgetList(BaseApp.getSharedPrefs(app), "glass", new Integer[]{id});
        aclConnected(glass);

        GlassEnd link = connect(glass);
        assertEquals(id, ((WidgetPacket) link.await("action_loading")).id);
        List<String> known = new ArrayList<>();
        for (java.util.Iterator<String> it = WearableWidgetRunner.getInstance(app).getKnownDevices(); it.hasNext(); )
            known.add(it.next());
        // Once the link is up, the per-device KEY stands in the known list and the "glass" type
        // entry is gone.
        assertEquals(Collections.singletonList(KEY), known);
        // The replacement entry is also marked enabled.
        assertTrue(BaseApp.getSharedPrefs(app).getBoolean(KEY + "_enabled", false));
    }

    @Test
    public void tooOldGlassAppOpensTheIncompatibilityScreen() throws Exception {
        BluetoothDevice glass = pair("Glass 1");
        TestSupport.addDevice(app, KEY);
        aclConnected(glass);

        GlassEnd link = connect(glass);
        link.await("action_handshake");
        // The Glass reports its own app at 0.9, below the phone's 1.0.
        link.send(packet("action_handshake", "extra_local", "0.9", "extra_remote", "1.0"));
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            // Polls up to 100 rounds of 20 ms plus a looper idle for the activity start, which may
            // be posted from the link's thread.
            next = shadowOf((android.app.Application) app).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The expected extra_action is 2 and the device type is "glass", as MainActivity is
        // expected to receive them.
        assertEquals(2, next.getIntExtra("extra_action", 0));
        assertEquals("glass", next.getStringExtra("extra_device"));
    }

    @Test
    public void droppedLinkListensAgainAndDisconnectStops() throws Exception {
        BluetoothDevice glass = pair("Glass 1");
        TestSupport.addDevice(app, KEY);
        aclConnected(glass);

        GlassEnd link = connect(glass);
        link.await("action_handshake");
        // Dropping the first link before any reply handshake.
        link.close();

        // Succeeds only if the phone opened a new server socket after the drop.
        link = connect(glass);
        link.await("action_handshake");
        link.send(packet("action_handshake", "extra_local", "1.0", "extra_remote", "1.0"));
        assertEquals(22, link.await(null));
        // A disconnect from the Glass; the loop waits up to 100 rounds for isConnected to turn
        // false.
        link.send(new WidgetPacket("action_disconnect"));
        for (int i = 0; i < 100 && GlassClient.getInstance(app).isConnected(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(GlassClient.getInstance(app).isConnected());
        // No further server socket appears within 200 ms, so the phone stops listening instead of
        // waiting for another link.
        assertEquals(null, ((ListeningAdapter) shadowOf(adapter)).servers.poll(200, TimeUnit.MILLISECONDS));
    }
    @Test
    public void settingsPageTurnsTheMarginOff() throws Exception {
        BluetoothDevice device = pair("Glass 1");
        TestSupport.addDevice(app, KEY);
        aclConnected(device);
        DeviceMgmtActivity devices = Robolectric.buildActivity(DeviceMgmtActivity.class).setup().get();
        ListView rows = devices.findViewById(android.R.id.list);
        // Clicks the settings button of the row tagged "glass", which opens that device's settings
        // fragment.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View button = rows.getChildAt(i).findViewById(R.id.settings);
            if (button != null && "glass".equals(button.getTag())) button.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment page = (PreferenceFragment) devices.getFragmentManager().findFragmentByTag("mgmt_fragment");
        assertTrue(page instanceof GlassSettingsFragment);
        assertTrue(((CheckBoxPreference) page.findPreference("glass_use_margin")).isChecked());
        GlassClient glass = GlassClient.getInstance(app);
        // The margin is on by default, so the width is 640 less 20 px on each side.
        assertEquals(600, glass.getWidth());

        ListView list = page.getView().findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Clicking the page's first row turns the margin off, and the width becomes the full 640.
        assertEquals(640, glass.getWidth());
    }
}
