/*
 * Stand-in for android.support.wearable.watchface.CanvasWatchFaceService of the Wearable Support
 * Library, which no registry serves: a watch face that draws on a Canvas. The engine is Android's
 * own wallpaper engine: it draws into the wallpaper's surface, takes ambient mode and visibility
 * from the wallpaper service, turns the wallpaper's touch events into tap commands when the style
 * accepts taps, and ticks once a minute. Screen properties and peeking cards come from the watch's
 * system (the host), which is not here.
 */
package android.support.wearable.watchface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WatchFaceService {

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    public class Engine extends WallpaperService.Engine {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean drawPending = false;
        private WatchFaceStyle style;

        private final Runnable drawRunnable = new Runnable() {
            @Override
            public void run() {
                drawPending = false;
                draw();
            }
        };

        private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onTimeTick();
            }
        };

        public Engine() {
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        }

        @Override
        public void onDestroy() {
            handler.removeCallbacks(drawRunnable);
            unregisterReceiver(timeTickReceiver);
            super.onDestroy();
        }

        /** Called when the host reports the screen's properties (PROPERTY_* keys). */
        public void onPropertiesChanged(Bundle properties) {
        }

        /** Called for taps on the face while its style accepts tap events. */
        public void onTapCommand(@TapType int tapType, int x, int y, long eventTime) {
        }

        /** Called once a minute. */
        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
        }

        /** Called when the host moves a peeking card; the rectangle is the card's. */
        public void onPeekCardPositionUpdate(Rect rect) {
        }

        /** Draws the face; bounds is the whole surface. */
        public void onDraw(Canvas canvas, Rect bounds) {
        }

        public void setWatchFaceStyle(WatchFaceStyle style) {
            this.style = style;
            setTouchEventsEnabled(style.acceptsTapEvents);
        }

        /** Schedules a draw on the main thread; call it on the main thread. */
        public void invalidate() {
            if (!drawPending) {
                drawPending = true;
                handler.post(drawRunnable);
            }
        }

        /** Schedules a draw from any thread. */
        public void postInvalidate() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode, long animationDuration) {
            super.onAmbientModeChanged(inAmbientMode, animationDuration);
            onAmbientModeChanged(inAmbientMode);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            if (style == null || !style.acceptsTapEvents) {
                return;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                    onTapCommand(TAP_TYPE_TAP, (int) event.getX(), (int) event.getY(), event.getEventTime());
                    break;
                case MotionEvent.ACTION_CANCEL:
                    onTapCommand(TAP_TYPE_TOUCH_CANCEL, (int) event.getX(), (int) event.getY(), event.getEventTime());
                    break;
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            invalidate();
        }

        @Override
        public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
            super.onSurfaceRedrawNeeded(holder);
            draw();
        }

        private void draw() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = holder.lockCanvas();
            if (canvas == null) {
                return;
            }
            try {
                onDraw(canvas, holder.getSurfaceFrame());
            } finally {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
