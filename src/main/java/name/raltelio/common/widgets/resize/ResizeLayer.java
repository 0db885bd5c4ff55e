/*
 * Keeps at most one resize frame over the widget pages, since addResizeFrame clears any earlier
 * frames, saving their spans, before it adds a new one sized and placed like the widget. A touch
 * down near an edge the widget may be resized by is intercepted, so the layer takes the rest of
 * the gesture. Moves then grow or shrink the frame in pixels, and the up or cancel snaps the
 * widget to whole cells. Each frame changes its widget's own CellLayoutParams, so the widget is
 * resized at once, while only clearAllResizeFrames(true) stores the spans.
 */
package name.raltelio.common.widgets.resize;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import name.raltelio.common.BaseApp;
import name.raltelio.common.widgets.R;
import name.raltelio.common.widgets.WidgetHostView;

/**
 * The layer over the widget pages that shows resize frames. A long press on a resizable widget
 * adds a frame around it; dragging an edge of the frame resizes the widget in whole cells, and
 * clearing the frames with keepSize saves the new spans as "widget_ID_h_span" and
 * "widget_ID_v_span".
 */
public class ResizeLayer extends FrameLayout {
    /**
     * Frames now shown; addResizeFrame keeps this to one entry, but the touch and clear code walk
     * it as a list.
     */
    private final List<ResizeFrame> frames = new ArrayList<>();
    /**
     * Frame whose edges the last ACTION_DOWN grabbed; null when no drag is in progress, and
     * onTouchEvent then declines events.
     */
    private ResizeFrame dragFrame = null;
    /**
     * Layer coordinates of the previous touch event, so each move applies only the change since
     * then.
     */
    private float lastX, lastY;

    public ResizeLayer(Context context) {
        super(context);
    }

    public ResizeLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean hasResizeFrames() {
        return !frames.isEmpty();
    }

    public void addResizeFrame(WidgetHostView widget) {
        // Any frame already shown has its spans saved before removal, so moving to another widget
        // keeps the first widget's new size.
        clearAllResizeFrames(true);
        ResizeFrame frame = new ResizeFrame(getContext(), widget);
        // The frame starts at the widget's pixel size; the margins set next place it.
        LayoutParams lp = new LayoutParams(widget.getWidth(), widget.getHeight());
        placeOnCorner(this, widget, lp);
        frames.add(frame);
        addView(frame, lp);
    }

    /** Sets the margins of a frame in layer so that it starts at the widget's top left corner. */
    private static void placeOnCorner(View layer, View widget, LayoutParams lp) {
        int[] layerPos = new int[2];
        int[] widgetPos = new int[2];
        layer.getLocationInWindow(layerPos);
        widget.getLocationInWindow(widgetPos);
        // Window coordinates are compared because the widget and the layer sit in different
        // parents, e.g. a widget at x 300 and a layer at x 40 give a left margin of 260.
        lp.leftMargin = widgetPos[0] - layerPos[0];
        lp.topMargin = widgetPos[1] - layerPos[1];
    }

    /**
     * Removes every frame; with keepSize the spans each frame's widget now has are saved.
     */
    public void clearAllResizeFrames(boolean keepSize) {
        for (ResizeFrame frame : frames) {
            // With keepSize false nothing is stored, though spans already snapped into a widget's
            // layout stay on screen.
            if (keepSize) frame.saveSpans();
            removeView(frame);
        }
        frames.clear();
        // Dropping dragFrame ends a drag in progress, so the rest of that gesture is declined by
        // onTouchEvent.
        dragFrame = null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a down can start a drag; once this returns true the later events of the gesture go
        // to onTouchEvent.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            for (ResizeFrame frame : frames) {
                // Subtracting the frame's left and top turns layer coordinates into frame ones,
                // which may be negative or past the frame, since handles reach handleSize beyond
                // it.
                if (frame.grabEdges(ev.getX() - frame.getLeft(), ev.getY() - frame.getTop())) {
                    dragFrame = frame;
                    lastX = ev.getX();
                    lastY = ev.getY();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a grabbed frame the event is left to other views.
        if (dragFrame == null) return false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // A move from x 100 to x 112 drags the grabbed edges by 12 pixels.
                dragFrame.dragBy(ev.getX() - lastX, ev.getY() - lastY);
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture still snaps, so the frame never stays at a size between
                // whole cells.
                dragFrame.snapToCells();
                dragFrame = null;
                break;
        }
        return true;
    }

    /** A frame around one widget with a handle on each edge it may be dragged by. */
    private static class ResizeFrame extends View {
        /**
         * Bit flags held in edges; a corner touch sets two at once, e.g. LEFT | TOP = 3.
         */
        private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8;
        private final WidgetHostView widget;
        /**
         * The widget's own params object, changed in place by snapToCells; the widget must carry
         * CellLayoutParams, or this cast throws ClassCastException.
         */
        private final CellLayoutParams widgetLayout;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int handleSize;
        private final int minSpanX, minSpanY, maxSpanX, maxSpanY;
        private final boolean horizontal, vertical;
        private int edges = 0;

