/*
 * Lays out a child on a grid whose cell size comes from the display size minus chrome, divided by
 * the configured rows and columns, and converts pixel sizes into cell spans. setup turns the cell
 * position and spans into a pixel width, height and x/y offset, so it must run again after any of
 * those fields change. Only the four cell fields travel through a Parcel, written and read in the
 * same order. The widget-span helpers add the default widget padding to the requested size, then
 * let rectToCell round up against the smaller cell side.
 */
package name.raltelio.common.widgets.resize;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import name.raltelio.common.BaseApp;
import name.raltelio.common.widgets.R;

/** A modified RelativeLayout.LayoutParams that knows about cells. */
public class CellLayoutParams extends RelativeLayout.LayoutParams implements Parcelable  {
    /**
     * Column and row of the child's top-left cell; setup multiplies them by the cell pitch (size
     * plus gap) to get x and y.
     */
    public int cellX;
    public int cellY;
    /**
     * Number of columns and rows covered; the inflating and generic-copy constructors default both
     * to 1.
     */
    public int cellHSpan;
    public int cellVSpan;

    /**
     * When false, setup does nothing, so width, height, x and y keep whatever the setters put
     * there.
     */
    public boolean isLockedToGrid = true;
    public boolean canReorder = true;

    /**
     * Alternate position that setup reads in place of cellX/cellY while useTmpCoords is true.
     */
    public int tmpCellX;
    public int tmpCellY;
    public boolean useTmpCoords;

    /**
     * Pixel offset of the child inside the grid, filled by setup or the setters.
     */
    int x;
    int y;

    boolean dropped;

