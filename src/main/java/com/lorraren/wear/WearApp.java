package com.lorraren.wear;

import android.content.Context;

import name.raltelio.common.BaseApp;

public class WearApp extends BaseApp {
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

    static {
        sharedPrefsMode = Context.MODE_PRIVATE;
    }
}
