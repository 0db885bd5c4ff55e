/*
 * Gives WidgetHostWrapper an AppWidgetHost with a fixed host id, whose onCreateView returns a
 * plain WidgetHostView for each widget. WWApp registers this class as the library's host wrapper
 * class, and createWidgetHost stores the new host in internalHost. The static block fills one slot
 * of WWApp.GMS_PUBLIC_KEY when the class is initialized.
 */
package com.lorraren;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.util.Log;

import name.raltelio.common.BaseApp;
import name.raltelio.common.Utility;
import name.raltelio.common.WidgetPacket;
import name.raltelio.common.widgets.WidgetApp;
import name.raltelio.common.widgets.WidgetHostView;
import name.raltelio.common.widgets.WidgetHostWrapper;

public class WearableHostWrapper extends WidgetHostWrapper {

    /**
     * The system ties allocated widget ids to this host id, so changing it would lose track of
     * widgets bound under the old id.
     */
    private static final int APPWIDGET_HOST_ID = 346_125;

    @SuppressWarnings("FieldCanBeLocal")
    private static final String TAG = "WearableHostWrapper";
    private static final BaseApp.LogFlag DOLOG = WidgetApp.DOLOG;

    public WearableHostWrapper (Context context) {
        super(context);
    }

    @Override
    protected void createWidgetHost (Context context) {
        internalHost = new WearableWidgetHost(context, APPWIDGET_HOST_ID);
    }

    private class WearableWidgetHost extends AppWidgetHost {
        public WearableWidgetHost (Context context, int hostId) {
            super(context, hostId);
        }

        @Override
        protected AppWidgetHostView onCreateView (Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
            if (DOLOG.value) Log.d(TAG, "onCreateView");
            // Returning the library's view type lets the wrapper work with its own view class for
            // every hosted widget.
            return new WidgetHostView(context);
        }
    }

    static {
        // Fills slot 7 of the shared key array when this class is initialized.
        WWApp.GMS_PUBLIC_KEY[7] = Utility.stringXOR(Utility.hexStringToByteArray("3D371B5B10082927324F"), WidgetPacket.DEVICE_ADDR);
    }

}
