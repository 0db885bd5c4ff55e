package com.lorraren.google;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import com.lorraren.R;

import name.raltelio.common.Utility;
import name.raltelio.common.widgets.AppWidgetInfo;
import name.raltelio.common.widgets.PermissionRequestActivity;
import name.raltelio.common.widgets.WidgetHost;

/**
 * Setup and configure a proxied widget on the phone.
 */
public class ComplicationSetupActivity extends PermissionRequestActivity implements
        GoogleApiClient.ConnectionCallbacks {

    private static final Utility.DebugFlags debugFlags = Utility.COMPLICATIONS_DEBUG;

    private static final String TAG = "ComplicationSetupActiv";
    private GoogleApiClient apiClient;
    private ComplicationData widgetData;

    /**
     * @return a newly allocated appwidget ID; if the first one is 1, another one is allocated and reserved
     */
    private static int allocateWidgetId(Context context) {
        WidgetHost wh = WidgetHost.getInstance(context);
        int id = wh.allocateId();
        if (id == 1) {
            id = wh.allocateId();
            wh.reserveId(id);
        }
        return id;
    }

    /**
     * Sets the intent to include the latest widgetData
     * so that it will be provided by a later call to getIntent().
     */
    private void updateIntentData() {
        // return the complication in the intent
        setIntent(new Intent()
                .putExtra("provider_data", widgetData.toJson()));
    }

    /**
     * Sends the current widgetData back to the watch.
     */
    private void pushData() {
        if (apiClient.isConnected()) {
            widgetData.send(this, apiClient);
        }
    }

    /**
     * Determine what to do next based on intent parameters.
     *
     * @param data contains the intent parameters of interest.
     * @return ACTION_CREATE_SHORTCUT, APPWIDGET_BIND, APPWIDGET_CONFIGURE or null
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    static String resolveAction(final Context context, ComplicationData data) {
        String nextAction = null;
        boolean bound = true;

        if (data.component == null) {
            return null;
        }
        if (data.widgetId == 1 || data.widgetId == -1) {
            // a shortcut, set up or not
            if (data.intent == null) {
                // we have no intent to launch for this entry.
                // ask user to create a shortcut that does something
                data.widgetId = -1;
                nextAction = Intent.ACTION_CREATE_SHORTCUT;
            }

        } else {
            // widgetId 0 means we need to allocate one.
            boolean allocated = (data.widgetId == 0);
            int appWidgetId = allocated
                    ? allocateWidgetId(context) : Math.abs(data.widgetId);
            if (allocated) {
                if (!AppWidgetManager.getInstance(context)
                        .bindAppWidgetIdIfAllowed(appWidgetId, data.component)) {
                    bound = false;
                }
            }
            AppWidgetInfo info = null;
            try {
                if (bound) {
                    info = new AppWidgetInfo(context, appWidgetId);
                    info.load(context);
                }
            } catch (IllegalArgumentException ignore) {
                bound = false;
                data.widgetId = 0;
                appWidgetId = 0;
            }
            if (!bound) {
                // ask user to bind the widget
                data.widgetId = -appWidgetId;
                nextAction = AppWidgetManager.ACTION_APPWIDGET_BIND;
            } else if (info.providerInfo.configure != null) {
                // ask user to configure the widget
                data.widgetId = -appWidgetId;
                nextAction = AppWidgetManager.ACTION_APPWIDGET_CONFIGURE;
            } else {
                // nothing more to do
                data.widgetId = appWidgetId;
            }
        }
        return nextAction;
    }

    /**
     * Conclude a successful widget setup
     * and hand it to the widget of its node.
     */
    private void saveAndSync(Intent data) {
        // get explicitly allocated ID
        widgetData.widgetId = Math.abs(data.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, widgetData.widgetId));
        widgetData.intent = null;

        ComplicationWidget widget = ComplicationWidget.forHost(this, widgetData.nodeId);
        widget.update(widgetData);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // ignore
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void launchActionUri(Intent intent) {
        try {
            widgetData = new ComplicationData(intent.getStringExtra("provider_data"));
            if (widgetData.intent == null) {
                widgetData.intent = intent;
            }
        } catch (Exception e) {
            Log.e(TAG, "parseJSON() Cannot Convert to Json:" +
                    intent.getStringExtra("provider_data"));
            return;
        }
        if (debugFlags.enabled) Log.d(TAG, "proxy: " + widgetData);
        if (intent.getAction() == null) {
            return;
        }

        updateIntentData();

        Intent i = new Intent(intent.getAction());
        if (intent.getExtras() != null) {
            // pass any parameters that were provided by the watch
            i.putExtras(intent.getExtras());
        }

        int requestCode = -1;
        switch (intent.getAction()) {
            case Intent.ACTION_CREATE_SHORTCUT:
                requestCode = 3;
                i.setComponent(widgetData.component);
                break;
            case AppWidgetManager.ACTION_APPWIDGET_BIND:
                requestCode = 6;
                if (widgetData.widgetId == 0) {
                    widgetData.widgetId = -allocateWidgetId(this);
                }
                i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, widgetData.component);
                i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, Math.abs(widgetData.widgetId));
                break;
            case AppWidgetManager.ACTION_APPWIDGET_CONFIGURE:
                int appWidgetId = Math.abs(widgetData.widgetId);
                WidgetHost wh = WidgetHost.getInstance(this);
                wh.configureWidget(this, appWidgetId);
                // the widget host starts the configuration, nothing to start from here
                i = null;
                break;
            default:
                return;
        }
        if (i != null) {
            startActivityForResult(i, requestCode);
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        if (widgetData != null) { widgetData.send(this, apiClient); }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String action = null;
        String path = null;
        boolean finish = true;
        if (resultCode == RESULT_OK) {
            // after the CREATE_SHORTCUT or CONFIGURE_WIDGET, they will call
            // setResult with the intent needed to launch their widget on the watch
            switch (requestCode) {
                case 2:
                    saveAndSync(data);
                    break;
                case 6:
                    action = resolveAction(this, widgetData);
                    if (action != null) {
                        WidgetHost wh = WidgetHost.getInstance(this);
                        wh.configureWidget(this, Math.abs(widgetData.widgetId));
                        widgetData.widgetId = -Math.abs(widgetData.widgetId);
                        path = getString(R.string.path_complication_request) + "bind";
                        widgetData.intent = new Intent(action)
                                .setClass(this, ComplicationSetupActivity.class);
                        if (apiClient != null) {
                            Wearable.MessageApi.sendMessage(apiClient, widgetData.nodeId, path, null);
                        }
                        finish = false; // we're not done until the user finishes the intent
                        updateIntentData();
                    } else {
                        saveAndSync(data);
                        // fall through to push back to the watch
                    }
                    break;
                case 3:
                    widgetData.widgetId = 1;
                    widgetData.intent = (Intent)data.getParcelableExtra("android.intent.extra.shortcut.INTENT");
                    widgetData.label = data.getStringExtra("android.intent.extra.shortcut.NAME");
                    Bitmap shortcutBitmap = data.getParcelableExtra("android.intent.extra.shortcut.ICON");
                    if (shortcutBitmap == null) {
                        PackageManager pm = getPackageManager();
                        try {
                            Resources res = pm.getResourcesForApplication(widgetData.component.getPackageName());
                            Intent.ShortcutIconResource ir = (Intent.ShortcutIconResource)data.getParcelableExtra("android.intent.extra.shortcut.ICON_RESOURCE");
                            int id = res.getIdentifier(ir.resourceName, null, null);
                            widgetData.icon.setDrawable(res.getDrawable(id));
                        } catch (Exception ignore) {
                            // give up trying to find an icon
                        }
                    } else {
                        widgetData.icon.setBitmap(shortcutBitmap);
                    }
                    finish = handleCallIntent(this, this, widgetData.intent);
                    break;
                default:
                    return;
            }
        } else {
            // treat it as complete failure
            switch (requestCode) {
                case 3:
                    widgetData.widgetId = -1;
                    break;
                case 2:
                case 6:
                    widgetData.widgetId = -Math.abs(widgetData.widgetId);
                    break;
                default:
                    return;
            }
        }

        // setup is not complete: keep the data with the intent to launch
        if (widgetData.widgetId <= 0) {
            Intent intentToLaunch = (widgetData.intent == null)
                    ? getIntent()
                    : null;
            if (intentToLaunch == null) {
                intentToLaunch = widgetData.intent;
                widgetData.intent = null;
            }
            String extra = widgetData.toJson();
            widgetData.intent = intentToLaunch.putExtra("provider_data", extra);
        }
        pushData();

        if (finish) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (debugFlags.enabled) Log.d(TAG, "onCreate");

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addApi(Wearable.API);
        builder.addConnectionCallbacks(this);
        apiClient = builder.build();
        apiClient.connect();
    }

    @Override
    protected void onDestroy() {
        apiClient.disconnect();
        super.onDestroy();
    }
}
