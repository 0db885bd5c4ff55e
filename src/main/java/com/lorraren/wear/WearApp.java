package com.lorraren.wear;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import name.raltelio.common.BaseApp;

public class WearApp extends BaseApp {
    @Override
    public void onCreate() {
        super.onCreate();
        DataConnectionService.deviceId = findDeviceId(this);
    }

    @Override
    public boolean isDebugBuild() {
        // Other classes copy DOLOG.value into static finals when they load, so they see this only
        // if it runs first.
        DOLOG.value = false;
        
        return false;
    }

    @Override
    protected void onUpgrade(int prevVersion, int curVersion) {
    }

    /**
     * The last word of the watch's Bluetooth name, at most four characters in upper case: the
     * phone sees the watch under that name and takes a four-character last word as its id. A
     * watch without a Bluetooth name uses the end of its Android id.
     */
    static String findDeviceId(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String name = adapter == null ? null : adapter.getName();
        if (TextUtils.isEmpty(name)) {
            name = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        String[] words = name.trim().split(" ");
        String id = words[words.length - 1];
        return id.substring(Math.max(0, id.length() - 4)).toUpperCase();
    }

    static {
        sharedPrefsMode = Context.MODE_PRIVATE;
    }
}