        ResizeFrame(Context context, WidgetHostView widget) {
            super(context);
            this.widget = widget;
            widgetLayout = (CellLayoutParams) widget.getLayoutParams();
            Resources res = context.getResources();
            // A 24 dp reach around each edge, also the base of the handle radius and of the
            // smallest frame size.
            handleSize = Math.round(24 * res.getDisplayMetrics().density);
            AppWidgetProviderInfo info = widget.getAppWidgetInfo();
            int[] minSpans = CellLayoutParams.getMinSpanForWidget(context, info);
            // Spans under one become one and each max is at least its min, so the clamp in
            // snapToCells always has a range.
            minSpanX = Math.max(1, minSpans[0]);
            minSpanY = Math.max(1, minSpans[1]);
            maxSpanX = Math.max(minSpanX, res.getInteger(R.integer.grid_cols));
            maxSpanY = Math.max(minSpanY, res.getInteger(R.integer.grid_rows));
            // The widget's resizeMode decides which edges may be grabbed and which handles are
            // drawn.
            horizontal = (info.resizeMode & AppWidgetProviderInfo.RESIZE_HORIZONTAL) != 0;
            vertical = (info.resizeMode & AppWidgetProviderInfo.RESIZE_VERTICAL) != 0;
            paint.setColor(res.getColor(R.color.tab_selected));
            paint.setStrokeWidth(3 * res.getDisplayMetrics().density);
        }

        /** Picks the edges under a touch at x, y in this frame; false when none is near. */
        boolean grabEdges(float x, float y) {
            edges = 0;
            if (x < -handleSize || y < -handleSize || x > getWidth() + handleSize || y > getHeight() + handleSize)
                return false;
            if (horizontal && Math.abs(x) < handleSize) edges |= LEFT;
            if (horizontal && Math.abs(x - getWidth()) < handleSize) edges |= RIGHT;
            if (vertical && Math.abs(y) < handleSize) edges |= TOP;
            if (vertical && Math.abs(y - getHeight()) < handleSize) edges |= BOTTOM;
            return edges != 0;
        }

        void dragBy(float dx, float dy) {
            LayoutParams lp = (LayoutParams) getLayoutParams();
            int minSize = 2 * handleSize;
            if ((edges & LEFT) != 0) {
                // The cap keeps the right edge still while the left moves: at density 2 minSize is
                // 96, so width 200 and dx 150 give d 104, the margin grows by 104 and the width
                // ends at 96.
                int d = (int) Math.min(dx, lp.width - minSize);
                lp.leftMargin += d;
                lp.width -= d;
            }
            // The right edge changes only the width; the margin stays.
            if ((edges & RIGHT) != 0) lp.width = (int) Math.max(minSize, lp.width + dx);
            if ((edges & TOP) != 0) {
                int d = (int) Math.min(dy, lp.height - minSize);
                lp.topMargin += d;
                lp.height -= d;
            }
            if ((edges & BOTTOM) != 0) lp.height = (int) Math.max(minSize, lp.height + dy);
            setLayoutParams(lp);
        }

        /** Resizes the widget to the whole cells nearest the frame, and fits the frame to it. */
        void snapToCells() {
            Resources res = getResources();
            LayoutParams lp = (LayoutParams) getLayoutParams();
            int gapX = CellLayoutParams.getCellWidthGap(res);
            int gapY = CellLayoutParams.getCellHeightGap(res);
            // n cells with n - 1 gaps measure n * cell + (n - 1) * gap, so adding one gap and
            // dividing by cell + gap gives n; a 330 pixel frame with 100 pixel cells and 10 pixel
            // gaps gives 340 / 110 = 3.09, rounded to 3.
            int spanX = Math.round((lp.width + gapX) / (float) (CellLayoutParams.getCellWidth(res) + gapX));
            int spanY = Math.round((lp.height + gapY) / (float) (CellLayoutParams.getCellHeight(res) + gapY));
            // Clamped between the widget's minimum spans and the grid's column and row counts.
            widgetLayout.cellHSpan = Math.min(maxSpanX, Math.max(minSpanX, spanX));
            widgetLayout.cellVSpan = Math.min(maxSpanY, Math.max(minSpanY, spanY));
            widgetLayout.setup(getContext());
            // Setting the params again makes the widget lay out at its new size.
            widget.setLayoutParams(widgetLayout);
            // The widget keeps its top left corner, so a frame dragged by its left or top edge
            // goes back to that corner.
            placeOnCorner((View) getParent(), widget, lp);
            // The frame takes the width and height widgetLayout holds after setup.
            lp.width = widgetLayout.width;
            lp.height = widgetLayout.height;
            setLayoutParams(lp);
            // No edge stays grabbed until the next down picks them again.
            edges = 0;
        }

        void saveSpans() {
            int id = widget.getAppWidgetId();
            // Keys read e.g. widget_7_h_span for widget id 7; apply writes in the background.
            BaseApp.getSharedPrefs(getContext()).edit()
                    .putInt(String.format("widget_%d_%s", id, "h_span"), widgetLayout.cellHSpan)
                    .putInt(String.format("widget_%d_%s", id, "v_span"), widgetLayout.cellVSpan)
                    .apply();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The stroke is centred on its path, so insetting by half its width keeps the whole
            // border inside the view.
            float inset = paint.getStrokeWidth() / 2;
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, paint);
            paint.setStyle(Paint.Style.FILL);
            // Each handle sits at the middle of a resizable edge, touching the inside of the
            // frame.
            float r = handleSize / 3f;
            if (horizontal) {
                canvas.drawCircle(r, getHeight() / 2f, r, paint);
                canvas.drawCircle(getWidth() - r, getHeight() / 2f, r, paint);
            }
            if (vertical) {
                canvas.drawCircle(getWidth() / 2f, r, r, paint);
                canvas.drawCircle(getWidth() / 2f, getHeight() - r, r, paint);
            }
        }
    }
}
