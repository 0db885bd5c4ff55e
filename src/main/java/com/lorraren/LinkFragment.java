/*
 * Lets the user put devices into numbered link groups. load reads each enabled device's group
 * number and display name from shared preferences into groups and deviceNames, LinkAdapter lists
 * the groups, and GroupEditor shows a multi-choice dialog for one group and writes the membership
 * back. List rows and the activity's add button open the editor through showGroupDialog, which
 * DeviceMgmtActivity also calls while this fragment may not be attached. EventBus device events
 * reload the data and rebuild an open editor.
 */
package com.lorraren;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import name.raltelio.common.BaseApp;
import name.raltelio.common.Utility;
import name.raltelio.common.WidgetPacket;
import name.raltelio.common.compat9.ThemedMaterialDialog;
import name.raltelio.common.ui.CheatSheet;
import name.raltelio.common.widgets.WidgetCommon;

@SuppressLint("InflateParams")
public class LinkFragment extends ListFragment {
	private static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;
	private static String TAG = "LinkFragment";

	/**
	 * Maps group number to its member device keys; each list holds at least one key, since load
	 * creates a list only when adding to it and save drops groups that end up empty. SparseArray
	 * keeps keys ascending, so index order is group-number order.
	 */
	private final SparseArray<List<String>> groups = new SparseArray<>();
	/**
	 * Display name per eligible device key, linked or not, in key order.
	 */
	private final Map<String, String> deviceNames = new TreeMap<>();

	private SharedPreferences settings;
	private WearableWidgetRunner runner;
	private DeviceMgmtActivity activity;
	private LinkAdapter adapter;
	/**
	 * The open group editor, if any, so a device event can rebuild its dialog.
	 */
	private GroupEditor editor = null;

	static {
		WWApp.GMS_PUBLIC_KEY[1] = Utility.stringXOR(Utility.hexStringToByteArray(
				"532B3F2A0854092D0608132E11313C35341C1006"),
				WidgetPacket.DEVICE_ADDR);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DOLOG.value) Log.d(TAG, "onCreate");

		setHasOptionsMenu(true);

