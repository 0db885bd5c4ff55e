package name.raltelio.common.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import name.raltelio.common.BaseApp;
import name.raltelio.common.widgets.resize.CellLayoutParams;

/**
 * A bound app widget: its id, provider, label and size in cells. The stored spans
 * "widget_ID_h_span" and "widget_ID_v_span" override the provider's own when the layout is set up.
 */
public class AppWidgetInfo implements Parcelable {
    public int id;
    public String label;
    public AppWidgetProviderInfo providerInfo;
    /** The provider's default size in cells */
    public int spanX, spanY;
    public CellLayoutParams layout;

    /**
     * @throws IllegalArgumentException when no widget is bound to the id
     */
    public AppWidgetInfo(Context context, int id) {
        this.id = id;
        providerInfo = AppWidgetManager.getInstance(context).getAppWidgetInfo(id);
        if (providerInfo == null)
            throw new IllegalArgumentException("No widget bound to " + id);
        label = providerInfo.label;
        int[] spans = CellLayoutParams.getSpanForWidget(context, providerInfo);
        spanX = spans[0];
        spanY = spans[1];
    }

    private AppWidgetInfo(Parcel in) {
        id = in.readInt();
        label = in.readString();
        providerInfo = in.readParcelable(AppWidgetProviderInfo.class.getClassLoader());
        spanX = in.readInt();
        spanY = in.readInt();
    }

    /** Lays the widget out at its stored spans, or its provider's. */
    public void setupLayout(Context context) {
        SharedPreferences settings = BaseApp.getSharedPrefs(context);
        layout = new CellLayoutParams(0, 0,
                settings.getInt(String.format("widget_%d_%s", id, "h_span"), spanX),
                settings.getInt(String.format("widget_%d_%s", id, "v_span"), spanY));
        layout.setup(context);
    }

    public boolean isResizable() {
        return providerInfo.resizeMode != AppWidgetProviderInfo.RESIZE_NONE;
    }

    @Override
    public String toString() {
        return id + ": " + label;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(label);
        out.writeParcelable(providerInfo, flags);
        out.writeInt(spanX);
        out.writeInt(spanY);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppWidgetInfo> CREATOR = new Creator<AppWidgetInfo>() {
        @Override
        public AppWidgetInfo createFromParcel(Parcel in) {
            return new AppWidgetInfo(in);
        }

        @Override
        public AppWidgetInfo[] newArray(int size) {
            return new AppWidgetInfo[size];
        }
    };
}