    /**
     * Starts at MATCH_PARENT; the real pixel size only exists after setup.
     */
    public CellLayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
        super(MATCH_PARENT, MATCH_PARENT);
        this.cellX = cellX;
        this.cellY = cellY;
        this.cellHSpan = cellHSpan;
        this.cellVSpan = cellVSpan;
    }

    public CellLayoutParams(Context c, AttributeSet attrs) {
        super(c, attrs);
        cellHSpan = 1;
        cellVSpan = 1;
    }

    /**
     * Fields are read in the order writeToParcel writes them; margins and the lock, temporary and
     * pixel fields are not restored.
     */
    public CellLayoutParams(Parcel in) {
        super(MATCH_PARENT, MATCH_PARENT);
        cellX = in.readInt();
        cellY = in.readInt();
        cellHSpan = in.readInt();
        cellVSpan = in.readInt();
    }

    public CellLayoutParams(ViewGroup.LayoutParams source) {
        super(source);
        cellHSpan = 1;
        cellVSpan = 1;
    }

    /**
     * Copies the superclass parameters and the four cell fields; lock, reorder and temporary
     * fields return to their defaults.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public CellLayoutParams(CellLayoutParams source) {
        super(source);
        cellX = source.cellX;
        cellY = source.cellY;
        cellHSpan = source.cellHSpan;
        cellVSpan = source.cellVSpan;
    }

    public static final Creator<CellLayoutParams> CREATOR = new Creator<CellLayoutParams>() {
        @Override
        public CellLayoutParams createFromParcel(Parcel in) {
            return new CellLayoutParams(in);
        }

        @Override
        public CellLayoutParams[] newArray(int size) {
            return new CellLayoutParams[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(cellX);
        out.writeInt(cellY);
        out.writeInt(cellHSpan);
        out.writeInt(cellVSpan);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setup(Context ctx) {
        if (isLockedToGrid) {
            Resources res = ctx.getResources();
            int cellWidth = getCellWidth(res);
            int cellHeight = getCellHeight(res);
            int widthGap = getCellWidthGap(res);
            int heightGap = getCellHeightGap(res);
            int myCellHSpan = cellHSpan;
            int myCellVSpan = cellVSpan;
            int myCellX = useTmpCoords ? tmpCellX : cellX;
            int myCellY = useTmpCoords ? tmpCellY : cellY;

            // With cellWidth 100, gap 10, span 3 and no margins: 3*100 + 2*10 = 320; for cellX 2,
            // x = 110*2 = 220.
            width = myCellHSpan * cellWidth + ((myCellHSpan - 1) * widthGap) -
                    leftMargin - rightMargin;
            height = myCellVSpan * cellHeight + ((myCellVSpan - 1) * heightGap) -
                    topMargin - bottomMargin;
            x = (cellWidth + widthGap) * myCellX +
                    leftMargin;
            y = (cellHeight + heightGap) * myCellY +
                    topMargin;
        }
    }

    @Override
    public String toString() {
        return "(" + cellX + ", " + cellY + ")";
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getX() {
        return x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getY() {
        return y;
    }

    /**
     * Returns {pixel width, pixel height, spanX, spanY}; (w + s) / s equals floor(w / s) + 1, so w
     * = 200 with s = 100 gives 3 spans, one more than rectToCell would give.
     */
    public static int[] getLauncherCellDimensions(Resources res, int w, int h) {
        int cellWidth = getCellWidth(res);
        int cellHeight = getCellHeight(res);
        int widthGap = getCellWidthGap(res);
        int heightGap = getCellHeightGap(res);
        int smallerSize = Math.min(cellWidth, cellHeight);
        int spanX = (w + smallerSize) / smallerSize;
        int spanY = (h + smallerSize) / smallerSize;

        return new int[]{
                (spanX * cellWidth) + ((spanX - 1) * widthGap),
                (spanY * cellHeight) + ((spanY - 1) * heightGap),
                spanX,
                spanY};
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public static Rect getDefaultPaddingForWidget(Context context, ComponentName component,
                                                  Rect padding) {
        // Older platforms get zero padding, so spans are computed from the raw minimum size.
        if (BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            return AppWidgetHostView.getDefaultPaddingForWidget(context, component, null);
        } else {
            return new Rect(0, 0, 0, 0);
        }
    }

    static int[] getSpanForWidget(Context context, ComponentName component, int minWidth,
                                  int minHeight) {
        Rect padding = getDefaultPaddingForWidget(context, component, null);
        // We want to account for the extra amount of padding that we are adding to the widget
        // to ensure that it gets the full amount of space that it has requested
        int requiredWidth = minWidth + padding.left + padding.right;
        int requiredHeight = minHeight + padding.top + padding.bottom;
        return rectToCell(context.getResources(), requiredWidth, requiredHeight, null);
    }

    public static int[] getSpanForWidget(Context context, AppWidgetProviderInfo info) {
        return getSpanForWidget(context, info.provider, info.minWidth, info.minHeight);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static int[] getMinSpanForWidget(Context context, AppWidgetProviderInfo info) {
        // From ICS on, the smaller resize minimums decide the span; before that only the normal
        // minimums exist.
        if (BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return getSpanForWidget(context, info.provider, info.minResizeWidth,
                    info.minResizeHeight);
        } else {
            return getSpanForWidget(context, info.provider, info.minWidth, info.minHeight);
        }
    }

    /**
     * Integer division floors: 1080 px wide minus 60 px chrome over 4 columns gives 1020 / 4 =
     * 255.
     */
    public static int getCellWidth(Resources res) {
        DisplayMetrics dm = res.getDisplayMetrics();
        int width = dm.widthPixels - res.getDimensionPixelSize(R.dimen.chrome_width);
        return width / res.getInteger(R.integer.grid_cols);
    }

    /**
     * Same derivation as getCellWidth, using heightPixels, chrome_height and grid_rows.
     */
    public static int getCellHeight(Resources res) {
        DisplayMetrics dm = res.getDisplayMetrics();
        int height = dm.heightPixels - res.getDimensionPixelSize(R.dimen.chrome_height);
        return height / res.getInteger(R.integer.grid_rows);
    }

    public static int getCellWidthGap(Resources res) {
        return res.getDimensionPixelSize(R.dimen.workspace_width_gap);
    }

    public static int getCellHeightGap(Resources res) {
        return res.getDimensionPixelSize(R.dimen.workspace_height_gap);
    }

    public static int[] rectToCell(Resources res, int width, int height, int[] result) {
        // Always assume we're working with the smallest span to make sure we
        // reserve enough space in both orientations.
        int actualWidth = getCellWidth(res);
        int actualHeight = getCellHeight(res);
        int smallerSize = Math.min(actualWidth, actualHeight);

        // Always round up to next largest cell
        int spanX = (int) Math.ceil(width / (float) smallerSize);
        int spanY = (int) Math.ceil(height / (float) smallerSize);

        // A caller-supplied array is filled and returned, which avoids an allocation; its length
        // must be at least 2.
        if (result == null) {
            return new int[]{spanX, spanY};
        }
        result[0] = spanX;
        result[1] = spanY;
        return result;
    }
}
