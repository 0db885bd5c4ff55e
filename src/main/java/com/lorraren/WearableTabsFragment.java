/*
 * Hosts the tabbed list of widgets for one wearable device and limits how many widgets it may hold
 * according to an in-app purchase. The channel is set up in onAttach with this fragment as
 * listener; its replies land in onOwnershipChecked and onPurchaseCompleted, which set the shared
 * maxWidgets limit that getMaxWidgets reads when addWidget runs. Until a reply has arrived the
 * limit counts as one. Saving the list also syncs widget IDs across every enabled device in the
 * same link group.
 */
package com.lorraren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import name.raltelio.common.BaseApp;
import name.raltelio.common.BaseChannel;
import name.raltelio.common.channel.Channel;
import name.raltelio.common.compat9.ThemedMaterialDialog;
import name.raltelio.common.widgets.AppWidgetInfo;
import name.raltelio.common.widgets.SlidingTabsWidgetFragment;
import name.raltelio.common.widgets.WidgetCommon;
import name.raltelio.common.widgets.WidgetRunner;
import name.raltelio.common.widgets.WidgetService;

public class WearableTabsFragment extends SlidingTabsWidgetFragment implements BaseChannel.IAPListener, BaseChannel.PurchaseListener {
    private static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;
    private static String TAG = "WearableTabsFragment";
    /**
     * Set in onAttach and used by addWidget, getMaxWidgets and the IAP callbacks.
     */
    private Channel channel = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (DOLOG.value) Log.d(TAG, "onAttach");
        channel = Channel.getInstance();
        // Passes this fragment as listener, so the result arrives later in onIAPInitialized.
        channel.initializeIAP(activity, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (DOLOG.value) Log.d(TAG, "onStart");
    }

    @Override
    public void onDetach() {
        if (DOLOG.value) Log.d(TAG, "onDetach");
        // Paired with initializeIAP in onAttach.
        if (channel != null) channel.finalizeIAP();
        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DOLOG.value) Log.d(TAG, "onActivityResult: " + requestCode);
        // Request code 0 is the one addWidget passes to startWidgetChooser, so a successful choice
        // made while no adapter exists opens the device menu instead of the base handling.
        if (resultCode == Activity.RESULT_OK && requestCode == 0 && adapter == null) {
            ((MainActivity) getActivity()).doMenuAction(R.id.menu_devices);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void addWidget() {
        if (BaseApp.DEBUG_BUILD) Log.d(TAG, "addWidget");
        // The per-device notices only apply once a device already has one widget; an empty list
        // skips straight to the limit check.
        if (widgetInfoList.size() > 0) {
            if ("sony_sw1".equals(deviceKey)) {
                new ThemedMaterialDialog.Builder(getActivity())
                        .setMessage(R.string.sony_sw1_multi_widget)
                        .setNegativeButton(R.string.ok, null)
                        .show();
                return;
            } else if (WidgetCommon.getDeviceType(deviceKey).equals("glass")) {
                new ThemedMaterialDialog.Builder(getActivity())
                        .setMessage(R.string.glass_multi_widget)
                        .setNegativeButton(R.string.ok, null)
                        .setPositiveButton(R.string.more_info, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent ww4gLink = new Intent(Intent.ACTION_VIEW);
                                ww4gLink.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ww4gLink.setData(Uri.parse("http://app.example/glass#multiple"));
                                startActivity(ww4gLink);
                                dialog.dismiss();
                            }
                        })
                        .show();
                return;
            }
        }
        oldWidgetInfo = null;
        if (widgetInfoList.size() < getMaxWidgets()) {
            // Inserts after the visible tab, capped at the end: at tab 2 with 3 widgets the index
            // is 3 (append); at tab 0 with 3 widgets it is 1.
            newWidgetIndex = Math.min(viewPager.getCurrentItem() + 1, widgetInfoList.size());
            startWidgetChooser(0);
        } else {
            WWApp.showPurchaseDialog(getActivity(), channel);
            // Clearing the cached limit makes the next getMaxWidgets call start a fresh ownership
            // check.
            maxWidgets = null;
        }
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    protected Integer[] saveWidgetList(Integer[] widgetIDs) {
        Integer[] integers = super.saveWidgetList(widgetIDs);
        // Group 0 means the device is not linked; any other number names a shared list stored
        // under "link_group_N".
        int groupNum = settings.getInt(String.format("%s_link_group", deviceKey), 0);
        if (groupNum == 0) { // ungrouped
            WidgetCommon.putWidgetList(settings, deviceKey, integers);
            WidgetService.refresh(deviceKey);
        } else { // grouped
            // Trace: group [1,2,3], device [1,2], saved [1,3,4]. ID 1 is in both and is kept; 3 is
            // in the group only and is dropped for this device; 4 is new and kept. The device list
            // becomes [1,4] and oldGroupList keeps [2], the IDs deleted from the group.
            List<Integer> oldGroupList = new ArrayList<>(Arrays.asList(WidgetCommon.getListForGroup(settings, groupNum)));
            List<Integer> oldDeviceList = new ArrayList<>(Arrays.asList(WidgetCommon.getListForDevice(settings, deviceKey)));
            List<Integer> newDeviceList = new ArrayList<>(oldDeviceList.size());
            for (Integer widgetID : integers) {
                if (oldGroupList.contains(widgetID)) {
                    if (oldDeviceList.contains(widgetID)) newDeviceList.add(widgetID); // previously linked
                    oldGroupList.remove(widgetID);
                } else { // deviceKey widget previously deleted or newly added
                    newDeviceList.add(widgetID);
                }
            }
            // Locale.US keeps the group number in ASCII digits so the key matches whatever the
            // device locale is.
            String groupKey = String.format(Locale.US, "link_group_%d", groupNum);
            WidgetCommon.putWidgetList(settings, groupKey, integers);
            WidgetCommon.putWidgetList(settings, deviceKey, newDeviceList);
            List<String> deviceKeys = WidgetRunner.getInstance(getActivity()).getEnabledDeviceKeys();
            for (String key : deviceKeys) {
                if (groupNum == settings.getInt(String.format("%s_link_group", key), 0)) {
                    // Each deleted ID is taken from the first group member whose list holds it and
                    // is then dropped from oldGroupList, so later members are not searched for it.
                    if (!oldGroupList.isEmpty()) {
                        List<Integer> oldDeviceList1 = new ArrayList<>(Arrays.asList(WidgetCommon.getListForDevice(settings, key)));
                        for (int i = oldGroupList.size() - 1; i >= 0; i--) { // work backwards to allow safe removal
                            Integer deletedID = oldGroupList.get(i);
                            if (oldDeviceList1.remove(deletedID)) oldGroupList.remove(i);
                        }
                        WidgetCommon.putWidgetList(settings, key, oldDeviceList1);
                    }
                    // Every enabled device in the group is refreshed, even when nothing was
                    // removed from its list.
                    WidgetService.refresh(key);
                }
            }
        }
        return integers;
    }

