/*
 * Runs a canvas watch face that shows widget content received through a bound
 * DataConnectionService, either as bitmaps or as inflated title/message views. Each widget has one
 * slot in parallel per-index lists, and currentIndex selects which slot onDraw paints. Widgets are
 * switched by flings caught on a transparent overlay window, by pulses from a TapDetector, or by
 * taps routed through onTapCommand. A slide value animated by a Handler moves the old and new
 * widgets across the screen. When the link to the phone is lost, a Bluetooth failure layout with a
 * backup clock is drawn instead of or over the widget. Preferences read in renewSettings decide
 * the swipe, nudge, tap, darkening, peek-card and status-bar behaviour.
 */
package com.lorraren.wear;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.wearable.view.WatchViewStub;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorraren.R;

import java.util.ArrayList;
import java.util.List;

import name.raltelio.common.Utility;
import name.raltelio.common.WidgetPacket;

/**
 * The watch face for this app
 */
public class WatchFaceService extends CanvasWatchFaceService {

  @Override
  @SuppressLint("CommitPrefEdits")
  public void onCreate() {
    // The display size and exact measure specs are computed once here, so every inflated view is
    // later laid out to the full screen.
    super.onCreate();
    if (DOLOG) Log.d(TAG,"onCreate");

    settings = WearWidgetActivity.getPrefs(this);
    editor = settings.edit();

    Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE))
        .getDefaultDisplay();
    disp.getSize(displaySize);
    specW = View.MeasureSpec.makeMeasureSpec(displaySize.x, View.MeasureSpec.EXACTLY);
    specH = View.MeasureSpec.makeMeasureSpec(displaySize.y, View.MeasureSpec.EXACTLY);

    inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public void onDestroy() {
    if (DOLOG) Log.d(TAG, "onDestroy");
    // Replaces the peek rectangle with a 1x1 rect before the overlay is evaluated once more, so
    // the overlay decision no longer depends on a card that was showing.
    engine.peekRect = new Rect(0, 0, 1, 1);
    engine.setupSwipeOverlay();
    super.onDestroy();
  }

  @Override
  public Engine onCreateEngine() {
    // The engine is kept in a field because the gesture listener and onDestroy reach it directly.
    return engine = new Engine();
  }

  /**
   * Turns touches on the swipe overlay into face actions: taps go to the engine's tap handling, a
   * long press opens the live wallpaper chooser, and horizontal flings switch widgets.
   */
  private class FaceGestureListener extends GestureDetector.SimpleOnGestureListener {
    private static final double MAX_SWIPE_ANGLE = 0.3;    // swipes within +/- this angle from horizontal are Ok
    /**
     * Holds the versionName of the wearable app package, or stays "1.0" when that package is not
     * installed.
     */
    protected String awVersion = "1.0";
    FaceGestureListener() {
      PackageManager pm = getPackageManager();
      try {
        PackageInfo pkgInfo = pm.getPackageInfo("com.google.android.wearable.app", 0);
        awVersion = pkgInfo.versionName;
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }
    @Override
    public boolean onSingleTapUp(MotionEvent ev) {
      // Overlay coordinates start at overlayTop, so adding it gives a y position relative to the
      // screen. For example, a touch at y=50 in an overlay placed at 64 becomes y=114.
      engine.onTapCommand(TAP_TYPE_TAP, (int) ev.getX(), (int) ev.getY() + overlayTop, ev.getEventTime());
      return true;
    }
    @Override
    public void onLongPress(MotionEvent e) {
      // FLAG_IGNORE_VIEW_SETTING makes the vibration happen even though the overlay view never
      // enabled haptic feedback.
      engine.swipeOverlay.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
      Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    }
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float dx, float dy) {
      if (DOLOG) Log.d(TAG, "gestureListener.onFling: dx=" + dx + ", dy=" + dy);
      // dx and dy are the fling velocities. A vertical fling with dx=0 gives an infinite ratio and
      // an angle of plus or minus pi/2, and 0/0 gives NaN; both fail the test below. For example,
      // dx=-1000 and dy=200 give atan(-0.2), about -0.197, which is accepted.
      double angle = Math.atan(dy / dx);

      // MAX_SWIPE_ANGLE is in radians, so flings within about 17 degrees of horizontal count, and
      // only in a direction the settings enable.
      if (Math.abs(angle) < MAX_SWIPE_ANGLE &&
          ((dx > 0 && engine.swipeRightEnabled) ||
              (dx < 0 && (engine.swipeLeftEnabled)))) {

        // check for swipe to Google Now
        if (dx < 0 && e1.getX() > displaySize.x*0.75 && Utility.isPreN()) {
          Intent googleNow = new Intent()
              .setClassName("com.google.android.wearable.app", "com.google.android.clockwork.home.HomeActivity")
              .setAction("android.intent.action.ASSIST")
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          try {
            startActivity(googleNow);
          } catch (ActivityNotFoundException e) { }
        }

        // otherwise switch widgets
        else {
          // A leftward fling (dx<0) passes +1 and moves to the next widget. When no switch
          // happens, swipes are suspended, so the overlay below is removed and later touches reach
          // the system.
          engine.suspendSwipe = !engine.switchWidgets(-(int) Math.signum(dx));
          engine.setupSwipeOverlay();
        }
      }
      return true;
    }
  }

  protected Engine engine;

  private static final String TAG = "WatchFaceService";
  private static final boolean DOLOG = WearApp.DOLOG.value;

  private SharedPreferences settings;
  private SharedPreferences.Editor editor;
  private LayoutInflater inflater;
  /**
   * Filled in onCreate and used as the reference size for overlay placement, measure specs and
   * image scaling.
   */
  private Point displaySize = new Point();
  private int specW, specH;
  /**
   * Top offset of the overlay window in screen pixels. It is set when the overlay is created and
   * added to overlay touch y values.
   */
  private int overlayTop = 0;

  /**
   * Watch face engine that also acts as a client of DataConnectionService, receiving images, text
   * and connection state through the WidgetClient callbacks.
   */
  class Engine extends CanvasWatchFaceService.Engine implements DataConnectionService.WidgetClient {
    private static final int WHAT_SLIDE = 2;
    /**
     * Position of the shown widget in DataConnectionService.widgetIDs. -1 means no widget, and
     * onDraw then paints only the background and overlays.
     */
    private int currentIndex = -1;
    /**
     * widgetImages, textViews and lastUpdate are parallel lists indexed by widget position. They
     * grow on demand with null or 0L fillers, so missing slots read as "nothing received".
     */
    private List<Bitmap> widgetImages = new ArrayList<>();
    private List<View>   textViews = new ArrayList<>();
    private List<Long>   lastUpdate = new ArrayList<>();
    protected View swipeOverlay = null;
    /**
     * When true, the swipe overlay is kept off the screen until an event clears the flag again.
     */
    private boolean suspendSwipe = false;
    /**
     * Set while a bind request is pending and cleared by setBound, so bindConnection does not
     * issue a second bind in the meantime.
     */
    private boolean isBinding = false;
    private DataConnectionService.ClientConnection dataConnection = null;
    /**
     * Starts true, so the failure view is in effect until the first text or image arrives through
     * setBTState(true).
     */
    private boolean btDisconnected = true;
    private RelativeLayout btFailureView;
    private TextView btMessage, backupClock, backupDate;
    private String btLost, btDisconnectMode = "message";
    private int background = Color.BLACK;
    private boolean useDither, darkenInAmbient, wfScreenOff, wfTap;
    private Bitmap ditherImage;
    private Paint underlayPaint;
    private float gradientHeight;
    private int underlayColor;
    private WindowManager windowMgr;
    private WindowManager.LayoutParams overlayParams;
    private WatchFaceStyle.Builder styleBuilder;
    private TapDetector tapDetector;
    private GestureDetector faceGestureDetector;
    private String peekMode;

    @Override
    public void onCreate(SurfaceHolder holder) {
      super.onCreate(holder);
      if (DOLOG) Log.d(TAG,"onCreate");

      // The builder is kept in a field because renewSettings changes its peek and gravity options
      // and publishes the style again.
      styleBuilder = new WatchFaceStyle.Builder(WatchFaceService.this)
          .setShowSystemUiTime(false)
          .setPeekOpacityMode(WatchFaceStyle.PEEK_OPACITY_MODE_OPAQUE)
          .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
          .setAcceptsTapEvents(true)
          .setViewProtectionMode(WatchFaceStyle.PROTECT_STATUS_BAR | WatchFaceStyle.PROTECT_HOTWORD_INDICATOR);
      setWatchFaceStyle(styleBuilder.build());

      // Restores the last shown widget. An ID that is no longer in the list falls back to index 0.
      setCurrentWidgetID(settings.getInt("last_widget_id", 0));
      btLost = getString(R.string.status_connecting);

      Resources res = getResources();
      underlayColor = res.getColor(R.color.underlay);
      //noinspection ResourceType
      gradientHeight = res.getDimensionPixelSize(R.dimen.underlay_gradient);
      underlayPaint = new Paint();

      // The tap detector and its handler must exist before renewSettings, which pauses or resumes
      // the detector.
      tapDetector = new TapDetector(getContext());
      tapDetector.handler = tapHandler;
      windowMgr = (WindowManager)getSystemService(WINDOW_SERVICE);
      faceGestureDetector = new GestureDetector(getBaseContext(), new FaceGestureListener());

      // renewSettings runs while btDisconnected is still true. It applies the failure-mode status
      // bar layout, and the failure view itself is skipped because backupClock is still null.
      renewSettings();
      bindConnection();
      // A time zone change fires onTimeTick, so the backup clock does not wait for the next minute
      // tick.
      registerReceiver(timeReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
    }

    private void bindConnection() {
      if (DOLOG) Log.d(TAG,"bindConnection, isBound = " + isBound());
      // A connection object is created once and reused. A bind is requested only when it has no
      // service and no bind is already pending.
      if (!isBinding) {
        if (dataConnection == null) dataConnection = new DataConnectionService.ClientConnection(this);
        if (dataConnection.service == null) {
          isBinding = true;
          bindService(new Intent(getApplicationContext(), DataConnectionService.class),
              dataConnection, Context.BIND_AUTO_CREATE);
        }
      }
    }

    private boolean isBound() {
      return dataConnection != null && dataConnection.service != null;
    }

    @Override
    public void onDestroy() {
      if (DOLOG) Log.d(TAG,"onDestroy");
      if (dataConnection != null) {
        // unbindService does not deliver onServiceDisconnected, so it is called directly to let
        // the connection clear its state. A bind still pending has no service to disconnect.
        if (isBound()) dataConnection.onServiceDisconnected(
            new ComponentName(getApplicationContext(), DataConnectionService.class));
        // unbindService can throw for a connection that never bound; the exception is logged and
        // teardown continues.
        try { unbindService(dataConnection); }
        catch (Exception e) { Log.w(TAG,"Exception unbinding from service: " + e.getMessage()); }
        dataConnection = null;
      }
      // Pending slide and pulse messages are dropped so the handler does not touch the engine
      // after teardown.
      tapHandler.removeMessages(WHAT_SLIDE);
      tapDetector.onDestroy();
      tapHandler.removeMessages(WHAT_TOUCH);
      // removeView throws IllegalArgumentException when the overlay was never added (or is null),
      // which is normal here and ignored.
      try { windowMgr.removeView(swipeOverlay); }
      catch (IllegalArgumentException e) {}
      try { unregisterReceiver(timeReceiver); }
      catch (IllegalArgumentException e) {}
      super.onDestroy();
    }

    @Override
    public void onPropertiesChanged(Bundle properties) {
      super.onPropertiesChanged(properties);
      if (DOLOG) Log.d(TAG, "onPropertiesChanged,  mLowBitAmbient = " +
          properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false) +
          ", mBurnInProtection = " + properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false));
      // On burn-in protected screens, the ambient darkening uses the dither bitmap instead of a
      // flat translucent fill.
      useDither = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
    }

    @Override
    public void onApplyWindowInsets(WindowInsets insets) {
      super.onApplyWindowInsets(insets);
      if (DOLOG) Log.i(TAG, "onApplyWindowInsets, isRound = " + insets.isRound());
      String shape = insets.isRound() ? "round" : "rectangular";
      // Before a connection exists, the shape is stored in the service's static field and in
      // preferences. Otherwise the connection passes it on.
      if (dataConnection == null) {
        DataConnectionService.displayShape = shape;
        putSetting("display_shape", shape);
      } else dataConnection.setDisplayShape(shape);

      // The failure layout depends on the shape, so it is inflated again each time insets are
      // applied.
      inflateBTFailureView(insets.isRound());
    }

    private void inflateBTFailureView(boolean round) {
      // The stub is only a layout parent for inflation; attachToRoot is false, so the view is not
      // added to it.
      WatchViewStub parent = new WatchViewStub(WatchFaceService.this);
      parent.setLayoutParams(
          new ViewGroup.LayoutParams(displaySize.x, displaySize.y));
      btFailureView = (RelativeLayout) inflater.inflate(
          round ? R.layout.bt_failure_round : R.layout.bt_failure_rect, parent, false);
      onLayoutInflated();
    }

    private static final int WHAT_TOUCH = 1;
    /**
     * Runs on the engine's thread and drives both widget switching from TapDetector pulses and the
     * slide animation.
     */
    private Handler tapHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case WHAT_TOUCH:
            // Pulses are ignored while a slide animation is running (slide not 0). A negative
            // pulse moves to the next widget and a positive pulse to the previous one.
            if (slide == 0) switch (msg.arg1) {
              case TapDetector.NEGATIVE_PULSE: switchWidgets(1); break;
              case TapDetector.POSITIVE_PULSE: switchWidgets(-1); break;
            }
            break;
          case WHAT_SLIDE:
            // Each frame moves slide 0.16 toward zero in the direction given by arg1, and it snaps
            // to 0 once within 0.08. Starting from 1, the values are 0.84, 0.68, 0.52, 0.36, 0.20
            // and 0.04, which snaps to 0, so there are six frames about 16 ms apart.
            slide -= msg.arg1 * 0.16f;    // slide the widgets
            if (Math.abs(slide) < 0.08f) slide = 0;
            else sendMessageDelayed(Message.obtain(msg), 16);
            invalidate();
        }
      }
    };

    /** Handle tap events from the system */
    @Override
    public void onTapCommand(@android.support.wearable.watchface.WatchFaceService.TapType int tapType, int x, int y, long eventTime) {
      if (DOLOG) Log.v(TAG, "onTapCommand: " + tapType);

      // A tap is acted on only with a live connection and with face taps enabled in settings. It
      // then vibrates for 25 ms and sends the coordinates to the phone for the current widget.
      if (tapType == TAP_TYPE_TAP) {
        if (!isBound() || !dataConnection.isConnected()) return;  // nothing to do
        if (wfTap) {
          Vibrator vibrator = ((Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE));
          vibrator.vibrate(25);
          showProgress(currentIndex);
          dataConnection.service.sendTap(currentIndex, x, y);
        }
      }

      // A touch-cancel means the system took the gesture, so swipes are suspended. Every other tap
      // type lifts the suspension.
      suspendSwipe = tapType == TAP_TYPE_TOUCH_CANCEL;
      setupSwipeOverlay();
    }

    /** Update the backup clock on the BT failure view */
    @Override
    public void onTimeTick() {
      super.onTimeTick();
      if (DOLOG) Log.v(TAG, "onTimeTick");
      // The backup clock is refreshed only while disconnected, because that is the only time it is
      // drawn.
      if (btDisconnected) updateBackupClock();
    }
    private void updateBackupClock() {
      // backupClock is null until onLayoutInflated has run, so earlier ticks do nothing.
      if (backupClock != null) {
        if (DOLOG) Log.v(TAG, "updateBackupClock");
        long now = System.currentTimeMillis();
        if (android.text.format.DateFormat.is24HourFormat(WatchFaceService.this))
          backupClock.setText(android.text.format.DateFormat.format("H:mm", now));
        else backupClock.setText(android.text.format.DateFormat.format("h:mm", now));
        backupDate.setText(android.text.format.DateFormat.format("EEE d", now));

        // The failure view is never attached to a window, so it has to be measured and laid out by
        // hand after its text changes before it can be drawn onto the canvas.
        btFailureView.measure(specW, specH);
        btFailureView.layout(0, 0, displaySize.x, displaySize.y);
        invalidate();
      }
    }

    /**
     * switchWidgets sets slide to the direction (+1 or -1) and the tap handler brings it back to 0
     * frame by frame.
     */
    private float slide = 0;  // position of current widget: -1=to left of screen, 0=center, 1=to right

    @Override
    public void onDraw(Canvas canvas, Rect bounds) {
      if (DOLOG) Log.v(TAG, "onDraw" +
              ", currentIndex = " + currentIndex +
              ", slide = " + slide
      );
      // SRC replaces every pixel, including alpha, so nothing from the previous frame remains.
      canvas.drawColor(background, PorterDuff.Mode.SRC);
      // With the screen-off option set, widget content is painted only while the face is visible.
      if (!wfScreenOff || isVisible()) {

        if (currentIndex >= 0) {
          View text;
          // A text view for the current index takes precedence over any image. showImage clears
          // that slot so a newer image can show.
          if (currentIndex < textViews.size() && (text = textViews.get(currentIndex)) != null)
            text.draw(canvas);
          else {
            // Stale images (marked on wake when wfScreenOff is set) are not drawn until showImage
            // delivers a fresh one.
            if (currentIndex < widgetImages.size() && !stale) {
              Bitmap image = widgetImages.get(currentIndex);

              int x = 0, y = 0, px = 0, py = 0;

              float zoom = 1;
              boolean scaled = false;
              Paint scalePaint = null;

              if (image != null) {
                // Scale images whose width doesn't match the display
                if (image.getWidth() != displaySize.x) {
                  // Scaling is about the origin, so canvas positions multiply by zoom. Dividing
                  // slide by zoom keeps the on-screen offset the same. For example, with a 320 px
                  // display and a 160 px image, zoom is 2 and slide 0.5 becomes 0.25, so x is 80
                  // in image units and 160 on screen, half the display.
                  zoom = (float)displaySize.x / image.getWidth();
                  if (DOLOG) Log.i(TAG, "onDraw scaling: " + zoom + "  Is something wrong on the handheld?");
                  canvas.save();
                  canvas.scale(zoom, zoom, px, py);
                  slide /= zoom;
                  scaled = true;
                  scalePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
                }

                // An image shorter than the display is centered vertically; a taller one is drawn
                // from the top.
                if (image.getHeight() < displaySize.y)
                  y = (bounds.height() - image.getHeight()) / 2;
                canvas.drawBitmap(image, x + displaySize.x * slide, y, scalePaint);
              }
              if (slide != 0) {
                // The neighbour being slid away sits at currentIndex - direction. With slide 0.5
                // and direction 1, the current image is at +0.5 W and the neighbour at -(1-0.5) W,
                // so the two stay edge to edge.
                int direction = (int) Math.signum(slide);
                Bitmap otherImage;
                // At the first or last index the neighbour does not exist; the exception is caught
                // so only the current image is drawn.
                try { otherImage = widgetImages.get(currentIndex - direction); }
                catch (IndexOutOfBoundsException e) { otherImage = null; }
                if (otherImage != null) {
                  // An image that fills the display height is drawn at the origin; otherwise it is
                  // centered in both directions.
                  x = otherImage.getHeight() >= displaySize.y ? 0 :
                      (bounds.width() - otherImage.getWidth()) / 2;
                  y = otherImage.getHeight() >= displaySize.y ? 0 :
                      (bounds.height() - otherImage.getHeight()) / 2;
                  canvas.drawBitmap(otherImage, x - displaySize.x * (direction - slide), y, null);
                }
              }

              // undo the scaling
              if (scaled) {
                // slide is restored before the canvas, so the animation state is not left divided
                // by zoom.
                slide *= zoom;
                canvas.restore();
              }
            }
          }
        }

        if (darkenInAmbient && isInAmbientMode()) {
          if (useDither) {
            // The dither mask is built once, at display size in ALPHA_8, and reused for later
            // ambient frames.
            if (ditherImage == null) {
              Bitmap dither = BitmapFactory.decodeResource(getResources(), R.drawable.dither);
              ditherImage = Bitmap.createBitmap(displaySize.x, displaySize.y, Bitmap.Config.ALPHA_8);
              new Canvas(ditherImage).drawBitmap(dither, 0, 0, null);
            }
            canvas.drawBitmap(ditherImage, 0, 0, null);
          } else canvas.drawColor(0x7f000000);
        }

        // In "widget" mode the failure view is never drawn, so the last widget stays on screen
        // while disconnected.
        if (btDisconnected && !btDisconnectMode.equals("widget")) btFailureView.draw(canvas);

        // In ambient mode the area under a peek card gets the gradient underlay set in
        // onPeekCardPositionUpdate.
        if (!peekMode.equals("none") && isInAmbientMode() && peekRect.height() > 0)
          canvas.drawRect(peekRect, underlayPaint);
      }
    }

    /** Send current state to phone */
    void sendScreenState () {
      if (isBound() && dataConnection.isConnected()) {
        WidgetPacket packet = new WidgetPacket();
        packet.action = "action_power_change";
        packet.id = getCurrentWidgetID();
        // index encodes the screen state: 0 when hidden, 1 when visible in ambient mode, 2 when
        // visible and interactive.
        if (isVisible()) packet.index = isInAmbientMode() ? 1 : 2;
        else             packet.index = 0;
        dataConnection.service.sendPacket(packet);
      }
    }
    @Override
    public void onAmbientModeChanged(boolean inAmbientMode) {
      super.onAmbientModeChanged(inAmbientMode);
      if (DOLOG) Log.d(TAG,"onAmbientModeChanged " + inAmbientMode);
      if (isBound() && dataConnection.isConnected()) {
        sendScreenState();
      }
      // Pulse detection runs only while interactive, to avoid taps being read from an ambient
      // screen.
      if (nudgeEnabled) { if (inAmbientMode) tapDetector.onPause(); else tapDetector.onResume(); }

      // Entering or leaving ambient mode lifts any swipe suspension; the overlay is shown only
      // when interactive.
      suspendSwipe = false;
      setupSwipeOverlay();

      postInvalidate();
    }
    @Override
    public void onVisibilityChanged(boolean visible) {
      super.onVisibilityChanged(visible);
      if (DOLOG) Log.d(TAG,"onVisibilityChanged: " + visible);
      if (visible) {
        // Returning here also skips the overlay update at the end of this method.
        if (WearWidgetActivity.isStarting) {
          if (DOLOG) Log.i(TAG,"onVisibilityChanged: activity is starting up => exiting");
          return;
        }
        int lastWidgetID = settings.getInt("last_widget_id", 0);
        // The saved widget is looked up again because the list may have changed while hidden. An
        // unknown ID falls back to 0 when widgets exist, and an empty list leaves -1.
        int newIndex = DataConnectionService.widgetIDs.indexOf(lastWidgetID);
        if (newIndex < 0 && DataConnectionService.widgetIDs.size() > 0) newIndex = 0;
        if (newIndex != currentIndex) {
          currentIndex = newIndex;
          postInvalidate();
        }
        if (isBound()) {
          dataConnection.service.addClient(this);
          renewSettings();
          if (dataConnection.isConnected()) {
            dataConnection.service.requestUpdate(false);
            sendScreenState();
          } else dataConnection.service.resetConnection();
        } else bindConnection();
        if (!isInAmbientMode() && nudgeEnabled) tapDetector.onResume();

        if (wfScreenOff) {
          // Marks the old image as stale, so onDraw shows only the background until a fresh image
          // arrives.
          stale = true;
        }
      } else {
        sendScreenState();
        // With the screen-off option, the hidden face also stops receiving widget updates until it
        // is visible again.
        if (wfScreenOff && isBound()) dataConnection.service.removeClient(this);
        if (nudgeEnabled) tapDetector.onPause();
        postInvalidate();
      }
      suspendSwipe = false;
      setupSwipeOverlay();
    }

    /**
     * The current peek card bounds. Its height decides whether the overlay is allowed (under 10
     * px) and whether the underlay is drawn (above 0).
     */
    private Rect peekRect = new Rect(0,0,0,0);
    private boolean stale = false;

    @Override
    public void onPeekCardPositionUpdate(Rect rect) {
      super.onPeekCardPositionUpdate(rect);
      if (DOLOG) Log.d(TAG,"onPeekCardPositionUpdate " + rect);
      peekRect = rect;
      // The gradient runs from transparent at the card's top edge to solid underlayColor
      // gradientHeight pixels below it. CLAMP keeps the rest of the card area solid.
      underlayPaint.setShader(
          new LinearGradient(0, rect.top + gradientHeight, 0, rect.top, underlayColor, 0, Shader.TileMode.CLAMP));

      suspendSwipe = false;
      setupSwipeOverlay();

      postInvalidate();
      super.onPeekCardPositionUpdate(rect);
    }

    /** Flag the binding process is complete (WidgetClient interface) */
    @Override
    public void setBound(boolean bound) {
      // Clears the pending flag whatever the outcome, so a failed bind can be retried by
      // bindConnection.
      isBinding = false;
    }

    @SuppressLint("RtlHardcoded")
    @Override
    /** Reload the preferences and apply them to the watch face (WidgetClient interface) */
    public void renewSettings() {
      // Each value read uses the current field as its default, so a missing preference keeps what
      // is already set.
      wfScreenOff = settings.getBoolean("wear_wf_screen_off", wfScreenOff);
      wfTap = settings.getBoolean("wear_wf_tap", wfTap);
      btDisconnectMode = settings.getString("wear_wf_bt_disconnect", btDisconnectMode);
      background = settings.getInt("background_color_value", background);

      if (DOLOG) Log.d(TAG,"renewSettings, btDisconnectMode = " + btDisconnectMode);

      // The swipe flags default to false here, replacing the field initializers on the first call
      // from onCreate.
      swipeRightEnabled = settings.getBoolean("wear_wf_swipe_right", false);
      swipeLeftEnabled  = settings.getBoolean("wear_wf_swipe_left", false);
      suspendSwipe = false;
      setupSwipeOverlay();
      nudgeEnabled = settings.getBoolean("wear_wf_nudge", false);
      if (nudgeEnabled) { if (isVisible() && !isInAmbientMode()) tapDetector.onResume();
      } else tapDetector.onPause();

      boolean newDarken;
      // A change in the darkening choice needs a redraw only when the ambient frame is currently
      // shown.
      if ((newDarken = settings.getBoolean("wear_wf_darken", darkenInAmbient)) != darkenInAmbient) {
        darkenInAmbient = newDarken;
        if (isInAmbientMode()) postInvalidate();
      }

      peekMode = settings.getString("wear_wf_peek_cards", "none");
      // "none" hides cards in ambient mode; "short" shows short cards; any other value shows
      // variable-height cards.
      if (peekMode.equals("none"))
        styleBuilder.setAmbientPeekMode(WatchFaceStyle.AMBIENT_PEEK_MODE_HIDDEN).setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT);
      else {
        styleBuilder.setAmbientPeekMode(WatchFaceStyle.AMBIENT_PEEK_MODE_VISIBLE);
        if (peekMode.equals("short"))
          styleBuilder.setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT);
        else
          styleBuilder.setCardPeekMode(WatchFaceStyle.PEEK_MODE_VARIABLE);
      }

      if (btDisconnected) {
        // showBTFailure does not call back into this method here, because setBTState only acts on
        // a change and btDisconnected is already true.
        showBTFailure();
        if (DataConnectionService.displayShape.equals("round"))
          styleBuilder.setStatusBarGravity(Gravity.CENTER);
        else styleBuilder.setStatusBarGravity(Gravity.RIGHT|Gravity.TOP);
        styleBuilder.setHotwordIndicatorGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
      } else {
        // After reconnecting, the service's cached image for the current widget is shown at once
        // instead of waiting for a new one.
        if (currentIndex > -1) {
          Bitmap image = DataConnectionService.prevImages.get(getCurrentWidgetID());
          if (image != null) showImage(currentIndex, image);
        }
        styleBuilder.setStatusBarGravity(
            parseGravity("wear_wf_status_position"))
            .setHotwordIndicatorGravity(parseGravity("wear_wf_hotword_position"));
      }
      // Every branch above only changes the builder; the new style takes effect only here.
      setWatchFaceStyle(styleBuilder.build());
    }

    @SuppressLint("RtlHardcoded")
    private int parseGravity(String pref) {
      int gravity;
      if (settings.contains(pref)) {
        String tag = settings.getString(pref, "|");
        String parts[] = tag.split("\\|");
        if (parts[0].equals("left"))
          gravity = Gravity.LEFT;
        else if (parts[0].equals("right"))
          gravity = Gravity.RIGHT;
        else gravity = Gravity.CENTER_HORIZONTAL;
        if (parts[1].equals("top"))
          gravity |= Gravity.TOP;
        else if (parts[1].equals("bottom"))
          gravity |= Gravity.BOTTOM;
        else gravity |= Gravity.CENTER_VERTICAL;
        if (DOLOG) Log.v(TAG,"parseGravity " + pref+" "+tag + " " + gravity);
      } else gravity = pref.equals("wear_wf_status_position") ?
          Gravity.LEFT|Gravity.TOP : Gravity.RIGHT|Gravity.TOP;
      return gravity;
    }

    @Override
    /** Context of this watch face (WidgetClient interface) */
    public Context getContext() {
      return WatchFaceService.this;
    }
    @Override
    /** Store a preference value (WidgetClient interface) */
    public void putSetting(String name, Object value) {
      if (DOLOG) Log.v(TAG, "showText " + name + ": " + value);
      // Only Integer, String and Boolean values are stored; any other type returns without writing
      // anything.
      if (value instanceof Integer) editor.putInt(name, (Integer)value);
      else if (value instanceof String) editor.putString(name, (String)value);
      else if (value instanceof Boolean) editor.putBoolean(name, (Boolean)value);
      else return;
      // apply writes in the background, so the call returns before the value reaches storage.
      editor.apply();
    }

    @Override
    /** Show text in a card (WidgetClient interface) */
    public void showText(int index, String title, String message) {
      if (DOLOG) Log.d(TAG, "showText " + index + ": " + title);
      // Any delivered content means the phone is reachable, so the failure state is cleared first.
      setBTState(true);
      while (index >= textViews.size()) textViews.add(null);
      // Inflated without a parent, then measured to the exact display size and laid out by hand,
      // because it is only drawn onto the canvas.
      View textArea = inflater.inflate(R.layout.text_area, null);
      textViews.set(index, textArea);
      ((TextView) textArea.findViewById(R.id.title)).setText(title);
      ((TextView) textArea.findViewById(R.id.message)).setText(message);
      textArea.measure(specW, specH);
      textArea.layout(0, 0, textArea.getMeasuredWidth(), textArea.getMeasuredHeight());
      // A text for a widget that is not shown is stored silently and drawn once that widget is
      // selected.
      if (index == currentIndex) invalidate();
    }

    @Override
    /** Show image in the center of display (WidgetClient interface) */
    public void showImage(int index, Bitmap image) {
      if (DOLOG) Log.d(TAG,"showImage " + index);
      setBTState(true);
      stale = false;
      // Removing the text view for this index lets onDraw fall through to the image.
      if (index < textViews.size()) textViews.set(index, null);
      while (index >= widgetImages.size()) widgetImages.add(null);
      widgetImages.set(index, image);
      while (index >= lastUpdate.size()) lastUpdate.add(0L);
      // The timestamp lets switchWidgets decide whether to ask for a refresh when this widget is
      // selected again.
      lastUpdate.set(index, System.currentTimeMillis());
      invalidate();
    }

    private void setBTState(boolean state) {
      // Acts only on a real change: state true while disconnected, or false while connected. This
      // stops the renewSettings -> showImage -> setBTState cycle from recursing.
      if (state == btDisconnected) {
        btDisconnected = !state;
        renewSettings();
      }
    }

    @Override
    /** Show a BT connection failure message in the center of the display (WidgetClient interface) */
    public void showBTFailure() {
      if (DOLOG) Log.d(TAG,"showBTFailure");
      setBTState(false);

      // Once the layout exists, its visibility is refreshed for the current disconnect mode.
      if (backupClock != null) onLayoutInflated();
    }

    /** Called when the RelativeLayout for handling Bluetooth failures has been inflated */
    public void onLayoutInflated() {
      if (DOLOG) Log.i(TAG,"onLayoutInflated, displayShape = " + DataConnectionService.displayShape);
      backupClock = (TextView)btFailureView.findViewById(R.id.backup_clock);
      backupDate  = (TextView)btFailureView.findViewById(R.id.backup_date);
      btMessage   = (TextView)btFailureView.findViewById(R.id.bt_lost);
      View btExtra = btFailureView.findViewById(R.id.bt_lost_extra);
      View btIcon = btFailureView.findViewById(R.id.no_phone);

      // Modes other than "date_time" and "message" leave the inflated visibility unchanged. In
      // "widget" mode onDraw does not paint the view at all.
      switch (btDisconnectMode) {
        case "date_time":
          backupClock.setVisibility(View.VISIBLE);
          backupDate.setVisibility(View.VISIBLE);
          btMessage.setVisibility(View.INVISIBLE);
          btExtra.setVisibility(View.INVISIBLE);
          btIcon.setVisibility(View.INVISIBLE);
          break;
        case "message":
          backupClock.setVisibility(View.VISIBLE);
          backupDate.setVisibility(View.VISIBLE);
          btMessage.setVisibility(View.VISIBLE);
          btExtra.setVisibility(View.VISIBLE);
          btIcon.setVisibility(View.VISIBLE);
          btMessage.setText(btLost);
      }

      // Fills the backup clock at once instead of waiting up to a minute for the next tick.
      if (btDisconnected) updateBackupClock();
    }

    @Override
    /** Get the widget ID corresponding to the watchface (WidgetClient interface) */
    public int getWatchfaceID() {
      return getCurrentWidgetID();
    }

    @Override
    /** Get the management service to tell us the number of widgets that we're now responsible for (WidgetClient interface) */
    public void updateCount(int count) {
      while (widgetImages.size() > count) widgetImages.remove(widgetImages.size() - 1);
      // The index is clamped to the new range, so a count of 0 gives -1 (nothing drawn).
      currentIndex = Math.min(currentIndex, count - 1);
      // Once the service has reported a count, the failure text changes from the connecting status
      // to the lost-connection message.
      btLost = getString(R.string.bt_lost);
    }

    @Override
    /** Get the widget ID corresponding to the currently displayed widget (WidgetClient interface) */
    public int getCurrentWidgetID() {
      // Returns 0 when currentIndex is outside the ID list, including when the list is empty.
      return currentIndex >= 0 && currentIndex < DataConnectionService.widgetIDs.size() ? DataConnectionService.widgetIDs.get(currentIndex) : 0;
    }

    @Override
    /**
     * Set the currently displayed widget, if multiple widgets assigned to this watchface (WidgetClient interface)
     * @param widgetID ID of widget to use
     */
    public void setCurrentWidgetID(int widgetID) {
      // indexOf gives -1 for an unknown ID, which is raised to 0, so the first widget is used.
      currentIndex = Math.max(0, DataConnectionService.widgetIDs.indexOf(widgetID));
    }

    @Override
    /** Empty implementation (WidgetClient interface) */
    public void showProgress(int index) {}

    /// BROADCAST RECEIVERS

    private BroadcastReceiver timeReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // A time zone change reuses the minute-tick path to redraw the backup clock.
        onTimeTick();
      }
    };

    //// SUPPORT FOR SOFT SWIPES AND TAPS

    private boolean swipeRightEnabled = true;
    private boolean swipeLeftEnabled = false;
    private boolean nudgeEnabled = false;

    /**
     * Adds or removes a touch-catching overlay window. The view's visibility records whether it is
     * currently added to the window manager: VISIBLE means added, INVISIBLE means not added.
     */
    private void setupSwipeOverlay() {
      if (swipeLeftEnabled || swipeRightEnabled) {
        if (DOLOG) Log.d(TAG, "setupSwipeOverlay, peekRect.height() == " + peekRect.height());
        // The overlay view and its layout parameters are created once and reused on every later
        // add.
        if (swipeOverlay == null) {
          swipeOverlay = new View(WatchFaceService.this);
          swipeOverlay.setVisibility(View.INVISIBLE);
          swipeOverlay.setOnTouchListener(
              new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                  boolean result;
                  // FLAG_WATCH_OUTSIDE_TOUCH reports touches outside the overlay as
                  // ACTION_OUTSIDE. These suspend swipes and remove the overlay so the system can
                  // handle the gesture.
                  if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    suspendSwipe = true;
                    setupSwipeOverlay();
                    result = false;
                  } else {
                    result = faceGestureDetector.onTouchEvent(event);
                  }
                  return result;
                }
              });
          int width = displaySize.x;
          int height;
          if (Utility.isPreN()) {
            // Before N, the overlay covers the middle 60% of the height. On a 320 px display it
            // starts at 64 and is 192 tall, leaving the top and bottom edges to the system.
            overlayTop = (int) (displaySize.y * 0.2);
            height = (int) (displaySize.y * 0.6);
          } else {
            overlayTop = 0;
            height = displaySize.y;
          }
          overlayParams = new WindowManager.LayoutParams(width, height,
              WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
              WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                  | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
              PixelFormat.RGBA_8888);
          overlayParams.gravity = Gravity.TOP;
          overlayParams.y = overlayTop;
        }
        // The overlay is shown only when visible, interactive, not suspended, with no peek card
        // taller than 9 px, and with more than one widget to switch between.
        if (isVisible() && !isInAmbientMode() && !suspendSwipe && peekRect.height() < 10 && DataConnectionService.widgetIDs.size() > 1) {
          if (DOLOG) Log.v(TAG, "setupSwipeOverlay: adding");
          if (swipeOverlay.getVisibility() == View.INVISIBLE) {
            windowMgr.addView(swipeOverlay, overlayParams);
            swipeOverlay.setVisibility(View.VISIBLE);
          }
        } else {
          if (DOLOG) Log.v(TAG, "setupSwipeOverlay: removing");
          if (swipeOverlay.getVisibility() == View.VISIBLE) {
            windowMgr.removeView(swipeOverlay);
            swipeOverlay.setVisibility(View.INVISIBLE);
          }
        }
      } else if (swipeOverlay != null && swipeOverlay.getVisibility() == View.VISIBLE) {
        windowMgr.removeView(swipeOverlay);
        swipeOverlay.setVisibility(View.INVISIBLE);
      }
    }

    /**
     * Moves currentIndex by direction (+1 next, -1 previous), starts the slide animation, and
     * returns whether a switch happened.
     */
    private boolean switchWidgets(int direction) {
      boolean switched = false;
      if (DOLOG) Log.d(TAG,"switchWidgets " + currentIndex + " + " + direction);
      // If swipes and nudges are all disabled, nothing switches and the pulse detector is paused.
      if (swipeLeftEnabled || swipeRightEnabled || nudgeEnabled) {
        int nWidgets = DataConnectionService.widgetIDs.size();
        if (nWidgets > 1) {
          int newIndex = currentIndex + direction;
          // Before N, moving past either end wraps around. For example, with 3 widgets, index 2
          // plus 1 becomes 0. Later versions stop at the ends and return false.
          if      (newIndex < 0)          {if (Utility.isPreN()) newIndex = nWidgets-1; else return false;}  // switch left beyond beginning goes to end
          else if (newIndex >= nWidgets)  {if (Utility.isPreN()) newIndex = 0;          else return false;}  // switch right beyond end goes to beginning
          int newWidgetID = DataConnectionService.widgetIDs.get(newIndex);
          // The new widget ID is saved, so onVisibilityChanged and onCreate come back to it.
          editor.putInt("last_widget_id", newWidgetID).apply();
          if (DOLOG) Log.i(TAG, "switchWidgets: saved PREF_KEY_LAST_WIDGET_ID as " + newWidgetID);
          currentIndex = newIndex;
          // Starting slide at the direction places the new widget a full screen width to that
          // side; the first WHAT_SLIDE message is handled at once.
          slide = direction;
          Message msg = Message.obtain(tapHandler);
          msg.what = WHAT_SLIDE;
          msg.arg1 = direction;
          msg.sendToTarget();
          PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
          PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
          // The bright wake lock is released after 10 seconds, so the screen stays lit while the
          // new widget comes in.
          wakeLock.acquire(10000);

          if (isBound()) {
            // A refresh is requested when this widget has no timestamp yet or its last image is
            // older than half of wfInterval. For example, an interval of 60000 ms gives refreshes
            // after 30000 ms.
            if (newIndex >= lastUpdate.size() ||
                System.currentTimeMillis() - lastUpdate.get(newIndex) > dataConnection.service.wfInterval/2) {
              dataConnection.service.requestUpdate(true);
            }
          }
          switched = true;
        }
      }
      else tapDetector.onPause();
      return switched;
    }

    Engine () {}
  }
}
