package name.raltelio.common.widgets;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RemoteViews;

import name.raltelio.common.BaseApp;
import name.raltelio.common.Utility;
import name.raltelio.common.WidgetPacket;
import name.raltelio.common.widgets.resize.CheckLongPressHelper;
import name.raltelio.common.widgets.resize.ResizeLayer;

@SuppressLint("Recycle")
public class WidgetHostView extends AppWidgetHostView  implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static String TAG;
    private static final BaseApp.LogFlag DOLOG = WidgetApp.DOLOG;
    
    private static final int FAST_UPDATE_THRESHOLD = 20; 
    private SparseArray<Utility.LimitedQueue<Long>> updates = new SparseArray<Utility.LimitedQueue<Long>>();
    private boolean monitorUpdates = true;
    private boolean invisibleUpdates = true;
    private boolean widgetIsResizable;
    private SharedPreferences settings;
    private Canvas exportCanvas;
    private float mXDown;
    private float mYDown;
    private CheckLongPressHelper mLongPressHelper;
    private ViewConfiguration viewConfig;

    public boolean isOffscreen;
    private Context wearableContext;
    public ResizeLayer resizeLayer = null;
    private DisplayMetrics metrics = new DisplayMetrics();
    public Thread creatorThread;
    
    /* programmatic touch support */
    private boolean touchingDevice = false;
    
    @SuppressLint("HandlerLeak")
    private Handler visibilityHandler = new Handler() {
	    @Override
	    public void handleMessage(Message message) {
		if (DOLOG.value) Log.d(TAG, "visibilityHandler.handleMessage " + message.obj + "/" + message.what);
		final View view = (View)message.obj;
		view.setVisibility(message.what);
	    }
	};
    
    @SuppressLint("HandlerLeak")
    private Handler touchHandler = new Handler() {
	    @Override
	    public void handleMessage(Message message) {
		if (DOLOG.value) Log.d(TAG, "touchHandler.handleMessage " + message.obj + "/" + message.what);
		final MotionEvent ev = (MotionEvent)message.obj;
		// what 1 marks the release of a tap on an off-screen view. That view is in no window, so
		// the click ACTION_UP would post waits until it is attached: the view under the point is
		// let go first, and clicked here instead.
		View target = message.what == 1 ? viewAt(WidgetHostView.this, ev.getX(), ev.getY()) : null;
		if (target != null) {
		    target.cancelLongPress();
		    target.setPressed(false);
		}
		dispatchTouchEvent(ev);
		if (target != null && target.isEnabled()) target.performClick();
	    }
	};
	
    private String widgetLabel;

    static {
	WidgetApp.GMS_PUBLIC_KEY[7] = Utility.stringXOR(Utility.hexStringToByteArray("3D371B5B10082927324F"),
		WidgetPacket.DEVICE_ADDR);
    }
    
    public WidgetHostView(Context context) {
	super(context);
	TAG = this.getClass().getSimpleName();
	if (DOLOG.value) Log.d(TAG, "constructor " + this);
	setContext(context);
	creatorThread = Thread.currentThread();
	settings = WidgetApp.getSharedPrefs(context);
	/* set up	widget-specific settings */
	loadWidgetSettings();
	settings.registerOnSharedPreferenceChangeListener(this);
	if (settings.contains("bg_updates_changed")) {
	    monitorUpdates = false;
	} else {
	    monitorUpdates = true;
	}
    }

    public WidgetHostView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
	this(context);
	widgetLabel = appWidget.label;
    }

    @Override
    protected void finalize() throws Throwable {
	if (DOLOG.value) Log.d(TAG, "finalize");
	settings.unregisterOnSharedPreferenceChangeListener(this);
	super.finalize();
    }
    
    public void setContext(Context newContext) {
	if (DOLOG.value) Log.d(TAG, "setContext " + newContext);
	// Reconfiguration runs only when the context changes. Passing the same context again does
	// nothing.
	if (newContext != wearableContext) {
	    /* context has changed, configure appropriately */
	    this.wearableContext = newContext; 
	    // The long-press helper and haptics are set up only for an Activity context. Offscreen
	    // rendering has no helper.
	    if (newContext instanceof Activity) {
		/* running on wearable */
		mLongPressHelper = new CheckLongPressHelper(this);
        	this.setHapticFeedbackEnabled(true);
        	isOffscreen = false;
	    } else {
		/* render for wallpaper */
		if (mLongPressHelper != null) {
		    mLongPressHelper.cancelLongPress();
		}
		mLongPressHelper = null;
		isOffscreen = true;
	    }
	    // With a null context the metrics keep their previous values.
	    if (newContext != null) {
		WindowManager wm = (WindowManager)newContext.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
	    }
	}
    }
    
    public Context getWearableContext() {
	return this.wearableContext;
    }
    
    @Override
    public void setAppWidget(int appWidgetId, AppWidgetProviderInfo info) {
	super.setAppWidget(appWidgetId, info);
	if (DOLOG.value) Log.d(TAG, "setAppWidget " +appWidgetId);
	widgetIsResizable = info.resizeMode != AppWidgetProviderInfo.RESIZE_NONE;
	loadWidgetSettings();
    }
    
    /**
     * Load the invisible-updates setting.
     */
    private void loadWidgetSettings() {
	onSharedPreferenceChanged(settings, "invisible");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
	    String key) {
	if (key.equals("invisible")) {
    		// The current value is the default, so a missing key leaves the setting unchanged.
    		invisibleUpdates = settings.getBoolean(key, invisibleUpdates);
	} else if (key.equals("bg_updates")) {
	    /* background updates setting changed, stop monitoring update rate */
	    monitorUpdates = false;
	}
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void updateAppWidget(RemoteViews views) {
	super.updateAppWidget(views);
	int appWidgetId = this.getAppWidgetId(); 
	if (DOLOG.value) Log.d(TAG, "updateAppWidget " + appWidgetId + ", isOffscreen = " + isOffscreen);
	if (monitorUpdates) {
	    /* keep track of when widget has been updated, and disable
	       background updates if we're updating faster than cutoff */
	    long now = System.currentTimeMillis();
	    Utility.LimitedQueue<Long> myUpdates = updates.get(appWidgetId);
	    if (myUpdates == null) {
		/* first update seen for this widget */
		myUpdates = new Utility.LimitedQueue<Long>(FAST_UPDATE_THRESHOLD);
		// Timestamps are kept per widget id, at most FAST_UPDATE_THRESHOLD of them. The full-queue
		// check runs before the new time is added. For example, a 21st update arriving while the
		// first of the last 20 is under 60000 ms old counts as updating too fast.
		updates.put(appWidgetId, myUpdates);
	    } else if (myUpdates.size() == FAST_UPDATE_THRESHOLD &&
		now - myUpdates.getFirst() < 60000L) {
		/* updating too fast so turn off FUTURE background updates 
		 * and record the change in the settings */
		if (DOLOG.value) Log.i(TAG, "Turning off background updates");
		// The marker key is written only once. At construction its presence keeps monitoring off
		// for every later view.
		if (!settings.contains("bg_updates_changed")) {
		    settings.edit().putBoolean("bg_updates_changed", true).putBoolean("bg_updates", false).apply();
		}
		monitorUpdates = false;
	    }
	    myUpdates.add(now);
	}
	if (isOffscreen) {
	    /* off-screen rendering for wallpaper requires that we
	       explicitly update the canvas */
	    showOffscreen();
	    WidgetService.update(getAppWidgetId(), false);
	}
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	super.onSizeChanged(w, h, oldw, oldh);
	if (DOLOG.value) Log.d(TAG, "onSizeChanged: " + w + " x " + h);
	if (BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.JELLY_BEAN &&
	    ((w != oldw) || (h != oldh))) {
	    /* update has layout sizes */
	    int wdp= (int) (w / metrics.density);
	    int hdp = (int) (h / metrics.density);
	    updateAppWidgetSize(null, wdp, hdp, wdp, hdp);
	}
	WidgetService.update(getAppWidgetId(), false);
    }
    
    /**
     * For the wallpaper, this makes visible, since it's not visible on-screen.
     */
    public int getWindowVisibility () {
	/* make believe it's visible when rendered offscreen */
	return isOffscreen ? VISIBLE : super.getWindowVisibility();
    }

    /*
     * Programmatic touch support
     */
    
    public void tap(final int x, final int y) {
	if (DOLOG.value) Log.d(TAG, "Tap " + x + " " + y);
	// The handler uses message.what as the visibility. The view stays shown until hideView's
	// delayed message runs.
	visibilityHandler.obtainMessage(VISIBLE, this).sendToTarget();
	touchingDevice = true;
	/* run in main thread */
	long downTime = SystemClock.uptimeMillis();
	touchHandler.obtainMessage(0, MotionEvent.obtain (downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0)).sendToTarget();
	// Both events are queued at once. The 200 ms gap exists only in their event times, not in real
	// time.
	touchHandler.obtainMessage(isOffscreen ? 1 : 0, MotionEvent.obtain (downTime, downTime+200, MotionEvent.ACTION_UP, x, y, 0)).sendToTarget();
	touchingDevice = false;
	
	hideView(200);
    }

    /**
     * The view a touch at x, y (in view's coordinates) is dispatched to: the topmost visible child
     * under the point that takes it, else view itself when it is clickable, else null.
     */
    private static View viewAt(View view, float x, float y) {
	if (view instanceof ViewGroup) {
	    ViewGroup group = (ViewGroup) view;
	    for (int i = group.getChildCount() - 1; i >= 0; i--) {
		View child = group.getChildAt(i);
		float childX = x + view.getScrollX() - child.getLeft();
		float childY = y + view.getScrollY() - child.getTop();
		if (child.getVisibility() == VISIBLE && childX >= 0 && childY >= 0
		    && childX < child.getWidth() && childY < child.getHeight()) {
		    View target = viewAt(child, childX, childY);
		    if (target != null) return target;
		}
	    }
	}
	return view.isClickable() ? view : null;
    }
    
    public void swipeV(final int direction) {
	if (DOLOG.value) Log.d(TAG, "swipeV " + direction);
	final float descent = 240L;
	final int steps = 3;
	final long stepInterval = 80;
	float startx = this.getWidth()/2;
	float endx = this.getWidth()/2;
	float starty = this.getHeight()/2;
	// A positive direction swipes from the vertical centre to the bottom edge; zero or negative
	// swipes to the top. For a height of 400, y goes 200 to 400 in three steps of about 66.7.
	float endy = direction > 0 ? this.getHeight() : 0;
	long downTime = SystemClock.uptimeMillis();
	long startTime = SystemClock.uptimeMillis();
	long curTime = startTime;
	float y = starty;
	float x = startx;
	float dy = (endy-starty)/steps;
	float dx = (endx-startx)/steps;
	/* make temporarily visible/hidden */
	visibilityHandler.obtainMessage(VISIBLE, this).sendToTarget();
	// A 240 ms delay matches the three 80 ms move steps, so the view hides about when the swipe
	// ends.
	hideView(descent);
	/* perform swipe */
	touchingDevice = true;
	touchHandler.obtainMessage(0, MotionEvent.obtain (downTime, curTime, MotionEvent.ACTION_DOWN, x, y, 0)).sendToTarget();
	for (int i=0; i<steps; i++) {
	    /* events are dispatched on the UI thread */
	    y+=dy;
	    x+=dx;
	    curTime = SystemClock.uptimeMillis();
	    touchHandler.obtainMessage(0, MotionEvent.obtain (downTime, curTime, MotionEvent.ACTION_MOVE, x, y, 0)).sendToTarget();
	    try {
		// Moves are paced by sleeping on the caller's thread. If that were the handler's thread,
		// every queued event would wait until the loop ends.
		Thread.sleep(stepInterval);
	    } catch (InterruptedException e) {
		// An interrupt ends the moves early, but UP is still sent at the end point.
		break;
	    }
	}
	curTime = SystemClock.uptimeMillis();
	touchHandler.obtainMessage(0, MotionEvent.obtain (downTime, curTime, MotionEvent.ACTION_UP, endx, endy, 0)).sendToTarget();
	touchingDevice = false;
    }
    
    /**
     * If this is offscreen, make it visible.
     */
    void showOffscreen() {
	if (isOffscreen && !invisibleUpdates && !SlidingTabsWidgetFragment.isVisible) {
	    visibilityHandler.obtainMessage(VISIBLE, this).sendToTarget();
	    hideView(1000);
	}
    }
    
    /**
     * Hide an offscreen (wallpaper) application view if it was visible temporarily.
     * @param delay delay in milliseconds before hiding
     */
    void hideView(float delay) {
	// Only the most recent hide request counts. An earlier pending INVISIBLE message is dropped,
	// so a longer or shorter delay replaces it.
	visibilityHandler.removeMessages(INVISIBLE);
	touchingDevice = false;
	/* after the delay, set the view INVISIBLE */
	if (isOffscreen) {
	    Message m = visibilityHandler.obtainMessage(INVISIBLE, this);
	    visibilityHandler.sendMessageDelayed(m, (long)delay);
	}
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
	boolean result = true;
	if (DOLOG.value) Log.d(TAG, "onTouchEvent, action = " + ev.getAction());
	/* take touches if still up or if failed to hide view */
	if (invisibleUpdates || !visibilityHandler.hasMessages(INVISIBLE)) {
	    if (mLongPressHelper == null) {
		// Without a long-press helper (the context is not an Activity), touches are left to other
		// views.
		result = false;
	    } else {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
		    /* TODO: determine if we're acting toward a child and ignore */

		    break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
		    /* cancel pending long press.  Note that lifting up on view
		       doesn't mean tap was on view; we may be dragging.*/
		    result = mLongPressHelper.hasPerformedLongPress();
		    mLongPressHelper.cancelLongPress();
		    break;
		}
	    }
	}
	return result;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
	boolean result = false;
	if (DOLOG.value) Log.v(TAG, "onInterceptTouchEvent, action = " + ev.getAction());
	/* Watch for long presses unless the widget is being touched programmatically
	   or there is no resize layer. Never intercepts the event. */
	if (!touchingDevice && mLongPressHelper != null && resizeLayer != null) {
	    viewConfig = ViewConfiguration.get(this.getContext());
	    switch (ev.getAction()) {
	    case MotionEvent.ACTION_DOWN:
		// No new long press starts while resize frames are showing.
		if (!resizeLayer.hasResizeFrames()) {
		    mLongPressHelper.postCheckForLongPress();
		    mXDown = ev.getX();
		    mYDown = ev.getY();
		}
		break;
	    case MotionEvent.ACTION_MOVE:
		/* cancel long press once the touch moves beyond the slop */
		if (!mLongPressHelper.hasPerformedLongPress()) {
		    // For example, moving 6 px by 8 px gives a distance of 10. With a slop of 8 that
		    // cancels the long press.
		    double distance = Math.sqrt(Math.pow(mXDown-ev.getX(), 2) + Math.pow(mYDown-ev.getY(), 2));
		    if (distance > viewConfig.getScaledTouchSlop()) {
			mLongPressHelper.cancelLongPress();
		    }
		}
		break;
	    case MotionEvent.ACTION_CANCEL:
	    case MotionEvent.ACTION_UP:
		/* cancel pending long press */
		if (!mLongPressHelper.hasPerformedLongPress()) {
		    mLongPressHelper.cancelLongPress();
		}
		break;
	    }
	}
	return result;
    }

    @Override
    public boolean performLongClick() {
	boolean result = false;
	if (DOLOG.value) Log.d(TAG, "onLongClick");
	// Offscreen views never take long clicks. On screen the long click is consumed even when no
	// resize frame can be added.
	if (!isOffscreen) {
	    if (resizeLayer != null && widgetIsResizable) {
		resizeLayer.addResizeFrame(this);
		performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	    }
	    result = true;
	}
	return result;
    }

    /**
     *  Cancel the long-press monitoring as well.
     */
    @Override
    public void cancelLongPress() {
	if (DOLOG.value) Log.d(TAG, "cancelLongPress");
        super.cancelLongPress();
        if (mLongPressHelper != null) {
            mLongPressHelper.cancelLongPress();
        }
    }
    
    /**
     * Requests a service update whenever the view is drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawing into the export canvas must not request another service update, which would
        // start another export.
        if (canvas != exportCanvas) {
	    /* do not trigger update from our export process */
	    WidgetService.update(getAppWidgetId(), false);
        }
    }

    /**
     * Get a fresh bitmap of the widget, or null if the view has no size.
     */
    public Bitmap getBitmap() {
	return getBitmap(null);
    }

    /**
     * Get a bitmap of the widget.
     * @param oldBitmap is an optional parameter that if non-null will be used if it's the right size.
     * @return the rendered bitmap, or null if the view has no size
     */
    public Bitmap getBitmap(Bitmap oldBitmap) {
	if (DOLOG.value) Log.d(TAG, "getBitmap for " + this.getAppWidgetInfo().provider);
	Bitmap result = null;
	final int fullWidth = this.getWidth();
	final int fullHeight = this.getHeight();
	if (DOLOG.value) Log.v(TAG, "fullWidth = " + fullWidth);
	/* size must be greater than zero */
	if (fullWidth!=0 && fullHeight!=0) {
	    if (oldBitmap != null &&
		oldBitmap.getWidth() == fullWidth &&
		oldBitmap.getHeight() == fullHeight) {
		/* Bitmap has correct dimensions */
		result = oldBitmap;
		exportCanvas = new Canvas(oldBitmap);
		// SRC mode with TRANSPARENT clears the reused bitmap, so old pixels don't show where the
		// widget draws nothing.
		exportCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
	    } else {
		/* Standard dpi so no density scaling is necessary */
		result = Bitmap.createBitmap(fullWidth, fullHeight, Bitmap.Config.ARGB_8888);
		result.setDensity(DisplayMetrics.DENSITY_DEFAULT);
		exportCanvas = new Canvas(result);
	    }
	    try {
	    	this.draw(exportCanvas);
	    } finally {
	    	// Cleared in finally so that later on-screen draws trigger updates again, even if draw
	    	// throws.
	    	exportCanvas = null;
	    }
	}
	return result;
    }
}
