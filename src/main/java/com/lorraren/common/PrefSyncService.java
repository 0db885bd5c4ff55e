package com.lorraren.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.lorraren.R;

import java.util.HashMap;
import java.util.Map;

import name.raltelio.common.BaseApp;

/**
 * Keeps the watch's copy of the phone's settings up to date through the Wear data layer.
 * <p>
 * The phone's PrefListener puts the settings its syncFilter accepts into one data item, at
 * R.string.path_pref_sync, each under its own key and with its own type. A PrefSyncClient on the
 * watch reads that item when it starts and again whenever it changes, and hands the settings to
 * its callbacks. The data layer passes an item on only when its content changed.
 */
public class PrefSyncService {
    private static final String TAG = "PrefSyncService";
    private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG;

    /**
     * Sends this app's settings. Changes are sent while it is resumed; resyncRemote sends them
     * at any time.
     */
    public static class PrefListener
            implements SharedPreferences.OnSharedPreferenceChangeListener, GoogleApiClient.ConnectionCallbacks {
        /**
         * Chooses the settings that are sent; with none, all are sent.
         */
        public PrefSyncCallbacks.SyncFilter syncFilter = null;

        private final SharedPreferences settings;
        private final String path;
        private final GoogleApiClient googleApiClient;
        private boolean syncPending = false;

        public PrefListener(Context context) {
            settings = BaseApp.getSharedPrefs(context);
            path = context.getString(R.string.path_pref_sync);
            googleApiClient = new GoogleApiClient.Builder(context.getApplicationContext())
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(this)
                    .build();
        }

        public void onResume() {
            if (DOLOG.value) Log.d(TAG, "PrefListener.onResume");
            settings.registerOnSharedPreferenceChangeListener(this);
            if (!googleApiClient.isConnected()) {
                googleApiClient.connect();
            }
        }

        public void onPause() {
            if (DOLOG.value) Log.d(TAG, "PrefListener.onPause");
            settings.unregisterOnSharedPreferenceChangeListener(this);
            googleApiClient.disconnect();
        }

        /**
         * Puts the current settings into the data item, once the API client is connected.
         */
        public void resyncRemote() {
            if (googleApiClient.isConnected()) {
                putPrefs();
            } else {
                syncPending = true;
                googleApiClient.connect();
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key != null && (syncFilter == null || syncFilter.accept(key))) {
                resyncRemote();
            }
        }

        @Override
        public void onConnected(Bundle bundle) {
            if (syncPending) {
                syncPending = false;
                putPrefs();
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
        }

        private void putPrefs() {
            PutDataMapRequest request = PutDataMapRequest.create(path);
            DataMap dataMap = request.getDataMap();
            for (Map.Entry<String, ?> entry : settings.getAll().entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (syncFilter != null && !syncFilter.accept(key)) {
                    continue;
                }
                if (value instanceof Boolean) {
                    dataMap.putBoolean(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    dataMap.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    dataMap.putLong(key, (Long) value);
                } else if (value instanceof Float) {
                    dataMap.putFloat(key, (Float) value);
                } else if (value instanceof String) {
                    dataMap.putString(key, (String) value);
                }
            }
            if (DOLOG.value) Log.d(TAG, "putPrefs " + dataMap);
            Wearable.DataApi.putDataItem(googleApiClient, request.setUrgent().asPutDataRequest());
        }
    }

    /**
     * Reads the settings the other device sent, from start to stop, and hands them to callbacks.
     */
    public static class PrefSyncClient implements GoogleApiClient.ConnectionCallbacks, DataApi.DataListener {
        public PrefSyncCallbacks.PrefSyncCallback callbacks = new PrefSyncCallbacks.PrefSyncCallback();

        private final Context context;
        private final String path;
        private final GoogleApiClient googleApiClient;

        public PrefSyncClient(Context context) {
            this.context = context;
            path = context.getString(R.string.path_pref_sync);
            googleApiClient = new GoogleApiClient.Builder(context.getApplicationContext())
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(this)
                    .build();
        }

        public void start() {
            if (DOLOG.value) Log.d(TAG, "PrefSyncClient.start");
            googleApiClient.connect();
        }

        public void stop() {
            if (DOLOG.value) Log.d(TAG, "PrefSyncClient.stop");
            if (googleApiClient.isConnected()) {
                Wearable.DataApi.removeListener(googleApiClient, this);
            }
            googleApiClient.disconnect();
        }

        /**
         * Listens for changes, then reads the item as it stands now.
         */
        @Override
        public void onConnected(Bundle bundle) {
            Wearable.DataApi.addListener(googleApiClient, this);
            Wearable.DataApi.getDataItems(googleApiClient, Uri.parse("wear://*" + path))
                    .setResultCallback(new ResultCallback<DataItemBuffer>() {
                        @Override
                        public void onResult(DataItemBuffer items) {
                            for (DataItem item : items) {
                                receive(item);
                            }
                            items.release();
                        }
                    });
        }

        @Override
        public void onConnectionSuspended(int cause) {
        }

        @Override
        public void onDataChanged(DataEventBuffer dataEvents) {
            for (DataEvent event : dataEvents) {
                if (event.getType() == DataEvent.TYPE_CHANGED) {
                    receive(event.getDataItem());
                }
            }
        }

        private void receive(DataItem item) {
            if (!path.equals(item.getUri().getPath())) {
                return;
            }
            DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
            if (DOLOG.value) Log.d(TAG, "received " + dataMap);
            Map<String, Object> prefs = new HashMap<>();
            for (String key : dataMap.keySet()) {
                prefs.put(key, dataMap.get(key));
            }
            callbacks.onPrefsReceived(context, prefs);
        }
    }
}