    /**
     * Sony SW1 is held to one widget. While no limit is cached, an asynchronous ownership check is
     * started and 1 is returned for this call. Math.round on a float yields an int, so a huge or
     * infinite limit becomes Integer.MAX_VALUE.
     */
    private long getMaxWidgets() {
        if (BaseApp.DEBUG_BUILD) Log.d(TAG, "getMaxWidgets");
        if (maxWidgets == null) {
            //Checking IAP validity
            try {
                Toast.makeText(getActivity(), R.string.verify_progress, Toast.LENGTH_SHORT).show();
                channel.checkOwnership(getString(R.string.item_code_ww_multi));
            } catch (Exception e) { // ownership check could not be started
                // The failure toast is shown only when the device already has a widget; the first
                // widget still fits under the limit of 1.
                if (!widgetInfoList.isEmpty()) Toast.makeText(getActivity(), R.string.verify_fail, Toast.LENGTH_LONG).show();
            }
        } else if (!"sony_sw1".equals(deviceKey)) {
            return Math.round(maxWidgets.floatValue());
        }
        return 1L;
    }

    @Override protected CharSequence getDeleteConfo(AppWidgetInfo info) {
        // Built with Html.fromHtml, so the string resource may carry markup around the widget
        // label and device name.
        return Html.fromHtml(getString(R.string.delete_widget_confo, info.label, adapter.deviceName));
    }

/* * * IAP * * */

    @Override
    public void onIAPInitialized(boolean success) {
        if (BaseApp.DEBUG_BUILD) Log.d(TAG, "onIAPInitialized " + success);
        if (success) try {
            // In debug builds, whether a purchase is consumed depends on whether the settings hold
            // a key named after the item code.
            if (WWApp.DEBUG_BUILD) BaseChannel.CONSUME_PURCHASE = !settings.contains(getString(R.string.item_code_ww_multi));
            // The answer comes back through onOwnershipChecked.
            channel.checkOwnership(getString(R.string.item_code_ww_multi));
        } catch (Exception e) {
            if (WWApp.DEBUG_BUILD) Log.e(TAG, "onIAPInitialized failed: " + e.getMessage());
        }
    }

    @Override
    public void onOwnershipChecked(String itemID, int ownershipResult) {
        if (WWApp.DEBUG_BUILD) Log.d(TAG, "onOwnershipChecked " + ownershipResult);
        // Result 2 sets a very large limit, 3 stores the validation-failure dialog constant as a
        // float, and any other result clears the cache so the next getMaxWidgets call checks
        // again.
        switch (ownershipResult) {
            case 2:
                maxWidgets = 8.618371E18F;
                break;
            case 3:
                maxWidgets = (float)WWApp.DIALOG_VALIDATION_FAILURE;
                break;
            default:
                maxWidgets = null;
        }
        // A DeviceEvent with a null key is posted on the default EventBus rather than one for a
        // single device.
        EventBus.getDefault().post(new WearableWidgetRunner.DeviceEvent(null));
    }

    @Override
    public void onPurchaseCompleted(String itemID, int ownershipResult) {
        if (BaseApp.DEBUG_BUILD) Log.d(TAG, "onPurchaseCompleted " + ownershipResult);
        switch (ownershipResult) {
            case 4:
                Toast.makeText(getActivity(), R.string.iab_fail, Toast.LENGTH_LONG).show();
                break;
            case 5:
                Toast.makeText(getActivity(), R.string.purchase_fail_subject, Toast.LENGTH_LONG).show();
                break;
            default:
                // a divisor of zero yields an unlimited (infinite) count
                float maxX = ownershipResult == 2 ? 0.0F : 1.0F;
                maxWidgets = 1.0F / maxX;
                break;
        }
        // Rebuilds the options menu so it reflects the new limit.
        getActivity().invalidateOptionsMenu();
    }
}
