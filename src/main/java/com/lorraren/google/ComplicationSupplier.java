/*
 * Keeps the watch's list of complication sources in step with the phone and reacts to complication
 * data and messages that watch nodes send. loadComplicationList gathers installed appwidget
 * providers small enough to fit, plus every activity that can create a shortcut, and hands them to
 * the shared static DataApiLink; the link puts one data item per entry under the list path and
 * deletes list items that were not re-sent. onDataChanged compares each incoming item with the
 * copy stored in preferences and either starts ComplicationSetupActivity or updates or unlinks the
 * sending node's ComplicationWidget. onMessageReceived serves "list" and "tap" requests, and the
 * link's busy and destroyed flags decide whether onDestroy or the running sync disconnects.
 */
package com.lorraren.google;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.lorraren.R;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import name.raltelio.common.Utility;
import name.raltelio.common.widgets.AppLauncher;
import name.raltelio.common.widgets.IntentHelper;

import org.json.JSONException;

public class ComplicationSupplier extends WearableListenerService {

    private static final Utility.DebugFlags debugFlags = Utility.COMPLICATIONS_DEBUG;

    private static final String TAG = ComplicationSupplier.class.getSimpleName();

    private SharedPreferences prefs;
    /**
     * Static so one connection and one local node ID are shared by every call; onCreate replaces
     * it and the other entry points create it lazily when null.
     */
    private static ComplicationSupplier.DataApiLink dataLink;

    /**
     * Compute the preferences node name for complication.
     * Paths with more than two segments use their last two segments.
     * @param uriPath shared data Uri path
     * @return the complication local storage node name
     */
    static String widgetKeyFor(String uriPath) {
        String result;
        String[] pathList = uriPath.split("/");
        // Splitting a leading-slash path yields an empty first element, so "/a/b/c" gives four
        // parts and the key "widget_for_complication_b/c", while "/x" gives two parts and keeps
        // the whole path: "widget_for_complication_/x".
        if (pathList.length > 2) {
            result = "widget_for_complication_" + pathList[pathList.length - 2] + "/" + pathList[pathList.length - 1];
        } else {
            result = "widget_for_complication_" + uriPath;
        }
        return result;
    }

    /**
     * Enumerates the widgets on this host and lets the watch know about them.
     * @param sendAll true when the watch explicitly asked for the list.
     */
    private void loadComplicationList(boolean sendAll) {
        Context context;

        // The timestamp is written only outside debug mode; onStartCommand compares it with a
        // day's interval to throttle automatic list pushes.
        if (!Utility.isDebug) {
            long now = System.currentTimeMillis();
            prefs.edit().putLong("last_complication_list_update", now).apply();
        }

        context = getApplicationContext();
        PackageManager pm = context.getPackageManager();
        AppWidgetManager ai = AppWidgetManager.getInstance(context);
        ArrayList<ProviderEntry> entries = new ArrayList<>();

        // getDimension returns pixels; a provider is offered only when both its minimum resize
        // height and width fit within this size.
        float maxWidgetSize = getResources().getDimension(R.dimen.max_widget_for_complication);
        List<AppWidgetProviderInfo> providerEntries = ai.getInstalledProviders();
        for (AppWidgetProviderInfo e : providerEntries) {
            if (e.minResizeHeight <= maxWidgetSize && e.minResizeWidth <= maxWidgetSize) {
                entries.add(new ProviderEntry(pm, e));
            }
        }

        // Shortcut-creating activities are added with no size check, after the widget providers.
        Intent query = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        List<ResolveInfo> shortcutEntries = pm.queryIntentActivities(query, 0);
        for (ResolveInfo resolveInfo : shortcutEntries) {
            entries.add(new ProviderEntry(pm, resolveInfo));
        }

        // The class lock keeps list runs from overlapping, so pendingFullSync set here applies to
        // exactly this processQueue run.
        synchronized (ComplicationSupplier.class) {
            if (dataLink == null) dataLink = new ComplicationSupplier.DataApiLink(this);
            dataLink.pendingFullSync = sendAll;
            dataLink.processQueue(entries);
        }
    }

