package name.raltelio.common.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import name.raltelio.common.BaseApp;

/**
 * Holds the app's one AppWidgetHost and one WidgetHostView a widget, shared by the on-screen tabs
 * and the WidgetService, which renders the views off screen.
 */
public class WidgetHostWrapper {
    private static final String TAG = "WidgetHostWrapper";
    private static final BaseApp.LogFlag DOLOG = WidgetApp.DOLOG;
    private static final int DEFAULT_HOST_ID = 1024;

    /** Configurable class instantiated, through its (Context) constructor, as the singleton */
    public static Class<? extends WidgetHostWrapper> hostWrapperClass = WidgetHostWrapper.class;
    private static WidgetHostWrapper instance = null;

    protected AppWidgetHost internalHost;
    private final SparseArray<WidgetHostView> views = new SparseArray<>();
    private final Context appContext;

    public WidgetHostWrapper(Context context) {
        appContext = context.getApplicationContext();
        createWidgetHost(appContext);
    }

    public static synchronized WidgetHostWrapper getInstance(Context context) {
        if (instance == null) {
            try {
                instance = hostWrapperClass.getConstructor(Context.class).newInstance(context);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create " + hostWrapperClass, e);
            }
        }
        return instance;
    }

    protected void createWidgetHost(Context context) {
        internalHost = new AppWidgetHost(context, DEFAULT_HOST_ID);
    }

    /**
     * The view of a bound widget, or null for an unbound id. An Activity context brings the view
     * on screen; off screen, when new or changed, it is laid out at the widget's own size, so it
     * can be drawn.
     */
    public synchronized WidgetHostView getView(Context context, int appWidgetId) {
        WidgetHostView view = views.get(appWidgetId);
        if (view == null) {
            AppWidgetProviderInfo info = AppWidgetManager.getInstance(appContext).getAppWidgetInfo(appWidgetId);
            if (info == null) {
                if (DOLOG.value) Log.i(TAG, "getView: no widget bound to " + appWidgetId);
                return null;
            }
            view = (WidgetHostView) internalHost.createView(appContext, appWidgetId, info);
            views.put(appWidgetId, view);
        }
        if (context instanceof Activity) {
            view.setContext(context);
        } else if (view.getParent() == null && view.isLayoutRequested()) {
            AppWidgetInfo info = new AppWidgetInfo(appContext, appWidgetId);
            info.setupLayout(appContext);
            view.measure(View.MeasureSpec.makeMeasureSpec(info.layout.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(info.layout.height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, info.layout.width, info.layout.height);
        }
        return view;
    }

    public void startListening(Context context) {
        internalHost.startListening();
    }

    /** Listening goes on while the WidgetService mirrors widgets to a connected device. */
    public void stopListening(Context context) {
        if (WidgetService.connections.isEmpty()) internalHost.stopListening();
    }

    public int allocateAppWidgetId() {
        return internalHost.allocateAppWidgetId();
    }

    public synchronized void deleteAppWidgetId(int appWidgetId) {
        views.remove(appWidgetId);
        internalHost.deleteAppWidgetId(appWidgetId);
    }
}
