/*
 * Robolectric tests that drive the Sony SmartWatch extension with host-app broadcasts and check
 * what it sends back. setUp clears the static state. enable installs the host packages, binds
 * widgets whose touches are logged into touches, registers the device and binds WidgetService.
 * host then sends one broadcast per call, checks that it started WearableExtensionService, and
 * feeds that intent to a single service instance built on first use. sent polls every broadcast
 * recorded so far for one action, and image reads a widget picture back through the image
 * provider. enable must run before host, because the extension needs the bound widgets and the
 * installed packages.
 */
package com.lorraren.sony;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.RemoteViews;

import com.lorraren.MainActivity;
import com.lorraren.R;
import com.lorraren.TestSupport;
import com.lorraren.WearableWidgetRunner;
import com.lorraren.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import name.raltelio.common.BaseApp;
import name.raltelio.common.widgets.WidgetHostWrapper;
import name.raltelio.common.widgets.WidgetService;

/**
 * The SmartWatch extension as the SmartConnect host apps drive it: each host broadcast goes through
 * ExtensionReceiver to the WearableExtensionService it starts, and what the extension sends back to
 * the host app is read from the broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class SonyExtensionTest {
    /**
     * Package of the manager app; validate is false until it is installed.
     */
    private static final String LIVEWARE = "com.sonyericsson.extras.liveware";
    private static final String SW1 = "com.sonyericsson.extras.smartwatch";
    private static final String SW2 = "com.sonymobile.smartconnect.smartwatch2";
    /**
     * Prefixes for control-API and widget-API broadcast actions; each test appends a suffix such
     * as START.
     */
    private static final String CONTROL = "com.sonyericsson.extras.aef.control.";
    private static final String WIDGET = "com.sonyericsson.extras.aef.widget.";

    private Application app;
    /**
     * Built by the first host call in a test and reused by later calls, so state carries from one
     * broadcast to the next as in a running service.
     */
    private WearableExtensionService service;
    /**
     * Raised before each onStartCommand, so every start gets a new id, beginning at 1.
     */
    private int startId;
    /** Touches the widgets got: widget id, action, x, y. */
    private final List<int[]> touches = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // SmartWatch2Client.widgetImages and HostRegistry.rows are static, so they are emptied
        // here or they would carry over from one test to the next.
        TestSupport.resetStatics();
        SmartWatch2Client.widgetImages.clear();
        HostRegistry.rows.clear();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Registers a bare PackageInfo with only packageName set, so package lookups for these names
     * succeed.
     */
    private void install(String... packages) {
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /** The host apps installed and a watch enabled with these widgets; WidgetService binds as in Android. */
    private int[] enable(String hostApp, String deviceKey, String... labels) {
        install(LIVEWARE, hostApp);
        // Boxed because the array goes to TestSupport.addDevice; it is copied to int[] at the end.
        Integer[] ids = new Integer[labels.length];
        for (int i = 0; i < labels.length; i++) {
            final int id = ids[i] = TestSupport.bindWidget(app, labels[i]);
            // The listener returns false so the view's own touch handling still runs; x and y are
            // cut to ints.
            WidgetHostWrapper.getInstance(app).getView(app, id).setOnTouchListener((view, event) -> {
                touches.add(new int[]{id, event.getAction(), (int) event.getX(), (int) event.getY()});
                return false;
            });
        }
        TestSupport.addDevice(app, deviceKey, ids);
        WidgetService widgets = Robolectric.buildService(WidgetService.class).create().get();
        // Any bindService to this component now gets this WidgetService's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WidgetService.class), widgets.onBind(null));
        int[] result = new int[ids.length];
        for (int i = 0; i < ids.length; i++) result[i] = ids[i];
        return result;
    }

    /** One broadcast of a host app, through ExtensionReceiver to the service it starts. */
    private void host(String action, String hostApp, Object... extras) {
        // Each broadcast names its host app in aha_package_name.
        Intent intent = new Intent(action).putExtra("aha_package_name", hostApp);
        // extras alternate name and value; each value must be an Integer, and an odd count throws
        // at extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
        // Cleared so that getNextStartedService returns the service this broadcast started, not
        // one from an earlier call.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(intent);
        // Runs the posted broadcast so ExtensionReceiver gets it.
        shadowOf(getMainLooper()).idle();
        // If the receiver started nothing, started is null and the next line throws
        // NullPointerException.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WearableExtensionService.class.getName(), started.getComponent().getClassName());
        if (service == null) service = Robolectric.buildService(WearableExtensionService.class, started).create().get();
        // The service gets every started intent, not just the first, with flags 0.
        service.onStartCommand(started, 0, ++startId);
        // Runs the work the service posted to the main looper.
        shadowOf(getMainLooper()).idle();
    }

    /** What the extension sent the host app with this action, waiting up to 10 s for count of them. */
    private List<Intent> sent(String action, int count) throws InterruptedException {
        List<Intent> result = new ArrayList<>();
        // The loop ends at count matches or after 10 s of real time; if time runs out it returns
        // fewer, and a caller's get then throws.
        for (long end = System.currentTimeMillis() + 10000; result.size() < count && System.currentTimeMillis() < end; ) {
            // Each round runs 100 ms of looper time, then sleeps 20 ms of real time for background
            // threads.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            result.clear();
            List<Intent> all = shadowOf(app).getBroadcastIntents();
            for (int i = 0; i < all.size(); i++) {
                if (action.equals(all.get(i).getAction())) result.add(all.get(i));
            }
        }
        return result;
    }

    /** The image the host reads from a list item's uri (left open: closing one fails on this JVM). */
    private Bitmap image(String uri) throws Exception {
        return BitmapFactory.decodeFileDescriptor(app.getContentResolver().openFileDescriptor(Uri.parse(uri), "r").getFileDescriptor());
    }

    @Test
    public void hostBroadcastStartsSmartWatch2AndItsImagesGoOutThroughTheProvider() throws Exception {
        int[] ids = enable(SW2, "sony_sw2", "Clock", "Weather");
        host(CONTROL + "START", SW2);
        assertTrue(SonyLegacy.isConnected);
        // host already took the WearableExtensionService start off the queue, so the next start is
        // the WidgetService that START brought up.
        assertEquals(WidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        host(CONTROL + "RESUME", SW2);
        Bitmap loading = image("content://com.lorraren.sony.imageprovider/" + ids[0]);
        Intent layout = sent(CONTROL + "PROCESS_LAYOUT", 1).get(0);
        assertEquals(SW2, layout.getPackage());
        assertEquals(R.layout.sw2_gallery, layout.getIntExtra("data_xml_layout", 0));
        // Two widgets were enabled, so the list count is 2.
        assertEquals(2, sent(CONTROL + "LIST_COUNT", 1).get(0).getIntExtra("list_count", 0));

        // WidgetService renders each widget and the client hands the host a list item naming it
        List<Intent> items = sent(CONTROL + "LIST_ITEM", 2);
        for (int i = 0; i < 2; i++) {
            Intent item = items.get(i);
            // Only the first layout_data bundle is checked; it must point at widget_image.
            Bundle data = (Bundle) item.getParcelableArrayExtra("layout_data")[0];
            assertEquals(R.id.widget_image, data.getInt("layout_reference"));
            String uri = data.getString("data_uri");
            assertEquals("content://com.lorraren.sony.imageprovider/" + item.getIntExtra("list_item_id", 0), uri);
            Bitmap served = image(uri);
            // The served image is 220 by 176.
            assertEquals(220, served.getWidth());
            assertEquals(176, served.getHeight());
            // Only ids[0] has a loading picture to compare with.
            if (uri.endsWith("/" + ids[0])) assertFalse(loading.sameAs(served));
        }
        assertTrue(items.get(0).getIntExtra("list_item_id", 0) != items.get(1).getIntExtra("list_item_id", 0));

        // the host asks for a page itself
        host(CONTROL + "LIST_REQUEST_ITEM", SW2, "layout_reference", R.id.gallery, "list_item_position", 1);
        List<Intent> asked = sent(CONTROL + "LIST_ITEM", 3);
        // The last LIST_ITEM broadcast is the one this request caused.
        assertEquals(ids[1], asked.get(asked.size() - 1).getIntExtra("list_item_id", 0));
        try {
            // 12345 was never listed, so the provider has no file for it.
            image("content://com.lorraren.sony.imageprovider/12345");
            throw new AssertionError("an unlisted widget has no image");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void smartWatch2TapSwipeAndMenu() throws Exception {
        int[] ids = enable(SW2, "sony_sw2", "Clock", "Weather");
        host(CONTROL + "START", SW2);
        host(CONTROL + "RESUME", SW2);
        // Waits for both list items so the pages exist before any touch.
        sent(CONTROL + "LIST_ITEM", 2);

        // a quick press and release: a short buzz, and a tap on the page's widget
        host(CONTROL + "TOUCH_EVENT", SW2, "action", 0, "x_pos", 110, "y_pos", 88);
        host(CONTROL + "TOUCH_EVENT", SW2, "action", 2, "x_pos", 110, "y_pos", 88);
        assertEquals(10, sent(CONTROL + "VIBRATE", 1).get(0).getIntExtra("on_duration", 0));
        // The listener saw exactly two events, a down then an up, on the first widget.
        assertEquals(2, touches.size());
        assertEquals(ids[0], touches.get(0)[0]);
        assertEquals(MotionEvent.ACTION_DOWN, touches.get(0)[1]);
        assertEquals(MotionEvent.ACTION_UP, touches.get(1)[1]);

        // on the second page, a swipe up: a longer buzz, and the second widget scrolls up
        host(CONTROL + "LIST_ITEM_SELECTED", SW2, "layout_reference", R.id.gallery, "list_item_position", 1);
        // The selected page is saved as sw2_last_position.
        assertEquals(1, BaseApp.getSharedPrefs(app).getInt("sw2_last_position", 0));
        touches.clear();
        host(CONTROL + "SWIPE_EVENT", SW2, "direction", 0);
        // The second VIBRATE broadcast is the swipe's, so index 1 is checked.
        assertEquals(100, sent(CONTROL + "VIBRATE", 2).get(1).getIntExtra("on_duration", 0));
        // The swipe ends with an up at y 0 on the second widget.
        int[] last = touches.get(touches.size() - 1);
        assertEquals(ids[1], last[0]);
        assertEquals(MotionEvent.ACTION_UP, last[1]);
        assertEquals(0, last[3]);

        // the options key opens the menu; its refresh item shows the gallery again
        host(CONTROL + "KEY_EVENT", SW2, "event_type", 1, "key_code", 8);
        Bundle menuItem = (Bundle) sent(CONTROL + "MENU_SHOW", 1).get(0).getParcelableArrayExtra("menuItems")[0];
        assertEquals(0, menuItem.getInt("menuItemId"));
        host(CONTROL + "MENU_ITEM_SELECTED", SW2, "menuItemId", 0);
        // PROCESS_LAYOUT count is 2: one from RESUME and one from the refresh item.
        assertEquals(2, sent(CONTROL + "PROCESS_LAYOUT", 2).size());
    }

    @Test
    public void smartWatch2TapClicksTheWidgetOnceAndLeavesNoClickForTheTabs() throws Exception {
        int[] ids = enable(SW2, "sony_sw2", "Clock");
        RemoteViews clock = new RemoteViews(app.getPackageName(), android.R.layout.simple_list_item_1);
        Intent clicked = new Intent("test.CLOCK_CLICKED");
        // A click on text1 broadcasts test.CLOCK_CLICKED, which sent can then count.
        clock.setOnClickPendingIntent(android.R.id.text1, PendingIntent.getBroadcast(app, 0, clicked, PendingIntent.FLAG_IMMUTABLE));
        WidgetHostWrapper.getInstance(app).getView(app, ids[0]).updateAppWidget(clock);
        host(CONTROL + "START", SW2);
        host(CONTROL + "RESUME", SW2);
        sent(CONTROL + "LIST_ITEM", 1);

        // A tap at y 10, near the top of the page, still reaches the widget.
        host(CONTROL + "TOUCH_EVENT", SW2, "action", 0, "x_pos", 110, "y_pos", 10);
        host(CONTROL + "TOUCH_EVENT", SW2, "action", 2, "x_pos", 110, "y_pos", 10);
        // sent returns once one click is seen; equal to 1 means the tap fired no second click.
        assertEquals(1, sent(clicked.getAction(), 1).size());
        // the same view, shown in the main screen's tabs, runs no click left waiting
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        // Still one after MainActivity shows the same view, so no click was left waiting.
        assertEquals(1, sent(clicked.getAction(), 1).size());
    }

    @Test
    public void smartWatch1ShowsTheFirstWidgetAtItsSizeAndPassesTapsOn() throws Exception {
        int[] ids = enable(SW1, "sony_sw1", "Clock", "Weather");
        host(WIDGET + "START_REFRESH_IMAGE_REQUEST", SW1);
        // SmartWatch 1 uses the widget API: a refresh request gets an IMAGE_UPDATE with PNG bytes.
        Intent update = sent(WIDGET + "IMAGE_UPDATE", 1).get(0);
        assertEquals(SW1, update.getPackage());
        byte[] png = update.getByteArrayExtra("widget_image_data");
        Bitmap shown = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The picture is 128 by 110.
        assertEquals(128, shown.getWidth());
        assertEquals(110, shown.getHeight());

        // a touch outside the active area is dropped; a short tap inside reaches the first widget
        host(WIDGET + "ONTOUCH", SW1, "widget_event_type", 0, "widget_event_x_pos", 5, "widget_event_y_pos", 50);
        assertTrue(touches.isEmpty());
        host(WIDGET + "ONTOUCH", SW1, "widget_event_type", 0, "widget_event_x_pos", 64, "widget_event_y_pos", 50);
        // One short tap inside at x 64 becomes two events, a down and then another event, on
        // ids[0].
        assertEquals(2, touches.size());
        assertEquals(ids[0], touches.get(0)[0]);
        assertEquals(MotionEvent.ACTION_DOWN, touches.get(0)[1]);
    }

    /** The host's registration provider: it offers control API 2 and no widget API. */
    public static class HostRegistry extends ContentProvider {
        static final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Paths ending in host_application get one row of four values, so the caller must ask for
         * four columns or MatrixCursor throws IllegalArgumentException; all other paths get an
         * empty cursor.
         */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            if (uri.getPath().endsWith("host_application")) cursor.addRow(new Object[]{SW2, 0, 2, 0});
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the row count after the insert, so the first insert returns id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        /**
         * Updates and deletes do nothing and report 0 rows.
         */
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    @Test
    public void registrationNamesTheMainScreenAndTheApisTheHostOffers() {
        Robolectric.setupContentProvider(HostRegistry.class, "com.sonyericsson.extras.liveware.aef.registration");
        // The request comes from the manager app itself, not from a watch host app.
        host("com.sonyericsson.extras.liveware.aef.registration.EXTENSION_REGISTER_REQUEST", LIVEWARE);
        // The extension row is inserted first, then one registration row per host app.
        ContentValues extension = HostRegistry.rows.get(0);
        assertEquals(MainActivity.class.getName(), extension.getAsString("configurationActivity"));
        assertEquals(app.getString(R.string.extension_name), extension.getAsString("name"));
        assertEquals(WearableExtensionService.EXTENSION_KEY, extension.getAsString("extension_key"));
        assertEquals("android.resource://com.lorraren/" + R.drawable.ic_ww_sony_48, extension.getAsString("extension48PxIconUri"));
        ContentValues registration = HostRegistry.rows.get(1);
        assertEquals(SW2, registration.getAsString("hostAppPackageName"));
        // Control API version 2 and widget API version 0 match the row that query returns.
        assertEquals(2, (int) registration.getAsInteger("controlApiVersion"));
        assertEquals(0, (int) registration.getAsInteger("widgetApiVersion"));
    }

    private boolean known(String deviceKey) {
        // Walks the runner's known device keys; no match gives false.
        for (Iterator<String> it = WearableWidgetRunner.getInstance(app).getKnownDevices(); it.hasNext(); ) {
            if (it.next().equals(deviceKey)) return true;
        }
        return false;
    }

    @Test
    public void sonyLegacyRefusesToValidateWithoutTheHostApp() {
        SonyLegacy sony = SonyLegacy.getInstance();
        // Only the SmartWatch 2 app is installed, without the manager.
        install(SW2);
        assertFalse(sony.validate(app));
        // With validate false, findClients does not add sony_sw2.
        sony.findClients(app, false);
        assertFalse(known("sony_sw2"));

        // checked on the welcome screen, the type stays off and the dialog links to the manager
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        PreferenceFragment first = (PreferenceFragment) welcome.getFragmentManager().findFragmentById(R.id.content);
        CheckBoxPreference row = (CheckBoxPreference) first.findPreference("sony");
        row.setChecked(true);
        // A click on the checked row is handled by the fragment, which turns it back off and opens
        // a dialog.
        first.onPreferenceTreeClick(first.getPreferenceScreen(), row);
        assertFalse(row.isChecked());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("market://details?id=" + LIVEWARE, shadowOf(welcome).getNextStartedActivity().getDataString());

        // with the Liveware manager: the watch that started the extension first still gets its
        // name, and the missing SmartWatch 1 app is marked
        install(LIVEWARE);
        assertTrue(sony.validate(app));
        // Registers sony_sw2 as the device that started the extension before clients are searched.
        WearableWidgetRunner.registerDevice(app, "sony_sw2");
        sony.findClients(app, false);
        assertEquals("Sony SmartWatch 2", BaseApp.getSharedPrefs(app).getString("sony_sw2_name", null));
        assertFalse(known("sony_sw1"));
        // The SmartWatch 1 app is not installed, so its preference is stored as false, not left at
        // the default true.
        assertFalse(BaseApp.getSharedPrefs(app).getBoolean("sony_sw1", true));
    }
}