    @Override
    public void onDataChanged(final DataEventBuffer dataEvents) {
        // Data events may arrive before onCreate's link exists in this process, so one is created
        // on demand.
        if (dataLink == null) dataLink = new ComplicationSupplier.DataApiLink(this);
        // in case we have multiple entries to process, we will
        // aggregate the affected complications to do them at most once each run
        Set<ComplicationWidget> updates = new HashSet<>();

        try {
            for (DataEvent event : dataEvents) {
                final DataItem item = event.getDataItem();
                Uri uri = item.getUri();

                // The URI host is the ID of the node that wrote the item.
                String node = uri.getHost();
                // wait until the local node is known
                while (dataLink.connectedHost == null) {
                    if (!dataLink.client.isConnected() && !dataLink.client.isConnecting()) return;
                    try { Thread.sleep(100); } catch (InterruptedException e) { return; }
                }
                // Items written by this phone come back as events too; comparing with the local
                // node ID filters them out.
                if (node.equals(dataLink.connectedHost)) {
                    // this is traffic from us to them, not from them to us, so ignore it
                    continue;
                }

                if (debugFlags.enabled) {
                    String label = event.getType() == DataEvent.TYPE_CHANGED ? "TYPE_CHANGED" : "TYPE_DELETED";
                    Log.d(TAG, "onDataChanged: " + uri + ", action = " + label);
                }

                // A missing or unparsable stored record leaves prevCompData null, which makes any
                // changed item count as new.
                String key = widgetKeyFor(uri.getPath());
                ComplicationData prevCompData = null;
                try {
                    prevCompData = new ComplicationData(prefs.getString(key,""));
                } catch (JSONException ignore) { }
                ComplicationWidget compWidget = null;
                if (event.getType() == DataEvent.TYPE_CHANGED) {
                    ComplicationData compData = new ComplicationData(item);
                    // Unchanged data skips setup and goes straight to the widget update below.
                    if (!compData.equals(prevCompData)) {
                        // need to set it up if no intent or an allocated widget hasn't been bound yet
                        String nextAction = ComplicationSetupActivity.resolveAction(this, compData);
                        if (nextAction != null) {
                            // defer to complication setup activity
                            try {
                                // A service has no task of its own, so the activity must be
                                // started with FLAG_ACTIVITY_NEW_TASK; the JSON extra is what
                                // launchActionUri parses back.
                                Intent intent = new Intent(this, ComplicationSetupActivity.class)
                                        .setAction(nextAction)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        .putExtra("provider_data", compData.toJson());
                                startActivity(intent);
                            } catch (Exception ue1) {
                                Log.e(TAG, "onDataChanged: unable to StartActivity", ue1);
                                Log.e(TAG, "onDataChanged: from intent " + nextAction);
                                // If the activity cannot start, no bind message is sent and the
                                // item is not processed further.
                                continue;
                            }
                            // Tells the originating watch node that setup is pending on the phone.
                            String path = getString(R.string.path_complication_request) + "bind";
                            Wearable.MessageApi.sendMessage(dataLink.client, compData.nodeId, path, null);
                            // Widget ID 1 marks a shortcut; for appwidgets the rewritten compData,
                            // with its possibly new negative ID, is sent back to the watch.
                            if (compData.widgetId != 1) {
                                compData.send(this, dataLink.client);
                            }
                            continue;
                        }
                    }
                    // Shortcuts have no appwidget, so no ComplicationWidget tracks them.
                    if (compData.widgetId != 1) {
                        // this is a normal appwidget that has been set
                        compWidget = ComplicationWidget.forHost(this, node);
                        // Same node and revision but a different widget ID means the complication
                        // moved to another appwidget, so the old ID is unlinked before the new one
                        // is applied.
                        if (prevCompData != null
                                && compData.nodeId.equals(prevCompData.nodeId)
                                && compData.revision == prevCompData.revision
                                && compData.widgetId != prevCompData.widgetId) {
                            // handle complication being redirected to a different appwidget id
                            compWidget.unlink(prevCompData);
                        }
                        compWidget.update(compData);
                    }
                } else if (prevCompData != null) {
                    // A deletion is handled only when a stored record exists and was not a
                    // shortcut; lookup returns an existing widget without creating one.
                    if (prevCompData.widgetId != 1) {
                        // this was an appwidget delete
                        compWidget = ComplicationWidget.lookup(node);
                        if (compWidget != null) {
                            compWidget.unlink(prevCompData);
                        }
                    }
                }
                if (compWidget != null) {
                    // we've done an update, record it to validate any appWidgetIDs
                    updates.add(compWidget);
                }
            }
        } finally {
            // Released in finally so the buffer is freed even on early return or exception.
            dataEvents.release(); // hard release of the buffer
        }

        // Each affected widget is revalidated once per batch; a widget with no appwidget IDs left
        // is removed by its host ID.
        for (ComplicationWidget widget : updates) {
            int[] ids = widget.reloadWidgetList();
            if (ids.length == 0) {
                // no appwidget IDs left for this widget
                ComplicationWidget.remove(widget.host);
            }
        }
    }

