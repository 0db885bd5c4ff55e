package com.lorraren;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import name.raltelio.common.BaseApp;
import name.raltelio.common.widgets.WidgetCommon;

/**
 * The activity that is displayed if the app is started without any devices enabled.
 * It has two "modes":
 * <pre>
 * 1. Welcome FirstFragment page:
 *    Allows the user to select one or more devices.  If additional validation is
 *    required for a device that is selected, the appropriate dialog is launched.
 *    If more than one device is selected, the page advances.  If only one device
 *    is selected, it is stored as the default device and the activity terminates.
 * 2. Get started SecondFragment page:
 *    Allows the user to select one of the enabled devices as the default device.
 * </pre>
 */
public class WelcomeActivity extends AppCompatActivity {
    private static final String TAG = "WelcomeActivity";
    private static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;

    static {
        WWApp.GMS_PUBLIC_KEY[3] = Character.toString('c') + 's';
    }

    protected static final String TAG_FRAGMENT = "settings_fragment";
    public static final String IAB_PREFIX = "170D191E2A241D250D051E0A";

    private Fragment firstFragment;
    private Fragment secondFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DOLOG.value) Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_welcome);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // No page uses the negative button.
        findViewById(R.id.negative_button).setVisibility(View.GONE);

        FragmentManager fragMgr = getFragmentManager();
        // On recreation the fragment manager restores whichever page was tagged, so the first page
        // is added only on a fresh start.
        Fragment fragment = fragMgr.findFragmentByTag(TAG_FRAGMENT);
        if (fragment == null) {
            setFirstPage();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Registration is paired with unregister in onStop; a repeated register throws and is
            // ignored.
            EventBus.getDefault().register(this);
        } catch (EventBusException ex) {
            // will occur if already registered; can ignore
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * dispatches to the first page representation; returns from the second page if it is showing
     */
    private void setFirstPage() {
        if (DOLOG.value) Log.d(TAG, "setFirstPage");
        Fragment fragment = getFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        // Both pages share TAG_FRAGMENT, so this finds whichever is showing; the second page sits
        // on the back stack, so popping it restores the first.
        if (fragment instanceof SecondFragment) {
            getFragmentManager().popBackStack();
        } else {
            if (firstFragment == null) {
                firstFragment = new FirstFragment();
            }
            getFragmentManager().beginTransaction()
                    .replace(R.id.content, firstFragment, TAG_FRAGMENT)
                    .commit();
        }
    }

    /**
     * dispatches to the second page representation; replaces any current representation
     */
    private void setSecondPage() {
        if (DOLOG.value) Log.d(TAG, "setSecondPage");
        if (secondFragment == null) {
            secondFragment = new SecondFragment();
        }
        getFragmentManager().beginTransaction()
                .replace(R.id.content, secondFragment, TAG_FRAGMENT)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Records the default device preference and terminates the activity
     *
     * @param deviceKey the default device
     */
    private void returnDevice(String deviceKey) {
        SharedPreferences settings = WWApp.getSharedPrefs(this);
        // apply writes asynchronously; the in-memory value is visible at once, before finish.
        settings.edit()
                .putString("default_device", deviceKey)
                .apply();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Receives the result of background validation checks; if invalid, delegates
     * to the type-specific class to show the validation failure dialog.
     *
     * @param event the result of a background validation check, including the target
     *              type instance
     */
    public void onEventMainThread(WWApp.ValidationEvent event) {
        if (!event.isValid) {
            event.type.showDialog(this, WWApp.DIALOG_VALIDATION_FAILURE, null);
        }
    }

    /**
     * This fragment is the welcome page: an opportunity for the user to select one or
     * more devices from a preference list, and to add further devices.
     */
    public static class FirstFragment extends PreferenceFragment implements View.OnClickListener {
        private WelcomeActivity activity;
        private WearableWidgetRunner runner;
        private SharedPreferences settings;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            activity = (WelcomeActivity) getActivity();
            settings = getPreferenceManager().getSharedPreferences();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            activity.findViewById(R.id.neutral_button).setOnClickListener(this);
            activity.findViewById(R.id.positive_button).setOnClickListener(this);
        }

        @Override
        public void onStart() {
            super.onStart();
            if (DOLOG.value) Log.d(TAG, "onStart");

            // Refresh the preference screen contents
            PreferenceScreen prefScreen = getPreferenceScreen();
            // Clear the screen first; addPreferencesFromResource appends, so each restart would
            // otherwise duplicate every row.
            if (prefScreen != null) prefScreen.removeAll();
            addPreferencesFromResource(R.xml.settings_welcome);
            // This must run before the checking loop, which reads the summaries this call sets.
            validateDevices(activity, getPreferenceScreen());

            // Check every supported device
            boolean foundOne = false;
            String notSupported = getString(R.string.device_not_supported);
            prefScreen = getPreferenceScreen();
            for (int i = prefScreen.getPreferenceCount() - 1; i >= 0; --i) {
                // Every row on this screen must be a two-state preference or this cast fails.
                TwoStatePreference pref = (TwoStatePreference) prefScreen.getPreference(i);
                if (!notSupported.equals(pref.getSummary())) {
                    pref.setChecked(true);
                    foundOne = true;
                }
            }

            // Get the list of known devices (whether or not the previous loop found any)
            runner = (WearableWidgetRunner) WearableWidgetRunner.getInstance(activity);
            for (Iterator<String> ix = runner.getKnownDevices(); ix.hasNext(); ) {
                insertPref(ix.next());
            }

            // Update the display parameters to reflect the above
            ((TextView) activity.findViewById(R.id.instructions)).setText(R.string.welcome_instr);
            activity.findViewById(R.id.neutral_button).setVisibility(View.VISIBLE);
            ((TextView) activity.findViewById(R.id.neutral_label)).setText(R.string.add_device);
            activity.findViewById(R.id.positive_button).setEnabled(true);
            activity.findViewById(R.id.positive_button).setVisibility(View.VISIBLE);
            TextView btnLabel = (TextView) activity.findViewById(R.id.positive_label);
            btnLabel.setText(R.string.next_button_label);
            // Only the label is disabled when nothing is checked; a click with no checked rows is
            // handled as the zero case and changes nothing.
            if (!foundOne) btnLabel.setEnabled(false);

            try {
                // Registered on start so device events refresh rows only while visible.
                EventBus.getDefault().register(this);
            } catch (EventBusException ex) {
                // will occur if already registered; can ignore
            }
        }

        @Override
        public void onStop() {
            EventBus.getDefault().unregister(this);
            super.onStop();
        }

        /**
         * Adds or updates the preference for a device reported via the event bus.
         *
         * @param event the device event received via the event bus
         */
        public void onEventMainThread(WearableWidgetRunner.DeviceEvent event) {
            // Events without a key carry no row to update.
            if (event.deviceKey != null) insertPref(event.deviceKey);
        }

        /**
         * Inserts a preference, or replaces one if it is the default, making sure we
         * keep the settings in sync.
         *
         * @param deviceKey the device to insert or display
         */
        private void insertPref(String deviceKey) {
            // Only composite keys (type, underscore, instance) get a row here; a key with no
            // underscore is ignored.
            String[] parts = deviceKey.split("_");
            if (parts.length > 1) {
                PreferenceScreen prefScreen = getPreferenceScreen();
                String prefKey = String.format("%s_enabled", deviceKey);
                CheckBoxPreference pref = (CheckBoxPreference) prefScreen.findPreference(prefKey);
                // A row that already exists only has its checked state refreshed from settings, so
                // repeated device events never add duplicates.
                if (pref != null) {
                    pref.setChecked(settings.getBoolean(prefKey, false));
                } else {
                    int order;
                    // The generic row keyed by the bare type is swapped for the specific device
                    // and keeps its position; for "watch_1" the row "watch" is removed and its
                    // order reused.
                    Preference generic = findPreference(parts[0]);
                    if (generic != null) {
                        order = generic.getOrder();
                        prefScreen.removePreference(generic);
                    } else {
                        // With no generic row, the key length becomes the order, so "watch_1"
                        // sorts at 7.
                        order = deviceKey.length();
                    }

                    CheckBoxPreference newPref = new CheckBoxPreference(activity);
                    newPref.setKey(prefKey);
                    newPref.setTitle(settings.getString(
                            String.format("%s_name", deviceKey), deviceKey));
                    newPref.setOrder(order);
                    newPref.setChecked(settings.getBoolean(prefKey, false));
                    prefScreen.addPreference(newPref);
                }
            }
        }

        @Override
        public boolean onPreferenceTreeClick(
                PreferenceScreen preferenceScreen,
                @NonNull Preference preference) {

            if (DOLOG.value) Log.d(TAG, "onPreferenceTreeClick, key = " + preference.getKey());

            CheckBoxPreference checkBox = (CheckBoxPreference) preference;
            // The format call yields "_enabled", and replace removes it wherever it occurs, so
            // "watch_1_enabled" becomes "watch_1" while a bare type key such as "watch" passes
            // through unchanged.
            String deviceKey = preference.getKey().replace(String.format("%s_enabled", ""), "");
            String typeKey = WidgetCommon.getDeviceType(deviceKey);

            // A failed validation shows its dialog and reverts the checkbox.
            if (!onDevicePrefChange(activity, deviceKey, checkBox.isChecked()))
                checkBox.setChecked(false);
            else {
                activity.findViewById(R.id.positive_label).setEnabled(true);
            }

            // If the checkbox is for a device type, store its state in the type's enabled setting
            if (deviceKey.equals(typeKey))
                settings.edit()
                        .putBoolean(String.format("%s_enabled", typeKey), checkBox.isChecked())
                        .apply();

            // Returning false leaves the click to the default preference handling.
            return false;
        }

        /**
         * Step through the device preferences to verify that their devices are supported,
         * and set visible preference summaries appropriately.
         *
         * @param context   the runtime environment
         * @param prefGroup the preference group to dig through
         * @return the number of checked preferences whose devices validated
         */
        private int validateDevices(Activity context, PreferenceScreen prefGroup) {
            if (DOLOG.value) Log.d(TAG, "validateDevices");
            WearableWidgetRunner runner = (WearableWidgetRunner) WearableWidgetRunner.getInstance(context);
            int result = 0;
            for (int i = prefGroup.getPreferenceCount() - 1; i >= 0; --i) {
                Preference pref = prefGroup.getPreference(i);
                WidgetCommon.WidgetClientType type = runner.getInterface(context, pref.getKey());
                if (type != null) {
                    if (type.validate(context)) {
                        // Rows without an interface keep their summary; only checked rows that
                        // validate are counted. A valid type looks for its devices, which
                        // onStart then lists.
                        type.findClients(context, false);
                        pref.setSummary(null);
                        result += ((TwoStatePreference) pref).isChecked() ? 1 : 0;
                    } else {
                        pref.setSummary(R.string.device_not_supported);
                    }
                }
            }
            return result;
        }

        /**
         * When a preference is checked, if it is a valid device, show its dialog and
         * enable it; otherwise show the validation failure dialog.
         *
         * @param activity   the Activity in which to enable a device
         * @param deviceKey  the potential device prefs key
         * @param newSetting the desired new preference value
         * @return true iff successful
         */
        private boolean onDevicePrefChange(Activity activity, String deviceKey, boolean newSetting) {
            if (DOLOG.value) Log.d(TAG, "onDevicePrefChange, deviceKey = " + deviceKey);
            if (newSetting) {
                WearableWidgetRunner runner = (WearableWidgetRunner) WearableWidgetRunner.getInstance(activity);
                WidgetCommon.WidgetClientType type = runner.getInterface(activity, deviceKey);
                // A key with no interface, or an unchecking, counts as success; nothing is
                // disabled on unchecking.
                if (type != null) {
                    if (!type.validate(activity)) {
                        type.showDialog(activity, WWApp.DIALOG_VALIDATION_FAILURE, null);
                        return false;
                    } else {
                        type.showDialog(activity, WWApp.DIALOG_ACTIVATION, null);
                        type.enableDevice(activity, deviceKey);
                    }
                }
            }
            return true;
        }

        // Get the device key backing a checkbox's key
        private String getDeviceKey(Preference preference) {
            String result = preference.getKey();
            // Keys of non-type rows must end in "_enabled"; "watch_1_enabled" gives "watch_1",
            // while a type key is returned as is.
            if (!WidgetCommon.isDeviceType(result))
                result = result.substring(0, result.length() - "_enabled".length());
            return result;
        }

        @Override
        public void onClick(View view) {
            if (DOLOG.value) Log.d(TAG, "onClick: " + view);
            switch (view.getId()) {
                case R.id.positive_button: {
                    PreferenceScreen prefScreen = getPreferenceScreen();
                    List<CheckBoxPreference> checked = new ArrayList<>();
                    for (int i = prefScreen.getPreferenceCount() - 1; i >= 0; --i) {
                        CheckBoxPreference pref = (CheckBoxPreference) prefScreen.getPreference(i);
                        if (pref.isChecked()) checked.add(pref);
                        // Only zero, one or many matters, so scanning stops at the second checked
                        // row.
                        if (checked.size() > 1) break;
                    }
                    switch (checked.size()) {
                        case 0:
                            break;
                        case 1:
                            // Exactly one checked device becomes the default and the activity ends
                            // without the second page.
                            activity.returnDevice(getDeviceKey(checked.get(0)));
                            break;
                        default:
                            activity.setSecondPage();
                            break;
                    }
                    break;
                }
                case R.id.neutral_button:
                    DeviceListFragment.showAddDialog(getActivity());
                    break;
            }
        }
    }

    /**
     * This fragment enables the user to pick one of the enabled devices as the
     * default device.
     */
    public static class SecondFragment extends Fragment implements View.OnClickListener {
        private WelcomeActivity activity;
        private SharedPreferences settings;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            activity = (WelcomeActivity) getActivity();
            settings = WWApp.getSharedPrefs(activity);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The last two arguments ensure LayoutParams are inflated properly.
            return inflater.inflate(R.layout.fragment_get_started, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            View btn = activity.findViewById(R.id.neutral_button);
            // This replaces the first page's listener on the shared neutral button.
            btn.setOnClickListener(this);
        }

        @Override
        public void onStart() {
            super.onStart();

            // Erase and rebuild the button list based on the current enabled set
            ((TextView) activity.findViewById(R.id.instructions)).setText(R.string.first_device_instr);
            LinearLayout btnList = (LinearLayout) activity.findViewById(R.id.button_list);
            // Buttons are rebuilt on every start so the list follows the current enabled set.
            btnList.removeAllViews();
            WearableWidgetRunner runner = (WearableWidgetRunner) WearableWidgetRunner.getInstance(activity);
            List<String> keys = runner.getEnabledDeviceKeys();
            for (String key : keys) {
                Button newBtn = new Button(activity);
                // The tag carries the device key that onClick returns and that the event handler
                // matches on.
                newBtn.setTag(key);
                newBtn.setOnClickListener(this);
                newBtn.setTextColor(getResources().getColor(R.color.theme_accent));

                // The stored "<key>_name" is shown when present, otherwise the raw key.
                newBtn.setText(settings.getString(String.format("%s_name", key), key));
                btnList.addView(newBtn);
            }

            View backBtn = activity.findViewById(R.id.neutral_button);
            backBtn.setVisibility(View.VISIBLE);
            // The shared neutral button is tagged "back" so onClick can tell it from device
            // buttons; every view using this listener carries a non-null tag.
            backBtn.setTag("back");
            activity.findViewById(R.id.positive_button).setVisibility(View.GONE);
            ((TextView) activity.findViewById(R.id.neutral_label)).setText(R.string.back_button_label);

            try {
                EventBus.getDefault().register(this);
            } catch (EventBusException ex) {
                // will occur if already registered; can ignore
            }
        }

        @Override
        public void onStop() {
            EventBus.getDefault().unregister(this);
            super.onStop();
        }

        /**
         * If the event names an instance of a device type (i.e. deviceKey is a
         * composite) whose button is still tagged with the bare type, update
         * the button and its tag here
         *
         * @param event the event that identifies the device
         */
        public void onEventMainThread(WearableWidgetRunner.DeviceEvent event) {
            // The lookup uses the first part even for a bare key, but only composite keys cause an
            // update.
            if (!TextUtils.isEmpty(event.deviceKey)) {
                String[] parts = event.deviceKey.split("_");
                LinearLayout btnList = (LinearLayout) activity.findViewById(R.id.button_list);
                // A button still tagged with the bare type is retagged with the composite key, for
                // example "watch" to "watch_1", so a later click returns the specific device.
                Button btn = (Button) btnList.findViewWithTag(parts[0]);
                if (parts.length > 1 && btn != null) {
                    btn.setTag(event.deviceKey);
                    btn.setText(settings.getString(String.format("%s_name", event.deviceKey), event.deviceKey));
                }
            }
        }

        @Override
        public void onClick(View view) {
            Object key = view.getTag();
            if (key.equals("back")) activity.setFirstPage();
            else if (key instanceof String) activity.returnDevice((String) key);
        }
    }
}
