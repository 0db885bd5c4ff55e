/*
 * Robolectric tests that start the main screen for one device whose saved widget list holds the
 * given ids, work its tab strip, buttons, widget picker, bind and configure results, dialogs and
 * resize frame, and then check the tab titles, the list saved in shared preferences, the widget on
 * the shown page and the ids given back to the host. setUp swaps the host class for NotingHost so
 * every deleted id lands in a static list, and tearDown puts the app's class back. Most helpers
 * read main and controller, so they need launch to run first in each test.
 */
package name.raltelio.common.widgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lorraren.MainActivity;
import com.lorraren.TestSupport;
import com.lorraren.WearableHostWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import name.raltelio.common.BaseApp;
import name.raltelio.common.widgets.picker.AppWidgetPickerActivity;
import name.raltelio.common.widgets.resize.CellLayoutParams;
import name.raltelio.common.widgets.resize.ResizeLayer;
import name.raltelio.common.widgets.tabpager.RenameableViewPager;

/** The widget tabs of a device on the main screen: add, replace, reconfigure, delete, reorder, resize. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTabsTest {
    /**
     * Key under which launch registers the device and saved() reads its widget list.
     */
    private static final String DEVICE = "sony_sw2";
    private Context app;
    private SharedPreferences settings;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Ids bound in setUp under the labels "Clock" and "Weather"; those labels are the tab titles
     * the tests expect.
     */
    private int clock, weather;

    /** The app's host, which also notes the ids it gives back. */
    public static class NotingHost extends WearableHostWrapper {
        /**
         * Static because the test only sets the host's class and never holds the instance; setUp
         * clears it so ids don't carry over from an earlier test.
         */
        static final List<Integer> deleted = new ArrayList<>();

        public NotingHost(Context context) {
            super(context);
        }

        @Override
        public synchronized void deleteAppWidgetId(int appWidgetId) {
            // Noted before the real release, so tests can compare it with the ids a cancel,
            // replace, reconfigure or delete should give back.
            deleted.add(appWidgetId);
            super.deleteAppWidgetId(appWidgetId);
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        // Swapped in before the widgets are bound and the activity starts; tearDown restores the
        // app's own class for other test classes.
        WidgetHostWrapper.hostWrapperClass = NotingHost.class;
        NotingHost.deleted.clear();
        app = RuntimeEnvironment.getApplication();
        settings = BaseApp.getSharedPrefs(app);
        clock = TestSupport.bindWidget(app, "Clock");
        weather = TestSupport.bindWidget(app, "Weather");
    }

    @After
    public void tearDown() {
        WidgetHostWrapper.hostWrapperClass = WearableHostWrapper.class;
    }

    private void launch(Integer... ids) {
        // controller is null only on a test's first launch, so a second launch reuses the device
        // and reads the list and spans the first run saved instead of adding it again.
        if (controller == null) TestSupport.addDevice(app, DEVICE, ids);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup().windowFocusChanged(true);
        main = controller.get();
        idle();
        // paid: a device may hold more than one widget
        SlidingTabsWidgetFragment.maxWidgets = Float.POSITIVE_INFINITY;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void allocate(int id) {
        // The host hands out this id next, so a test knows the id a new widget will get, e.g. 500
        // in addPutsThePickedWidgetAfterTheCurrentTab.
        shadowOf(WidgetHostWrapper.getInstance(app).internalHost).setAppWidgetIdToAllocate(id);
    }

    private ViewGroup strip() {
        // The strip is the first child of the sliding_tabs view; each of its children is a
        // TextView holding one tab title.
        return (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
    }

    private List<String> tabs() {
        ViewGroup strip = strip();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++)
            titles.add(((TextView) strip.getChildAt(i)).getText().toString());
        return titles;
    }

    /** The widget view on the shown page: only that page holds one. */
    private WidgetHostView widgetView() {
        ViewGroup pager = (ViewGroup) main.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
            if (child instanceof WidgetHostView) return (WidgetHostView) child;
        }
        // No page held a widget; shown() would then throw a NullPointerException.
        return null;
    }

    private int shown() {
        return widgetView().getAppWidgetId();
    }

    private Integer[] saved() {
        return WidgetCommon.getWidgetList(settings, DEVICE);
    }

    private void click(int viewId) {
        main.findViewById(viewId).performClick();
        idle();
    }

    /** The activity the main screen started, which now covers it. */
    private IntentForResult started() {
        // Pausing first lets the result arrive while the main screen is covered. Each call takes
        // the next started request, so refusedBindAsksTheUserThenAdds gets the picker first and
        // the bind request on its second call.
        controller.pause();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** That activity's result, handed back before the main screen resumes, as Android does. */
    private void answer(IntentForResult request, int resultCode, Intent data) {
        shadowOf(main).receiveResult(request.intent, resultCode, data);
        controller.resume();
        idle();
    }

    /** Runs the picker the request started, picks the widget of this label, and hands its result back. */
    private void pick(String label) {
        IntentForResult request = started();
        Activity picker = Robolectric.buildActivity(AppWidgetPickerActivity.class, request.intent).setup().get();
        ShadowAlertDialog apps = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The picker shows two dialogs in turn: apps, then that app's widgets.
        apps.clickOnItem(0); // this app, which holds the test widgets
        ShadowAlertDialog widgets = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        widgets.clickOnItem(Arrays.asList(widgets.getItems()).indexOf(label));
        // The picker's own result code and intent are passed back, so the main screen sees
        // whatever the picker chose, including a cancel.
        answer(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void addPutsThePickedWidgetAfterTheCurrentTab() {
        launch(clock, weather);
        // Binding is allowed, so the add finishes without a bind request;
        // refusedBindAsksTheUserThenAdds leaves it refused.
        shadowOf(AppWidgetManager.getInstance(app)).setAllowedToBindAppWidgets(true);
        TestSupport.bindWidget(app, "Battery");
        allocate(500);
        click(R.id.add_widget);
        pick("Battery");
        // The current tab is Clock at index 0, so Battery goes to index 1, before Weather.
        assertEquals(Arrays.asList("Clock", "Battery", "Weather"), tabs());
        assertArrayEquals(new Integer[]{clock, 500, weather}, saved());
        assertEquals(500, shown());
    }

    @Test
    public void refusedBindAsksTheUserThenAdds() {
        launch(clock, weather);
        TestSupport.bindWidget(app, "Battery");
        allocate(501);
        click(R.id.add_widget);
        pick("Battery");
        // The bind request is started only after the picker's result came back, and it carries the
        // allocated id 501.
        IntentForResult bind = started();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.getAction());
        assertEquals(501, bind.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        answer(bind, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 501));
        assertEquals(Arrays.asList("Clock", "Battery", "Weather"), tabs());
        assertArrayEquals(new Integer[]{clock, 501, weather}, saved());
    }

    @Test
    public void cancelledPickFreesTheId() {
        launch(clock, weather);
        allocate(502);
        click(R.id.add_widget);
        IntentForResult request = started();
        Activity picker = Robolectric.buildActivity(AppWidgetPickerActivity.class, request.intent).setup().get();
        // Cancelling the picker's dialog ends it with a result that answer hands on, after which
        // the app gives 502 back.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        answer(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(Arrays.asList(502), NotingHost.deleted);
        assertEquals(Arrays.asList("Clock", "Weather"), tabs());
        assertArrayEquals(new Integer[]{clock, weather}, saved());
    }

    @Test
    public void replacePutsTheNewWidgetInTheTabsPlace() {
        launch(clock, weather);
        shadowOf(AppWidgetManager.getInstance(app)).setAllowedToBindAppWidgets(true);
        TestSupport.bindWidget(app, "Battery");
        allocate(503);
        click(R.id.pick_widget_btn);
        pick("Battery");
        assertEquals(Arrays.asList("Battery", "Weather"), tabs());
        assertArrayEquals(new Integer[]{503, weather}, saved());
        assertEquals(503, shown());
        // Replacing gives the old id back to the host; the new one takes its index 0.
        assertEquals(Arrays.asList(clock), NotingHost.deleted);
    }

    @Test
    public void reconfigureMovesTheTabAndItsSpansToTheConfiguredId() {
        // A configure activity on Weather makes the configure button start
        // ACTION_APPWIDGET_CONFIGURE; its spans are stored under Weather's id.
        AppWidgetManager.getInstance(app).getAppWidgetInfo(weather).configure = new ComponentName(app, "test.ConfigureWeather");
        settings.edit().putInt("widget_" + weather + "_h_span", 3).putInt("widget_" + weather + "_v_span", 2).apply();
        launch(clock, weather);
        shadowOf(AppWidgetManager.getInstance(app)).setAllowedToBindAppWidgets(true);
        // Selects the second tab, Weather, so the buttons act on it.
        strip().getChildAt(1).performClick();
        // Id the configured copy of Weather gets.
        allocate(504);
        click(R.id.configure_widget_btn);
        IntentForResult configure = started();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, configure.intent.getAction());
        answer(configure, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 504));
        assertEquals(Arrays.asList("Clock", "Weather"), tabs());
        assertArrayEquals(new Integer[]{clock, 504}, saved());
        assertEquals(504, shown());
        // The spans moved from the keys of Weather's old id to those of 504.
        assertEquals(3, settings.getInt("widget_504_h_span", 0));
        assertEquals(2, settings.getInt("widget_504_v_span", 0));
        assertEquals(Arrays.asList(weather), NotingHost.deleted);
    }

    @Test
    public void deleteAfterConfirmingDropsTheTab() {
        launch(clock, weather);
        click(R.id.delete_widget_btn);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message names the current tab, which is Clock after launch.
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().contains("Clock"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Weather"), tabs());
        assertArrayEquals(new Integer[]{weather}, saved());
        // With Clock gone, Weather is the only page and the one shown.
        assertEquals(weather, shown());
        assertEquals(Arrays.asList(clock), NotingHost.deleted);
    }

    @Test
    public void deleteConfirmationNamesASonyWatchByItsShortName() {
        launch(clock, weather);
        click(R.id.delete_widget_btn);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().endsWith(" SmartWatch?"));
    }

    @Test
    public void rotatingBringsTheTabsAndSpansBack() {
        // Saved before launch, so both the first start and the recreated one lay Clock out three
        // cells wide.
        settings.edit().putInt("widget_" + clock + "_h_span", 3).apply();
        launch(clock, weather);
        controller.recreate();
        main = controller.get();
        idle();
        assertEquals(Arrays.asList("Clock", "Weather"), tabs());
        assertEquals(3, ((CellLayoutParams) widgetView().getLayoutParams()).cellHSpan);
    }

    @Test
    public void renameDialogOpenAtRotationStillSavesTheName() {
        launch(clock, weather);
        ((RenameableViewPager) main.findViewById(R.id.viewpager)).allowRenaming = true;
        strip().getChildAt(0).performClick();
        // The rename dialog is still open when the activity is rebuilt; the test then edits the
        // latest dialog.
        controller.recreate();
        main = controller.get();
        idle();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edit)).setText("Kitchen");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Kitchen", settings.getString(RenameableViewPager.getLabelKey(clock), null));
        assertEquals(Arrays.asList("Kitchen", "Weather"), tabs());
    }

    @Test
    public void moveRightSwapsTheTabs() {
        launch(clock, weather);
        // Acts on the current tab, Clock, which stays shown at its new index 1.
        click(R.id.move_right_btn);
        assertEquals(Arrays.asList("Weather", "Clock"), tabs());
        assertArrayEquals(new Integer[]{weather, clock}, saved());
        assertEquals(clock, shown());
        // Moving it left again brings the saved order back.
        click(R.id.move_left_btn);
        assertArrayEquals(new Integer[]{clock, weather}, saved());
    }

    @Test
    public void listIsReadBackInOrderWithoutUnboundIds() {
        // 999 was never bound, so it is dropped from the tabs and the saved list while the others
        // keep their order.
        launch(weather, 999, clock);
        assertEquals(Arrays.asList("Weather", "Clock"), tabs());
        assertArrayEquals(new Integer[]{weather, clock}, saved());
    }

    @Test
    public void dragOnTheResizeFrameSavesTheSpans() {
        launch(clock, weather);
        WidgetHostView widget = widgetView();
        int spanX = ((CellLayoutParams) widget.getLayoutParams()).cellHSpan;
        int width = widget.getWidth();
        int[] at = new int[2];
        widget.getLocationInWindow(at);
        // Opens the resize frame around the widget before the edge drags below.
        ResizeLayer layer = longPress(widget, at);
        // the right edge, dragged one cell further
        int cell = CellLayoutParams.getCellWidth(main.getResources());
        // x is the widget's right edge in window coordinates and y its vertical middle.
        int x = at[0] + width, y = at[1] + widget.getHeight() / 2;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + cell, y);
        touch(MotionEvent.ACTION_UP, x + cell, y);
        // A drag of exactly one cell width grows the widget by one cell.
        assertEquals(width + cell, widget.getWidth());
        // a touch beside the widget closes the frame and keeps the size
        touch(MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + widget.getHeight() + 50);
        assertFalse(layer.hasResizeFrames());
        // The span is saved only once the frame closes: one more than at launch.
        assertEquals(spanX + 1, settings.getInt("widget_" + clock + "_h_span", 0));
        // the next start lays the widget out at the saved size
        controller.pause().stop().destroy();
        launch(clock, weather);
        assertEquals(width + cell, widgetView().getWidth());
    }

    @Test
    public void dragOnTheLeftEdgeKeepsTheFrameOnTheWidget() {
        launch(clock, weather);
        WidgetHostView widget = widgetView();
        int width = widget.getWidth();
        int[] at = new int[2];
        widget.getLocationInWindow(at);
        ResizeLayer layer = longPress(widget, at);
        // the left edge, dragged one cell out: the widget keeps its corner and grows to the right
        int cell = CellLayoutParams.getCellWidth(main.getResources());
        int y = at[1] + widget.getHeight() / 2;
        touch(MotionEvent.ACTION_DOWN, at[0], y);
        // Dragging the left edge one cell out of the widget.
        touch(MotionEvent.ACTION_MOVE, at[0] - cell, y);
        touch(MotionEvent.ACTION_UP, at[0] - cell, y);
        assertEquals(width + cell, widget.getWidth());
        View frame = layer.getChildAt(0);
        int[] frameAt = new int[2];
        frame.getLocationInWindow(frameAt);
        // The frame starts at the widget's original top-left corner and is as wide as the grown
        // widget.
        assertArrayEquals(at, frameAt);
        assertEquals(widget.getWidth(), frame.getWidth());
    }

    /** A long press on the widget, which opens its resize frame. */
    private ResizeLayer longPress(WidgetHostView widget, int[] at) {
        touch(MotionEvent.ACTION_DOWN, at[0] + widget.getWidth() / 2, at[1] + 10);
        // Moves the main looper past the long-press timeout while the finger is still down, so the
        // long press fires before the up.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 50, TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_UP, at[0] + widget.getWidth() / 2, at[1] + 10);
        ResizeLayer layer = (ResizeLayer) main.findViewById(R.id.drag_layer);
        assertTrue(layer.hasResizeFrames());
        return layer;
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state, at window coordinates.
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
    }
}