		activity = (DeviceMgmtActivity) getActivity();
		settings = WWApp.getSharedPrefs(activity);
		runner = (WearableWidgetRunner) WearableWidgetRunner.getInstance(activity);
		adapter = new LinkAdapter();
		setListAdapter(adapter);
	}

	private void load() {
		groups.clear();
		deviceNames.clear();

		final List<String> deviceKeys = runner.getEnabledDeviceKeys();
		for (String key : deviceKeys) {
			// The "sony_sw1" device and any "glass" device are never offered for linking.
			if (key.equals("sony_sw1") || key.startsWith("glass")) continue;

			// A stored group number of 0, also the default when none is saved, means the device is
			// not linked.
			int groupNum = settings.getInt(String.format("%s_link_group", key), 0);
			if (groupNum > 0) {
				List<String> devices = groups.get(groupNum);
				if (devices == null) {
					devices = new ArrayList<>(2);
					groups.put(groupNum, devices);
				}
				devices.add(key);
			}
			deviceNames.put(key, settings.getString(String.format("%s_name", key), key));
		}
		// no adapter yet when the group editor opens from the device list
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	                         final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_device_list, null);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (DOLOG.value) Log.d(TAG, "onViewCreated");

		// The add button belongs to the activity layout, so this screen repoints its icon,
		// description and click handler to the adapter, whose onClick picks a new group number.
		final ImageButton addBtn = (ImageButton) activity.findViewById(R.id.add_btn);
		addBtn.setImageResource(R.drawable.ic_add_link_black_36dp);
		addBtn.setOnClickListener(adapter);
		addBtn.setContentDescription(getString(R.string.add_link));
		CheatSheet.setup(addBtn);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (DOLOG.value) Log.d(TAG, "onStart");

		load();
		try {
			EventBus.getDefault().register(this);
		}
		catch (final EventBusException ignored) {  // happens if already registered
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (DOLOG.value) Log.d(TAG, "onResume");

		activity.getSupportActionBar().setTitle(R.string.screen_linking);
		// The linking instructions show only while no group exists.
		activity.findViewById(R.id.instructions).setVisibility(groups.size() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		final MenuItem helpItem = menu.add(Menu.NONE, R.id.help, Menu.NONE, R.string.help);
		helpItem.setIcon(R.drawable.ic_help_white_24dp);
		helpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(WearableWidgetRunner.DeviceEvent event) {
		load();
		// cancel returns true only when a dialog was open, so an open editor is closed and rebuilt
		// from the reloaded device names.
		if (editor != null && editor.cancel()) editor.show();
	}

	void showGroupDialog(Context context, int groupNum, BaseAdapter listener) {
		// Fields are filled here because this can run before onCreate when called from the device
		// list.
		if (settings == null) settings = WWApp.getSharedPrefs(context);
		if (runner == null) runner = (WearableWidgetRunner) WearableWidgetRunner.getInstance(context);
		if (deviceNames.isEmpty()) load();

		editor = new GroupEditor(groupNum, context, listener);
		editor.show();
	}

	private class LinkAdapter extends BaseAdapter implements View.OnClickListener, DialogInterface.OnDismissListener {
		private final LayoutInflater inflater =
				(LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@Override
		public void onDismiss(DialogInterface dialogInterface) {
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			// The item id is the group number at that position, used to fetch the group's key
			// list.
			return groups.get((int) getItemId(position));
		}

		@Override
		public long getItemId(int position) {
			return groups.keyAt(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_link_group, null);
				convertView.setTag(holder);

				holder.header = (TextView) convertView.findViewById(R.id.header);
				holder.list = (TextView) convertView.findViewById(R.id.list);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Integer groupNum = (int) getItemId(position);
			holder.header.setText(getString(R.string.link_group_header, groupNum));
			holder.header.setOnClickListener(this);
			// Header and list both carry the group number as a tag so onClick knows which group to
			// edit.
			holder.header.setTag(groupNum);

			final StringBuilder list = new StringBuilder();
			final List<String> keys = groups.get(groupNum);
			for (String key : keys) {
				list.append("\u2022 ")
						.append(deviceNames.get(key)).append('\n');
			}
			// Drops the newline after the last bullet; by the groups invariant the text is never
			// empty.
			holder.list.setText(list.substring(0, list.length() - 1));
			holder.list.setOnClickListener(this);
			holder.list.setTag(groupNum);

			return convertView;
		}

		@Override
		public void onClick(View view) {
			final int groupNum;
			switch (view.getId()) {
				case R.id.header:
				case R.id.list:
					groupNum = (Integer) view.getTag();
					break;

				case R.id.add_btn:
					// pick the lowest unused group number
					int i, lastGroup, count = groups.size();
					// Scans from 1 up to the highest key: for groups {1, 2, 4} it stops at 3, and
					// for {1, 2} no gap is found so i ends at 3, one past the highest; with no
					// groups the first number is 1.
					if (count == 0) i = 1;
					else {
						lastGroup = groups.keyAt(count - 1);
						for (i = 1; i < lastGroup + 1; i++) {
							if (groups.get(i) == null) break;
						}
					}
					groupNum = i;
					break;

				default:
					return;
			}
			showGroupDialog(activity, groupNum, this);
		}

		private class ViewHolder {
			private TextView header;
			private TextView list;
		}
	}

	private class GroupEditor implements DialogInterface.OnClickListener,
			DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnDismissListener {
		private Dialog dialog = null;
		private final int groupNum;
		private final Context context;
		private final BaseAdapter listener;
		private List<String> allKeys;
		private List<String> groupDevices;

		private GroupEditor(int number, Context context, BaseAdapter listener) {
			this.groupNum = number;
			this.context = context;
			this.listener = listener;
		}

		private void show() {
			allKeys = new ArrayList<>(deviceNames.size());
			allKeys.addAll(deviceNames.keySet());
			// Names are built in the same DeviceComparator order, so a dialog item index is also
			// an index into allKeys.
			Collections.sort(allKeys, new WearableWidgetRunner.DeviceComparator(context));

			final String[] allNames = new String[allKeys.size()];
			for (int i = 0; i < allKeys.size(); i++) {
				allNames[i] = deviceNames.get(allKeys.get(i));
			}

			final boolean[] checked = new boolean[allKeys.size()];
			// groupDevices is a copy, so ticking boxes leaves groups untouched until save puts it
			// in place; a new group number starts empty.
			if (groups.indexOfKey(groupNum) < 0) groupDevices = new ArrayList<>();
			else {
				groupDevices = new ArrayList<>(groups.get(groupNum).size());
				for (String key : groups.get(groupNum)) {
					groupDevices.add(key);
					int index = allKeys.indexOf(key);
					checked[index] = true;
				}
			}

			dialog = new ThemedMaterialDialog.Builder(context)
					.setTitle(context.getString(R.string.link_group_header, groupNum))
					.setMultiChoiceItems(allNames, checked, this)
					.setPositiveButton(R.string.ok, this)
					.setNegativeButton(R.string.cancel, this)
					.setOnDismissListener(this)
					.create();
			dialog.show();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				save();
				dialog.dismiss();
				// This refreshes the title and the instructions' visibility, since the number of
				// groups may have changed; only while the linking screen is showing.
				if (isAdded()) onResume();
			}
			else {
				cancel();
			}
		}

		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			// which indexes allKeys, matching the dialog's item order.
			final String key = allKeys.get(which);
			if (isChecked) groupDevices.add(key);
			else groupDevices.remove(key);
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			// The field is cleared only when the closing dialog is the current one; the listener
			// refreshes whichever list opened the editor.
			if (this.dialog == dialog) this.dialog = null;
			listener.notifyDataSetChanged();
		}

		private void save() {
			groups.put(groupNum, groupDevices);

			String groupKey;
			SharedPreferences.Editor editor = settings.edit();
			// Walks from the highest index down so removing an emptied group does not shift
			// indexes still to be visited.
			for (int i = groups.size() - 1; i >= 0; i--) {
				final int thisGroup = groups.keyAt(i);
				final Iterator<String> deviceKeys = groups.get(thisGroup).iterator();
				while (deviceKeys.hasNext()) {
					final String deviceKey = deviceKeys.next();
					// Members of the edited group get its number; a device also listed in another
					// group is removed from there, which moves it. Every device met leaves
					// allKeys, so the keys left afterwards belong to no group.
					if (thisGroup == groupNum || !groupDevices.contains(deviceKey)) {
						editor.putInt(String.format("%s_link_group", deviceKey), thisGroup);
					}
					else {
						deviceKeys.remove();
					}
					allKeys.remove(deviceKey);
				}

				if (groups.get(thisGroup).isEmpty()) {
					groups.remove(thisGroup);
					// An emptied group also loses its stored widget list.
					editor.remove(String.format(Locale.US, "link_group_%d", thisGroup));
				}
				else {
					// merge device list into group's list
					List<Integer> unsorted = new ArrayList<>();
					for (String deviceKey : groups.get(thisGroup)) {
						Integer[] widgetIDs = WidgetCommon.getListForDevice(settings, deviceKey);
						unsorted.addAll(Arrays.asList(widgetIDs));
					}
					// Stored widget order is kept for IDs that some member device still has, IDs
					// no member has are dropped, and new ones are appended: a stored [5, 3, 9]
					// with member IDs [3, 7, 5] gives [5, 3, 7]. remove(widgetID) takes an
					// Integer, so it removes by value, not by index.
					List<Integer> sorted = new ArrayList<>(Arrays.asList(WidgetCommon
							.getListForGroup(settings, thisGroup)));
					Iterator<Integer> idIter = sorted.iterator();
					while (idIter.hasNext()) {
						Integer widgetID = idIter.next();
						if (unsorted.contains(widgetID)) unsorted.remove(widgetID);
						else idIter.remove();
					}
					sorted.addAll(unsorted);
					groupKey = String.format(Locale.US, "link_group_%d", thisGroup);
					WidgetCommon.putWidgetList(settings, groupKey, sorted);
				}
			}

			// Devices no longer in any group lose their stored group number.
			for (String key : allKeys) {
				editor.remove(String.format("%s_link_group", key));
			}
			editor.apply();
		}

		private boolean cancel() {
			final boolean cancelled;
			// Returns whether a dialog was open and cancelled, which lets callers decide to reopen
			// it.
			if (dialog == null) cancelled = false;
			else {
				dialog.cancel();
				dialog = null;
				cancelled = true;
			}
			return cancelled;
		}
	}
}
