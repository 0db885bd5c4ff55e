/*
 * Gear settings screen: inflates settings_gear, registers this fragment as change listener for the
 * clock interval preference, and binds the inherited clientType to the "gear" interface from
 * WearableWidgetRunner.
 */
package com.lorraren.samsung;

import android.os.Bundle;

import com.lorraren.DeviceMgmtActivity;
import com.lorraren.R;
import com.lorraren.WearableWidgetRunner;

public class GearSettingsFragment extends DeviceMgmtActivity.DeviceSettingsFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_gear);
        findPreference("gear_clock_interval").setOnPreferenceChangeListener(this);
        clientType = WearableWidgetRunner.getInstance(getActivity()).getInterface(getActivity(), "gear");
    }

    @Override
    protected String getShortName() {
        // Supplies the Gear short name to the base fragment.
        return getString(R.string.gear_short_name);
    }

}
