package com.lorraren.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import name.raltelio.common.BaseApp;

/**
 * What preference sync asks of the code that uses it: which settings go out (SyncFilter) and what
 * is done with the settings that come in (PrefSyncCallback).
 */
public class PrefSyncCallbacks {

    /**
     * Chooses the preference keys a PrefSyncService.PrefListener sends.
     */
    public interface SyncFilter {
        boolean accept(String key);
    }

    /**
     * Receives the settings a PrefSyncService.PrefSyncClient reads from the data layer. This one
     * stores them in the app's preferences, under the same keys and with the same types.
     */
    public static class PrefSyncCallback {
        public void onPrefsReceived(Context context, Map<String, Object> prefs) {
            SharedPreferences.Editor editor = BaseApp.getSharedPrefs(context).edit();
            for (Map.Entry<String, Object> entry : prefs.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Boolean) {
                    editor.putBoolean(entry.getKey(), (Boolean) value);
                } else if (value instanceof Integer) {
                    editor.putInt(entry.getKey(), (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(entry.getKey(), (Long) value);
                } else if (value instanceof Float) {
                    editor.putFloat(entry.getKey(), (Float) value);
                } else if (value instanceof String) {
                    editor.putString(entry.getKey(), (String) value);
                }
            }
            editor.apply();
        }
    }
}
