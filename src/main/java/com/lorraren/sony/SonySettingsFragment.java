/*
 * Settings screen for the Sony devices: it loads settings_sony, sends changes to sw2_lpm_interval
 * to this fragment's listener, and looks up the "sony" client interface for the base fragment.
 * Clicking sw2_lpm shows a restart notice.
 */
package com.lorraren.sony;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.lorraren.DeviceMgmtActivity;
import com.lorraren.R;
import com.lorraren.WearableWidgetRunner;

import name.raltelio.common.compat9.ThemedMaterialDialog;

public class SonySettingsFragment extends DeviceMgmtActivity.DeviceSettingsFragment {

   @Override public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.settings_sony);

      Preference pref = findPreference("sw2_lpm_interval");
      pref.setOnPreferenceChangeListener(this);

      // clientType is a field of the base fragment.
      clientType = WearableWidgetRunner.getInstance(getActivity()).getInterface(getActivity(), "sony");
   }

   @Override
   protected String getShortName() {
      return getString(R.string.sony_legacy_short_name);
   }

   @Override public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
      String key = preference.getKey();
      Context context = getActivity();
      if ("sw2_lpm".equals(key)) {
         new ThemedMaterialDialog.Builder(context)
               .setMessage(getString(R.string.restart_sw_confo, getString(R.string.host_device_type)))
               .setPositiveButton(R.string.ok, null)
               .show();
         // Returning true consumes the click; other keys return false and fall through to default
         // handling.
         return true;
      } else {
         return false;
      }
   }

}
