/*
 * Settings screen for the Glass device type: it loads the preferences from the settings_glass XML
 * and fetches the "glass" client interface for the base device fragment.
 */
package com.lorraren.google;

import android.os.Bundle;

import com.lorraren.DeviceMgmtActivity;
import com.lorraren.R;
import com.lorraren.WearableWidgetRunner;

public class GlassSettingsFragment extends DeviceMgmtActivity.DeviceSettingsFragment {
    public GlassSettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_glass);
        // Looked up by the same "glass" key that GlassClient.getKey returns.
        clientType = WearableWidgetRunner.getInstance(getActivity())
                .getInterface(getActivity(), "glass");
    }

    @Override
    protected String getShortName() {
        return getString(R.string.glass_short_name);
    }
}