    @Override
    public void onMessageReceived(MessageEvent message) {
        String path = message.getPath();
        if (debugFlags.enabled) Log.d(TAG, "onMessageReceived: " + path);
        // With a leading slash, "/a/b/list" splits into "", "a", "b", "list", so the fourth
        // element is the command and shorter paths are ignored.
        String[] pathEl = path.split("/");
        if (pathEl.length < 4) return;
        switch (pathEl[3]) {
            case "list":
                // a list request from the watch
                loadComplicationList(true);
                break;
            case "tap":
                // The payload bytes are decoded with the platform default charset.
                String uri = new String(message.getData());
                if (debugFlags.enabled) Log.v(TAG, "onMessageReceived: tapUri = " + uri);
                if (!TextUtils.isEmpty(uri)) {
                    // Tap URIs for this app end in three numeric segments: the complication index
                    // used in the preferences key, then two numbers passed to widget.tap; for
                    // ".../tap/5/10/20" the key ends in "/5", p1 is 10 and p2 is 20.
                    if (uri.startsWith("content://com.lorraren/tap/")) {
                        String node = message.getSourceNodeId();
                        ComplicationWidget widget = ComplicationWidget.forHost(this, node);
                        if (widget != null) {
                            String[] pa = uri.split("/");
                            int index1 = pa.length - 3;
                            int index2 = pa.length - 2;
                            int index3 = pa.length - 1;
                            // Rebuilds the same "node/index" key form that widgetKeyFor produces;
                            // parseInt normalizes the index, so "05" becomes "5".
                            String key = "widget_for_complication_" + node + "/" + Integer.parseInt(pa[index1]);
                            ComplicationData complicationData;
                            try {
                                complicationData = new ComplicationData(prefs.getString(key, ""));
                            } catch (JSONException e) {
                                Log.e(TAG, "onMessageReceived: can't parse tapped widget data from " + prefs.getString(key, null));
                                break;
                            }
                            // When shouldUpdate rejects the stored widget ID, the tap is not
                            // delivered; pendingId is set and a full update is done instead.
                            if (widget.shouldUpdate(complicationData.widgetId)) {
                                int p1 = Integer.parseInt(pa[index2]);
                                int p2 = Integer.parseInt(pa[index3]);
                                widget.tap(complicationData.widgetId, p1, p2);
                            } else {
                                // fall back to normal update
                                widget.pendingId = complicationData.widgetId;
                                widget.update(complicationData);
                            }
                        }
                    } else {
                        // Any other URI is treated as an intent URI and launched on the phone; an
                        // unparsable one shows a toast instead.
                        try {
                            AppLauncher.launch(this,
                                    Intent.parseUri(uri, IntentHelper.URI_FLAGS),
                                    null);
                        } catch (URISyntaxException e) {
                            Log.e(TAG, "onMessageReceived: can't parse Intent from " + uri);
                            Toast.makeText(this, R.string.cant_open_app, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = Utility.getSharedPrefs(this);
        // Each service creation starts a new link and connection, replacing any earlier static
        // one.
        dataLink = new ComplicationSupplier.DataApiLink(this);
    }

    @Override
    public void onDestroy() {
        if (debugFlags.enabled) Log.d(TAG, "onDestroy");
        // Copied to a local so the lock and flag changes apply to one object even if the static
        // field is replaced meanwhile.
        final ComplicationSupplier.DataApiLink link = dataLink;
        if (link != null) {
            synchronized (link) {
                link.destroyed = true;
                // If a sync is running, disconnecting is left to endSync, which checks destroyed
                // under the same lock.
                if (!link.busy) link.disconnect();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the list-complications action triggers work here; other intents just go to the
        // superclass.
        if (intent != null && getString(R.string.action_list_complications).equals(intent.getAction())) {
            // send the list at most once a day unless in debug mode
            long lastUpdate = prefs.getLong("last_complication_list_update", 0);
            // More than AlarmManager.INTERVAL_DAY must have passed since the last recorded push,
            // unless in debug mode.
            if (Utility.isDebug || System.currentTimeMillis() - lastUpdate > AlarmManager.INTERVAL_DAY) {
                // Runs on its own thread because processQueue sleeps, may call blockingConnect and
                // awaits a pending result.
                new Thread() {
                    @Override
                    public void run() {
                        loadComplicationList(false);
                    }
                }.start();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /*
    Maintains a Google API connection used to publish the
    complications list to the watch.
     */
    private static class DataApiLink implements GoogleApiClient.ConnectionCallbacks,
            ResultCallback<NodeApi.GetLocalNodeResult> {
        /**
         * When true, every put request in the run is marked urgent; only a list request from the
         * watch sets it.
         */
        private boolean pendingFullSync;
        /**
         * destroyed and busy are read and written under this link's monitor, shared with onDestroy
         * and endSync.
         */
        private boolean destroyed = false;
        private boolean busy = false;
        /**
         * Volatile because onResult writes it while onDataChanged polls it from another thread.
         */
        private volatile String connectedHost = null;
        private String listPath;
        private GoogleApiClient client;
        private final Collection<ProviderEntry> queue = new ArrayList<>();
        /**
         * Keys put during the current run; anything on the watch under the list path whose key is
         * not here gets deleted.
         */
        private final Set<String> sentKeys = new HashSet<>(queue.size());

        /**
         * Connects at once; onConnected then asks for the local node ID.
         */
        private DataApiLink(Context context) {
            if (debugFlags.enabled) Log.d(TAG, "DataApiLink.constructor");
            listPath = context.getString(R.string.path_complication_list);
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
            builder.addApi(Wearable.API);
            builder.addConnectionCallbacks(this);
            client = builder.build();
            client.connect();
        }

        private void disconnect() {
            if (debugFlags.enabled) Log.d(TAG, "DataApiLink.destroy");
            if (client != null && client.isConnected()) {
                client.disconnect();
            }
        }

        /**
         * Queues the given entries and sends every queued entry to the watch,
         * then deletes list items on the watch whose keys were never sent.
         *
         * @param entries represents the complications we want the watch to have.
         */
        private void processQueue(ArrayList<ProviderEntry> entries) {
            // Marked busy before any waiting so a concurrent onDestroy defers disconnecting to
            // endSync.
            synchronized (this) { busy = true; }
            // The queue is rebuilt every run, so the latest entries alone define the list the
            // watch should keep.
            synchronized (queue) {
                queue.clear();
                sentKeys.clear();
                queue.addAll(entries);
            }
            // Waits out a connection in progress; an interrupt ends the run through endSync so
            // busy is cleared.
            while (client.isConnecting()) {
                try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); endSync(); return; }
            }
            if (!client.isConnected()) client.blockingConnect();

            synchronized (queue) {
                for (final ProviderEntry entry : queue) {
                    if (debugFlags.enabled) Log.v(TAG, "DataApiLink sending queued data: " + entry.toString());
                    String key = entry.key();
                    // remember this item as being sent to the watch
                    sentKeys.add(key);
                    // Each entry becomes its own data item at the list path plus its key.
                    PutDataMapRequest req = PutDataMapRequest.create(listPath + key);
                    if (pendingFullSync) {
                        req.setUrgent();
                    }
                    entry.applyTo(req.getDataMap());
                    // asynchronously send the item to the watch
                    ResultCallback<DataApi.DataItemResult>
                            resultCallback =
                                new ResultCallback<DataApi.DataItemResult>() {
                                    @Override
                                    public void onResult(DataApi.DataItemResult dataItemResult) {
                                        if (!dataItemResult.getStatus().isSuccess()) {
                                            Log.w(TAG, "Unable to send data: " + dataItemResult);
                                        }
                                    }
                                };
                    try {
                        // Puts are asynchronous and a failure is only logged, so the key stays in
                        // sentKeys even if the put failed.
                        Wearable.DataApi.putDataItem(client, req.asPutDataRequest())
                                .setResultCallback(resultCallback);
                    } catch (Exception e) {
                        Log.e(TAG, "processQueue: error from asPutDataRequest", e);
                    }
                }
            }

            // delete any leftover items on the watch
            Uri preExistingItemsUri = Uri.parse("wear://*" + listPath);
            DataItemBuffer dataItemResultList =
                    Wearable.DataApi.getDataItems(client, preExistingItemsUri, DataApi.FILTER_PREFIX).await();
            try {
                for (DataItem item : dataItemResultList) {
                    ProviderEntry entry;
                    // Items that cannot be read back as entries are logged and left on the watch.
                    try {
                        entry = new ProviderEntry(DataMapItem.fromDataItem(item).getDataMap());
                    } catch (Exception e) {
                        Log.e(TAG, "addListItem failed: ", e);
                        continue;
                    }
                    // Keys missing from sentKeys belong to providers no longer on the phone, so
                    // those items are deleted.
                    boolean validEntry = sentKeys.contains(entry.key());
                    if (!validEntry) {
                        // this is an item that no longer exists on the phone so delete it from watch
                        Wearable.DataApi.deleteDataItems(client, item.getUri())
                                .setResultCallback(new ResultCallback<DataApi.DeleteDataItemsResult>() {
                                    @Override
                                    public void onResult(DataApi.DeleteDataItemsResult dataItemResult) {
                                        if (!dataItemResult.getStatus().isSuccess()) {
                                            Log.w(TAG, "Unable to delete data: " + dataItemResult);
                                        }
                                    }
                                });
                    }
                }
            } finally {
                dataItemResultList.release();  // hard release of the buffer
            }
            // Clears busy and performs the disconnect that onDestroy deferred, if it ran
            // meanwhile.
            endSync();
        }

        /**
         * Synchronized on the link, the same monitor onDestroy locks, so the busy and destroyed
         * checks cannot interleave.
         */
        private synchronized void endSync() {
            busy = false;
            if (destroyed) disconnect();
        }

        /**
         * Required to satisfy the ConnectionCallbacks interface.
         */
        @Override
        public void onConnectionSuspended(int cause) {
            // do nothing
        }

        /**
         * We have connected to the API, so now query for the local node.
         */
        @Override
        public void onConnected(Bundle bundle) {
            // The result is delivered to this object's onResult, which records the local node ID.
            Wearable.NodeApi.getLocalNode(client)
                    .setResultCallback(this);
        }

        /**
         * Receive the response from the request for the local node.
         *
         * @param localNodeResult the result of the local node query
         */
        @Override
        public void onResult(NodeApi.GetLocalNodeResult localNodeResult) {
            // remember our own node ID so that our own data events can be ignored
            connectedHost = localNodeResult.getNode().getId();
        }
    }
}
