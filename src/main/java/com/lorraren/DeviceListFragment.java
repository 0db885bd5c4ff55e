/*
 * Lists wearable devices grouped under their type headers and lets the user enable each one with a
 * checkbox backed by shared preferences. It also shows each device's link group number and offers
 * an add-device dialog and a linking menu item. onCreate seeds the adapter with the type keys from
 * resources. onStart validates each type's client, starts discovery for the valid ones, loads
 * known devices and registers for EventBus DeviceEvents so that newly found devices appear; onStop
 * unregisters. The adapter flattens a map of type key to device keys into rows: one header per
 * type, followed by that type's devices.
 */
package com.lorraren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import name.raltelio.common.BaseApp;
import name.raltelio.common.Utility;
import name.raltelio.common.compat9.ThemedMaterialDialog;
import name.raltelio.common.ui.CheatSheet;
import name.raltelio.common.widgets.WidgetCommon;

@SuppressLint("InflateParams")  // views are inflated without a parent ViewGroup
public class DeviceListFragment extends ListFragment implements View.OnClickListener,
        DialogInterface.OnDismissListener {
    private static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;
    private static String TAG = "DeviceListFragment";
    private MenuItem linkItem;
    private DeviceMgmtActivity activity;
    private Resources resources;
    private SharedPreferences settings;
    DeviceAdapter adapter;
    private WearableWidgetRunner runner;
    private Set<String> validTypes = new TreeSet<>();   // device types which work on this system

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DOLOG.value) Log.d(TAG, "onCreate");
        setHasOptionsMenu(true);
        // The hosting activity must be a DeviceMgmtActivity, otherwise this cast throws.
        activity = (DeviceMgmtActivity)getActivity();
        adapter = new DeviceAdapter(activity);
        resources = getResources();
        settings = WWApp.getSharedPrefs(activity);
        runner = (WearableWidgetRunner) WearableWidgetRunner.getInstance(activity);
        // The order of the resource array fixes the header order, because the adapter's map keeps
        // insertion order.
        String[] types = resources.getStringArray(R.array.device_type_keys);
        for (String key: types) {
            adapter.addDeviceType(key);
        }
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_list, null);
    }

    /**
     * Called immediately after {@link #onCreateView} has returned,
     * but before any saved state has been restored into the view.
     * Call super's implementation of this method to ensure
     * internal consistency.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (DOLOG.value) Log.d(TAG, "onViewCreated");
        // These views are looked up through the activity's view hierarchy, not through the view
        // passed in. The instructions text is hidden while the list is shown.
        activity.findViewById(R.id.instructions).setVisibility(View.GONE);
        ImageButton addBtn = (ImageButton) activity.findViewById(R.id.add_btn);
        addBtn.setImageResource(R.drawable.ic_add_watch_black_36dp);
        addBtn.setOnClickListener(this);
        addBtn.setContentDescription(resources.getString(R.string.add_device));
        CheatSheet.setup(addBtn);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (DOLOG.value) Log.d(TAG, "onStart");
        // Rebuilt on every start. Types whose client fails validate() get a disabled header label
        // in getView; the others look for their devices, which the loop below then lists.
        validTypes.clear();
        // The loop iterates over a snapshot of type keys from onCreate plus any types added by
        // earlier device events. A type whose client fails validation is not searched.
        for (String key: adapter.keys.keySet()) {
            WidgetCommon.WidgetClientType client = runner.getInterface(activity, key);
            if (client.validate(activity)) {
                validTypes.add(client.getKey());
                client.findClients(activity, false);
            }
        }
        // addDevice skips duplicate keys, so restarting the fragment does not repeat rows. A
        // device whose type is not in the resource array gets a new header appended at the end.
        for (Iterator<String> i = runner.getKnownDevices(); i.hasNext();) {
            adapter.addDevice(i.next());
        }
        try {
            // EventBus throws EventBusException when a subscriber is already registered. That
            // exception is swallowed so a repeated registration does not crash.
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            // no op
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (DOLOG.value) Log.d(TAG, "onResume");
        activity.getSupportActionBar().setTitle(R.string.device_mgmt_title);
    }

    @Override
    public void onStop() {
        // Balances the registration in onStart, so device events stop arriving while the fragment
        // is stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        linkItem = menu.add(Menu.NONE, R.id.menu_link, Menu.NONE, R.string.screen_linking);
        linkItem.setIcon(R.drawable.ic_link_white_24dp);
        linkItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // getCount minus the number of headers is the number of device rows. For example, 4 types
        // and 3 devices give 7 - 4 = 3, so the item is visible. It is enabled only when at least
        // two devices are checked.
        linkItem.setVisible(adapter.getCount() - adapter.keys.size() > 1);
        linkItem.setEnabled(adapter.getCheckedCount() > 1);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_btn:
                showAddDialog(activity);
                break;
        }
    }

    /**
     * Static so other screens can show the same dialog. The message is an intro line followed by
     * two bulleted items. Close only dismisses the dialog, while Help opens the devices web page
     * in a new task.
     */
    public static void showAddDialog(final Activity activity) {
        SpannableStringBuilder content = new SpannableStringBuilder();
        content.append(activity.getString(R.string.add_device_intro)).append('\n');
        int bulletPad = activity.getResources().getDimensionPixelOffset(R.dimen.bullet_padding);
        // start and end bracket each item's text. The first span includes its trailing newline so
        // that each bullet covers exactly one paragraph.
        int start = content.length();
        content.append(activity.getString(R.string.add_device_1)).append('\n');
        int end = content.length();
        content.setSpan(new BulletSpan(bulletPad), start, end, 0);
        start = end;
        content.append(activity.getString(R.string.add_device_2));
        end = content.length();
        content.setSpan(new BulletSpan(bulletPad), start, end, 0);
        new ThemedMaterialDialog.Builder(activity)
                .setMessage(content)
                .setPositiveButton(R.string.close, null)
                .setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Intent helpIntent = new Intent(Intent.ACTION_VIEW)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .setData(Uri.parse("http://lorraren.com/devices.html"));
                        activity.startActivity(helpIntent);
                    }
                })
                .create()
                .show();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(WearableWidgetRunner.DeviceEvent event) {
        // Events without a device key are ignored. An event whose key equals its own type key is
        // not added as a row. Adding a device invalidates the options menu so that the link item's
        // visibility and enabled state are recomputed.
        if (event.deviceKey != null) {
            String typeKey = WidgetCommon.getDeviceType(event.deviceKey);
            if (!event.deviceKey.equals(typeKey)) {
                adapter.addDevice(event.deviceKey);
                activity.invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Redraws every row, which re-reads names, checked state and link groups from settings.
        adapter.notifyDataSetChanged();
    }

    /*-----------------------------------*
     * C L A S S   D e v i c e A d a p t e r
     *-----------------------------------*/
    class DeviceAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
        private LayoutInflater inflater;
        private static final int ITEM_DEVICE_TYPE = 1;
        private static final int ITEM_DEVICE = 0;
        /**
         * Maps each type key to its device keys. Insertion order is the row order, and every type
         * contributes one header row even when it has no devices.
         */
        private Map<String, ArrayList<String>> keys = new LinkedHashMap<>(4);
        private DeviceAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * A duplicate type key is ignored and does not trigger a redraw.
         */
        private void addDeviceType(String typeKey) {
            if (!keys.containsKey(typeKey)) {
                keys.put(typeKey, new ArrayList<String>());
                notifyDataSetChanged();
            }
        }

        /**
         * Files a device under its type and creates the type if needed. An entry equal to the type
         * key itself is removed first, so a placeholder for the type disappears once a real device
         * of that type arrives. Adding a key that equals its type key removes it and adds it back.
         */
        private void addDevice(String deviceKey) {
            String typeKey = WidgetCommon.getDeviceType(deviceKey);
            addDeviceType(typeKey);
            List<String> deviceKeys = keys.get(typeKey);
            deviceKeys.remove(typeKey);
            if (!deviceKeys.contains(deviceKey)) {
                deviceKeys.add(deviceKey);
            }
            notifyDataSetChanged();
        }

        /**
         * @see android.widget.ListAdapter#getViewTypeCount()
         */
        @Override
        public int getViewTypeCount() {
            // Header rows return 1 and device rows return 0, both within the range 0 to 1 that
            // Android requires.
            return 2;
        }

        @Override
        public int getCount() {
            // One row per header plus one per device. For example, gear holding [a, b] and glass
            // holding nothing give 2 + 2 = 4.
            int result = keys.size();
            for (String i: keys.keySet()) {
                result += keys.get(i).size();
            }
            return result;
        }

        @Override
        public int getItemViewType(int position) {
            // Walks the groups in order: position 0 of a group is its header, and the next
            // deviceKeys.size() positions are its devices. With gear [a, b] then glass [],
            // position 2 reaches gear, becomes 1 and returns device. Position 3 becomes 0 at glass
            // and returns header. Positions past the end return -1.
            int viewType = -1;
            for (String typeKey: keys.keySet()) {
                if (position == 0) {
                    viewType = ITEM_DEVICE_TYPE;
                    break;
                }
                position--;
                List<String> deviceKeys = keys.get(typeKey);
                if (position < deviceKeys.size()) {
                    viewType = ITEM_DEVICE;
                    break;
                }
                position -= deviceKeys.size();
            }
            return viewType;
        }

        @Override
        public String getItem(int position) {
            // Uses the same walk as getItemViewType. A header row yields its type key, a device
            // row yields its device key, and positions past the end give null.
            String item = null;
            for (String typeKey: keys.keySet()) {
                if (position == 0) {
                    item = typeKey;
                    break;
                }
                position--;
                List<String> deviceKeys = keys.get(typeKey);
                if (position < deviceKeys.size()) {
                    item = deviceKeys.get(position);
                    break;
                }
                position -= deviceKeys.size();
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids shift when devices are inserted ahead of a row.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            int rowType = getItemViewType(position);
            ViewHolder holder;
            // reuse/set up view
            if (convertView == null) {
                holder = new ViewHolder();
                switch (rowType) {
                    case ITEM_DEVICE_TYPE:
                        convertView = inflater.inflate(R.layout.item_device_type, null);
                        holder.label = (TextView) convertView.findViewById(R.id.label);
                        holder.divider = convertView.findViewById(R.id.divider);
                        holder.settingsBtn = convertView.findViewById(R.id.settings);
                        break;
                    case ITEM_DEVICE:
                        convertView = inflater.inflate(R.layout.item_device, null);
                        holder.label = (TextView) convertView.findViewById(R.id.label);
                        holder.link = (TextView) convertView.findViewById(R.id.link_group);
                        // Link badge clicks go to the hosting activity, which therefore has to
                        // implement View.OnClickListener.
                        holder.link.setOnClickListener(activity);
                        break;
                    default:
                        // An unknown row type (-1) returns a null view.
                        return view;
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // fill in data
            view = convertView;
            final String key = getItem(position);
            // The label's tag carries the row key. For device rows the label is the checkbox, and
            // onCheckedChanged reads the device key back from this tag.
            holder.label.setTag(key);
            switch (rowType) {
                case ITEM_DEVICE_TYPE:
                    // Only the very first row hides its divider; later headers show one as a
                    // separator.
                    holder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                    holder.label.setText(getDeviceTypeName(key));
                    // Headers of types whose client failed validate() in onStart are shown
                    // disabled.
                    holder.label.setEnabled(validTypes.contains(key));
                    holder.settingsBtn.setOnClickListener(activity);
                    // The settings button's tag holds the type key, so the activity can tell which
                    // type was tapped.
                    holder.settingsBtn.setTag(key);
                    break;
                case ITEM_DEVICE:
                    CheckBox checkBox = (CheckBox) holder.label;
                    if (WidgetCommon.isDeviceType(key)) {
                        // support multiple devices of the same type
                        checkBox.setText(getString(R.string.placeholder_label, Utility.capitalize(key)));
                    } else {
                        checkBox.setText(settings.getString(String.format("%s_name", key), key));
                    }
                    // The listener is detached while the stored state is applied. Otherwise
                    // binding a recycled view would fire onCheckedChanged and write settings and a
                    // result for this key.
                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(settings.getBoolean(String.format("%s_enabled", key), false));
                    checkBox.setOnCheckedChangeListener(this);
                    // A link group of 0 means the device is in no group, so the badge is hidden;
                    // any other number is shown as its text.
                    int groupNum =settings.getInt(String.format("%s_link_group", key), 0);
                    if (groupNum == 0) {
                        holder.link.setVisibility(View.GONE);
                    } else {
                        holder.link.setVisibility(View.VISIBLE);
                        holder.link.setText(String.valueOf(groupNum));
                    }
                    break;
                default:
                    break;
            }
            return view;
        }


        /**
         * Counts the device rows whose "<key>_enabled" flag is true. Header rows are skipped by
         * the type check.
         */
        private int getCheckedCount() {
            int result = 0;
            for (int i = getCount() - 1; i >= 0; i--) {
                if (getItemViewType(i) == ITEM_DEVICE &&
                        settings.getBoolean(String.format("%s_enabled", getItem(i)), false)) {
                    result++;
                }
            }
            return result;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            // The key comes from the label tag set in getView.
            final String deviceKey = compoundButton.getTag().toString();
            String typeKey = WidgetCommon.getDeviceType(deviceKey);
            String settingsKey = String.format("%s_enabled", deviceKey);
            // Stores the enabled flag and removes the preference named exactly after the type key
            // in the same edit. apply writes the change asynchronously.
            settings.edit().putBoolean(settingsKey, checked).remove(typeKey).apply();
            // The "default_device" extra holds the device key when it is checked and null when it
            // is unchecked. Each change replaces the previous result, so the last toggle wins.
            activity.setResult(Activity.RESULT_OK, new Intent()
                    .putExtra("default_device", checked ? deviceKey : null));
            activity.invalidateOptionsMenu();
            // Only checking calls the type's client to enable the device. Unchecking just stores
            // false.
            if (checked) {
                runner.getInterface(activity, typeKey).enableDevice(activity, deviceKey);
            }
        }

        /**
         * Maps the four known type keys to their long names. Any other key returns null, which
         * leaves the header label empty.
         */
        private String getDeviceTypeName(String key) {
            String result;
            switch (key) {
                case "gear":
                    result = resources.getString(R.string.gear_long_name);
                    break;
                case "sony":
                    result = resources.getString(R.string.sony_legacy_long_name);
                    break;
                case "glass":
                    result = resources.getString(R.string.glass_long_name);
                    break;
                case "wear":
                    result = resources.getString(R.string.wear_long_name);
                    break;
                default:
                    result = null;
            }
            return result;
        }

        /**
         * Caches the child views of a row. Header rows fill label, divider and settingsBtn; device
         * rows fill label, which is a CheckBox, and link.
         */
        private class ViewHolder {
            TextView label;
            TextView link;
            View divider;
            View settingsBtn;
        }
    }
}
