/*
 * Tracks the Wear OS watches paired with the phone. It links each Wearable node to a device key in
 * shared preferences and picks the validation dialog to show when the phone or a watch lacks a
 * required app. findClients connects a GoogleApiClient, and onConnected then queries the widget
 * capability and adds a listener for it. Capability results and changes feed registerNodes and
 * findAllWearNodes, whose connected-node result feeds validateNodeLists. The static maps
 * CONNECTED_CLIENTS and KNOWN_NODES are shared by all instances. validateNodeLists records
 * nodeWithoutApp and posts a ValidationEvent, which showDialog can turn into a Play Store prompt
 * sent to that watch through RemoteIntent.
 */
package com.lorraren.google;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.wearable.intent.RemoteIntent;
import com.lorraren.R;
import com.lorraren.WWApp;
import com.lorraren.WearableWidgetRunner;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import name.raltelio.common.BaseApp;
import name.raltelio.common.Utility;
import name.raltelio.common.compat9.ThemedMaterialDialog;
import name.raltelio.common.ui.BaseAboutFragment;
import name.raltelio.common.widgets.WidgetCommon;
import name.raltelio.common.widgets.WidgetRunner;

/**
 * getInstance builds a new object on every call, so the GoogleApiClient, version flags and
 * nodeWithoutApp belong to each instance. equals treats every WearClientType as equal to any
 * other.
 */
public class WearClientType
        implements WidgetCommon.WidgetClientType, CapabilityApi.CapabilityListener, GoogleApiClient.ConnectionCallbacks {

    public static final String WEAR_COMPANION_PACKAGE_NAME = "com.google.android.wearable.app";
    private static final String TAG = "WearClientType";
    private static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;
    /**
     * Keyed by node ID. connectClient returns the existing entry for a node, so each node has at
     * most one WearClient.
     */
    static final Map<String, WearClient> CONNECTED_CLIENTS = new HashMap<>();

    /**
     * This dialog type is handled only inside showDialog. It is shown when a remote install
     * attempt on a watch reports failure.
     */
    private static final int DIALOG_CANT_INSTALL_CLIENT = -1;
    /**
     * Holds the last per-watch install dialog so that a newer one, or validateNodeLists once the
     * node gains the app, can dismiss it. Because the reference is weak, the dialog and its
     * activity are not kept alive.
     */
    private static WeakReference<AlertDialog> nodeDialog = null;

    /**
     * Every node seen so far, keyed by node ID, with its device ID, display name and whether it is
     * known to have the app.
     */
    private static final Map<String, NodeLink> KNOWN_NODES = new HashMap<>();

    // Shared instance that tracks capabilities for connected clients; guarded by CONNECTED_CLIENTS.
    private static WearClientType capabilityTracker = null;

    /**
     * Latest results of the connected-node query and the capability query. validateNodeLists does
     * nothing until both are non-null.
     */
    private static List<Node> allNodes;
    private static Set<Node> capableNodes;

    /**
     * @param context used to get the current application
     * @return a new instance of the WearClientType
     */
    public static WearClientType getInstance(Context context) {
        if (DOLOG.value) Log.d(TAG, "getInstance");
        WearClientType result = new WearClientType();
        result.shortName = context.getString(R.string.wear_short_name);
        // Stores the application context rather than the caller's context, because getIconResource
        // and NodeLink.register use it later from callbacks.
        result.appContext = context.getApplicationContext();
        return result;
    }

    /**
     * Returns the client already stored for nodeID if there is one; otherwise creates one and
     * stores it. In both cases the node is then recorded as having the app.
     */
    static WearClient connectClient(Context context, String deviceID, String nodeID) {
        if (DOLOG.value) Log.d(TAG, "connectClient");
        WearClient result;
        synchronized (CONNECTED_CLIENTS) {
            result = CONNECTED_CLIENTS.get(nodeID);
            if (result != null) {
                return result;
            }
            if (DOLOG.value) Log.i(TAG, "connectClient creating a new one");
            // When the first client connects, a shared tracker starts capability discovery.
            // findClients only starts the connection or the query here, and its results arrive
            // later through callbacks.
            if (CONNECTED_CLIENTS.isEmpty()) {
                if (capabilityTracker == null) {
                    capabilityTracker = getInstance(context);
                }
                capabilityTracker.findClients(context, false);
            }
            result = new WearClient(context, deviceID, nodeID);
            CONNECTED_CLIENTS.put(nodeID, result);
        }
        // Connecting marks the node as having the app. If the device ID differs from the stored
        // one, register re-derives the name and writes preferences under the new device key.
        synchronized (KNOWN_NODES) {
            if (KNOWN_NODES.containsKey(nodeID)) {
                NodeLink link = KNOWN_NODES.get(nodeID);
                link.hasWearApp = true;
                if (!deviceID.equalsIgnoreCase(link.deviceID)) {
                    link.deviceID = deviceID;
                    link.register(context);
                }
            } else {
                // No name is known yet, so register is not called here; it would return false
                // anyway without a name.
                NodeLink link = new NodeLink(nodeID);
                link.deviceID = deviceID;
                link.hasWearApp = true;
                KNOWN_NODES.put(nodeID, link);
            }
        }
        return result;
    }

    /**
     * Removes the client under the lock and destroys it outside the lock. An unknown nodeID does
     * nothing.
     */
    static void disconnectClient(String nodeID) {
        if (DOLOG.value) Log.d(TAG, "disconnectClient");
        WearClient client;
        synchronized (CONNECTED_CLIENTS) {
            client = CONNECTED_CLIENTS.remove(nodeID);
        }
        if (client != null) {
            client.onDestroy();
        }
    }

    /**
     * validate overwrites this value. Until then, isGmsVersionOK compares this default against the
     * required version.
     */
    private String gmsVersion = "9999";

    // Google API client for capabilities
    private GoogleApiClient googleApiClient = null;
    /**
     * Read from resources in findClients. finalize removes the listener only when this has been
     * set.
     */
    private String showWidgetCapability = null;

    /**
     * Node ID of the first connected node found without the capability. showDialog reads it to
     * choose the missing-app dialog, and validateNodeLists clears it once that node gains the
     * capability.
     */
    private String nodeWithoutApp = null;
    private boolean isMissingWearApp = false;
    private String shortName;
    private Context appContext;

    @Override
    public boolean equals(Object o) {
        return o instanceof WearClientType;
    }

    @Override
    public String getKey() {
        return "wear";
    }

    @Override
    public void startInterface(Context context) {
        if (DOLOG.value) Log.d(TAG, "startInterface");
        Intent serviceIntent = new Intent(context, WearDeviceListener.class);
        context.startService(serviceIntent);
    }

    @Override
    public void stopInterface() {
        if (DOLOG.value) Log.d(TAG, "stopInterface");
        // Destroys each client while holding the lock, then empties the map. KNOWN_NODES is left
        // untouched, so names and app status are kept until the interface starts again.
        synchronized (CONNECTED_CLIENTS) {
            for (WearClient client : CONNECTED_CLIENTS.values()) {
                client.onDestroy();
            }
            CONNECTED_CLIENTS.clear();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Listener removal needs both a connected client and the capability name that was used to
        // add the listener.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            if (showWidgetCapability != null) {
                Wearable.CapabilityApi.removeCapabilityListener(googleApiClient, this, showWidgetCapability);
            }
            googleApiClient.disconnect();
        }
    }

    @Override
    public String toString() {
        return shortName;
    }

    @Override
    public boolean isConnected(Context context) {
        // An empty map gives false.
        synchronized (CONNECTED_CLIENTS) {
            for (WearClient client : CONNECTED_CLIENTS.values()) {
                if (client.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void findClients(Context context, boolean includeUninstalled) {
        // Does nothing when Google Play services is older than the required version. The API
        // client is built once and reused; connect calls onConnected asynchronously.
        if (isGmsVersionOK(context)) {
            showWidgetCapability = context.getString(R.string.capability_show_widgets);
            if (googleApiClient == null) {
                googleApiClient = new GoogleApiClient.Builder(context.getApplicationContext())
                        .addApi(Wearable.API)
                        .addConnectionCallbacks(this)
                        .build();
            }
            if (!googleApiClient.isConnected()) {
                googleApiClient.connect();
            } else {
                // Already connected, so the connection callback won't fire again; query now.
                onConnected(null);
            }
        }
    }

    @Override
    public boolean validate(Context context) {
        if (DOLOG.value) Log.d(TAG, "validate");
        boolean haveFewerProblems = false;

        try {
            // Set to true before the lookup, so a NameNotFoundException leaves it true and
            // showDialog picks the companion-app branch.
            isMissingWearApp = true;
            context.getPackageManager().getPackageInfo(WEAR_COMPANION_PACKAGE_NAME, 0);
            isMissingWearApp = false;
            // Reset before the GMS lookup so that a missing GMS package leaves "0" rather than an
            // earlier value. If the companion lookup fails, gmsVersion keeps its previous value.
            // The method returns true only when both packages exist and GMS is new enough.
            gmsVersion = "0";
            PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            gmsVersion = pInfo.versionName;
            if (isGmsVersionOK(context)) {
                haveFewerProblems = true;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return haveFewerProblems;
    }

    private boolean isGmsVersionOK(Context context) {
        String reqdVersion = context.getString(R.string.gms_version);
        // Splits both versions on dots and passes the parts to Utility.versionCompare; any result
        // of zero or more counts as new enough. For example, "9999" becomes the one-element array
        // ["9999"].
        return Utility.versionCompare(gmsVersion.split("\\."), reqdVersion.split("\\."), 0) >= 0;
    }

    @Override
    public boolean showDialog(final Context context, int dialogType, DialogInterface.OnDismissListener dismissListener) {
        // The dialog and the About screen both need an Activity. Returning false tells the caller
        // that nothing was shown.
        if (!(context instanceof Activity)) {
            return false;
        }

        // The neutral Cancel button may be replaced by Disable in the missing-app branch, because
        // setNeutralButton is called again there.
        AlertDialog.Builder bob = new ThemedMaterialDialog.Builder(context)
                .setNeutralButton(R.string.cancel, null)
                .setOnDismissListener(dismissListener);
        // Non-empty means the positive button sends the store page to these watches, and the
        // dialog is tracked in nodeDialog.
        final ArrayList<String> nodesWithoutApp = new ArrayList<>();

        if (dialogType == DIALOG_CANT_INSTALL_CLIENT) {
            bob.setTitle(R.string.cant_install_title)
                    .setMessage(R.string.cant_install_message)
                    .setPositiveButton(R.string.contact_dev, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            BaseAboutFragment.showDialog((Activity) context);
                            dialog.dismiss();
                        }
                    });
        } else if (dialogType == WWApp.DIALOG_VALIDATION_FAILURE || dialogType == WWApp.DIALOG_INCOMPATIBILITY) {
            int msgID;
            final String s;
            if (isMissingWearApp) {
                bob.setTitle(R.string.no_wear_companion_title)
                        .setMessage(R.string.no_wear_companion_message);
                msgID = R.string.get_wear_companion;
                s = WEAR_COMPANION_PACKAGE_NAME;
            } else if (!isGmsVersionOK(context)) {
                bob.setTitle(R.string.gms_outdated_title)
                        .setMessage(R.string.gms_outdated_message);
                msgID = R.string.update;
                s = "com.google.android.gms";
            } else if (nodeWithoutApp != null) {
                // No dialog is shown when the node is unknown or the user has disabled the device.
                // A missing enabled preference counts as enabled.
                final NodeLink link = KNOWN_NODES.get(nodeWithoutApp);
                if (link == null) {
                    return false;
                }
                final SharedPreferences settings = BaseApp.getSharedPrefs(context);
                String deviceKey = WidgetCommon.makeDeviceKey(getKey(), link.deviceID);
                if (!settings.getBoolean(String.format("%s_enabled", deviceKey), true)) {
                    return false;
                }

                String descr = link.name;
                if (TextUtils.isEmpty(descr)) {
                    descr = context.getString(R.string.watch);
                }
                msgID = R.string.install;
                s = context.getPackageName();
                bob.setTitle(context.getString(R.string.ww_app_missing_title, descr))
                        .setMessage(R.string.ww_app_missing_message)
                        .setNeutralButton(R.string.disable, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stores the device as disabled and posts a DeviceEvent so
                                // listeners can refresh. Later calls for this device return false
                                // at the enabled check above.
                                String deviceKey = WidgetCommon.makeDeviceKey("wear", link.deviceID);
                                settings.edit().putBoolean(String.format("%s_enabled", deviceKey), false).apply();
                                EventBus.getDefault().post(new WearableWidgetRunner.DeviceEvent(deviceKey));
                            }
                        });
                // Adding the node makes the positive button open the store page on that watch
                // instead of on the phone.
                nodesWithoutApp.add(nodeWithoutApp);
            } else if (WearClient.needsNewerPhoneApp != null) {
                // needsNewerPhoneApp holds a node ID. The message falls back to the short Wear
                // name when the node is unknown or has no name.
                NodeLink link = KNOWN_NODES.get(WearClient.needsNewerPhoneApp);
                String name = null;
                if (link != null) {
                    name = link.name;
                }
                bob.setMessage(context.getString(R.string.old_local_version,
                        TextUtils.isEmpty(name) ? context.getString(R.string.wear_short_name) : name));
                msgID = R.string.update;
                s = context.getPackageName();
            } else {
                // Collects every connected client whose deviceVersionOK is false. If none qualify,
                // no dialog is shown.
                synchronized (CONNECTED_CLIENTS) {
                    for (String node : CONNECTED_CLIENTS.keySet()) {
                        WearClient client = CONNECTED_CLIENTS.get(node);
                        if (!client.deviceVersionOK) {
                            nodesWithoutApp.add(node);
                        }
                    }
                }
                if (nodesWithoutApp.isEmpty()) {
                    return false;
                }
                // Builds a list from NodeLink.toString, which falls back to the node ID. Two
                // watches named "Watch A" and "Watch B" give "(Watch A, Watch B)". If no name is
                // added, the lone "(" is deleted and the result is an empty string.
                StringBuilder nodeNames = new StringBuilder("(");
                for (String node : nodesWithoutApp) {
                    NodeLink link = KNOWN_NODES.get(node);
                    if (!TextUtils.isEmpty(link.toString())) {
                        if (nodeNames.length() > 1) nodeNames.append(", ");
                        nodeNames.append(link);
                    }
                }
                if (nodeNames.length() > 1) {
                    nodeNames.append(')');
                } else {
                    nodeNames.delete(0, 1);
                }
                bob.setMessage(context.getString(R.string.wear_old_version, nodeNames));
                msgID = R.string.install_on_watch;
                s = context.getPackageName();
            }
            // With no target nodes, the button opens the store page on the phone and shows a toast
            // if the launch throws. Otherwise it sends the same store URI to each listed watch.
            bob.setPositiveButton(msgID, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    Uri playStoreUri = Uri.parse("market://details?id=" + s);
                    if (nodesWithoutApp.isEmpty()) {
                        Intent wearMarketLaunch =
                                new Intent(Intent.ACTION_VIEW)
                                        .addCategory(Intent.CATEGORY_BROWSABLE)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        .setData(playStoreUri);
                        try {
                            context.startActivity(wearMarketLaunch);
                        } catch (Exception ex) {
                            Toast.makeText(context, context.getString(R.string.no_market), Toast.LENGTH_LONG).show();
                        }
                    } else if (!nodesWithoutApp.isEmpty()) {
                        if (DOLOG.value) Log.d(TAG, "Number of nodes without app: " + nodesWithoutApp.size());

                        // Open the Play Store listing on each watch that lacks the app
                        final Intent intent =
                                new Intent(Intent.ACTION_VIEW)
                                        .addCategory(Intent.CATEGORY_BROWSABLE)
                                        .setData(playStoreUri);

                        // One receiver is shared by all target nodes. The Handler binds to the
                        // looper of the thread running onClick. Each RESULT_FAILED delivery shows
                        // the can't-install dialog again.
                        final ResultReceiver receiver = new ResultReceiver(new Handler()) {
                            @Override
                            protected void onReceiveResult(int resultCode, Bundle resultData) {
                                super.onReceiveResult(resultCode, resultData);
                                if (DOLOG.value) Log.d(TAG, "RemoteIntent.onReceiveResult: " + resultCode);

                                if (resultCode == RemoteIntent.RESULT_FAILED) {
                                    showDialog(context, DIALOG_CANT_INSTALL_CLIENT, null);
                                }
                            }
                        };

                        for (String node : nodesWithoutApp) {
                            RemoteIntent.startRemoteActivity(context.getApplicationContext(), intent, receiver, node);
                        }
                    }
                    dialog.dismiss();
                }
            });

        } else {
            return false;
        }

        // Dialogs without target nodes are shown untracked. A per-watch dialog first dismisses the
        // previous one, if it is still reachable, and then replaces it in nodeDialog.
        if (nodesWithoutApp.isEmpty()) {
            bob.create().show();
        } else {
            AlertDialog nodeDialogReal = null;
            if (nodeDialog != null) {
                nodeDialogReal = nodeDialog.get();
            }
            if (nodeDialogReal != null) {
                nodeDialogReal.dismiss();
            }
            nodeDialog = new WeakReference<>(bob.create());
            nodeDialog.get().show();
        }
        return true;
    }

    /**
     * Returns the icon to show for a device, based on its screen shape.
     *
     * @param deviceKey device key
     * @return the drawable ID to be used with this device
     */
    @Override
    public int getIconResource(String deviceKey) {
        // The square icon is used only when the stored shape is exactly "rectangular"; a missing
        // or different value gives the round icon. An empty key reads the generic
        // "wear_screen_shape" preference, and any other key reads "<deviceKey>_screen_shape".
        int resourceID = R.drawable.ic_watch_square_white_36dp;
        SharedPreferences settings = WWApp.getSharedPrefs(appContext);
        if (TextUtils.isEmpty(deviceKey)) {
            if (!"rectangular".equals(settings.getString("wear_screen_shape", null))) {
                resourceID = R.drawable.ic_watch_round_white_36dp;
            }
        } else {
            if (!"rectangular".equals(settings.getString(String.format("%s_screen_shape", deviceKey), null))) {
                resourceID = R.drawable.ic_watch_round_white_36dp;
            }
        }
        return resourceID;
    }

    /**
     * Shows the missing-app dialog if the enabled device doesn't have the app installed.
     *
     * @param context   used to show the dialog
     * @param deviceKey device key
     */
    @Override
    public void enableDevice(Context context, String deviceKey) {
        // Device IDs are matched case-insensitively, and the loop stops at the first match. The
        // dialog only takes the missing-app branch when neither the companion app check nor the
        // GMS version check comes first.
        String deviceID = WidgetCommon.getDeviceID(deviceKey);
        if (!TextUtils.isEmpty(deviceID)) {
            for (NodeLink link : KNOWN_NODES.values()) {
                if (deviceID.equalsIgnoreCase(link.deviceID)) {
                    if (!link.hasWearApp) {
                        nodeWithoutApp = link.nodeID;
                        showDialog(context, WWApp.DIALOG_VALIDATION_FAILURE, null);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Registers a generic Wear device if no Wear device is known yet.
     *
     * @return false if a Wear device is already known, true otherwise
     */
    private synchronized boolean createPlaceholderIfNeeded() {
        // Any known device key starting with "wear" counts as an existing Wear device. The method
        // returns true even when registerDevice reports that nothing new was registered. The
        // generic name is written only when registerDevice returns true.
        WidgetRunner widgetRunner = WidgetRunner.getInstance(appContext);
        Iterator<String> iterator = widgetRunner.getKnownDevices();
        while (iterator.hasNext()) {
            if (iterator.next().startsWith("wear")) {
                return false;
            }
        }
        SharedPreferences settings = BaseApp.getSharedPrefs(appContext);
        if (WearableWidgetRunner.registerDevice(appContext, "wear")) {
            settings.edit().putString(String.format("%s_name", "wear"), appContext.getString(R.string.wear_long_name)).apply();
            EventBus.getDefault().post(new WearableWidgetRunner.DeviceEvent("wear"));
        }
        return true;
    }

    /**
     * GoogleApiClient.ConnectionCallbacks
     * Queries which nodes have the widget capability and listens for changes to it.
     *
     * @param bundle the bundle
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        ResultCallback<CapabilityApi.GetCapabilityResult> capabilityCallback
                = new ResultCallback<CapabilityApi.GetCapabilityResult>() {
            @Override
            public void onResult(@NonNull CapabilityApi.GetCapabilityResult capabilityResult) {
                capableNodes = capabilityResult.getCapability().getNodes();
                if (DOLOG.value) Log.d(TAG, "getCapability.onResult: " + capableNodes.size());
                // Because && binds tighter than ||, the connected-node query runs when a capable
                // node was up to date or registered as enabled. Otherwise
                // createPlaceholderIfNeeded runs, and the query only follows if a Wear device was
                // already known. Example: an empty capability set with no Wear device known
                // creates the placeholder, which returns true, so the query is skipped.
                if (!capableNodes.isEmpty() && registerNodes(capableNodes, true) || !createPlaceholderIfNeeded()) {
                    findAllWearNodes();
                }
            }
        };
        Wearable.CapabilityApi.getCapability(
                googleApiClient, showWidgetCapability, CapabilityApi.FILTER_ALL)
                .setResultCallback(capabilityCallback);

        // The listener is added on every onConnected call. Later capability changes arrive in
        // onCapabilityChanged.
        Wearable.CapabilityApi.addCapabilityListener(
                googleApiClient,
                this,
                showWidgetCapability);
    }

    /**
     * GoogleApiClient.ConnectionCallbacks. Nothing really to do. We disconnect when destroyed.
     *
     * @param i cause of the suspension
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * CapabilityApi.CapabilityListener
     * Receives capability updates once connected.
     *
     * @param info CapabilityInfo
     */
    @Override
    public void onCapabilityChanged(CapabilityInfo info) {
        // Unlike onConnected, this always queries connected nodes after registering the capable
        // ones.
        capableNodes = info.getNodes();
        if (DOLOG.value) Log.d(TAG, "onCapabilityChanged: " + capableNodes.size());
        registerNodes(capableNodes, true);
        findAllWearNodes();
    }

    private void findAllWearNodes() {
        Wearable.NodeApi.getConnectedNodes(googleApiClient)
                .setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(@NonNull NodeApi.GetConnectedNodesResult nodeResult) {
                        // On failure the status is only logged, and allNodes keeps its previous
                        // value.
                        if (nodeResult.getStatus().isSuccess()) {
                            allNodes = nodeResult.getNodes();
                            if (DOLOG.value) Log.d(TAG, "getConnectedNodes.onResult: " + allNodes.size());
                            registerNodes(allNodes, false);
                            validateNodeLists();
                        } else {
                            Log.w(TAG, "Failed NodeApi: " + nodeResult.getStatus());
                        }
                    }
                });
    }

    /**
     * Registers a list of nodes.
     *
     * @param nodes set of nodes
     * @return true if at least one node was already up to date or registered as enabled
     */
    private boolean registerNodes(Collection<Node> nodes, boolean highConfidenceList) {
        // highConfidenceList marks nodes from a capability result as having the app; passing false
        // never clears that flag. A node is registered when it is new, when its display name
        // differs from the stored name, or when the flag has just been set. The result is true
        // when any node needed no registration or register reported it as enabled. An empty
        // collection gives false.
        boolean result = false;
        for (Node node : nodes) {
            NodeLink nodeLink;
            boolean needsRegistration;
            synchronized (KNOWN_NODES) {
                if (KNOWN_NODES.containsKey(node.getId())) {
                    nodeLink = KNOWN_NODES.get(node.getId());
                    needsRegistration = !node.getDisplayName().equals(nodeLink.name);
                } else {
                    nodeLink = new NodeLink(node.getId());
                    KNOWN_NODES.put(node.getId(), nodeLink);
                    needsRegistration = true;
                }
            }
            if (!nodeLink.hasWearApp && highConfidenceList) {
                nodeLink.hasWearApp = true;
                needsRegistration = true;
            }
            if (needsRegistration) {
                nodeLink.name = node.getDisplayName();
                if (nodeLink.register(appContext)) {
                    result = true;
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    private void validateNodeLists() {
        if (capableNodes == null || allNodes == null) {
            if (DOLOG.value) Log.d(TAG, "validateNodeLists: waiting on Results for both connected nodes and nodes with app");
            return;
        }
        if (DOLOG.value) Log.d(TAG, "validateNodeLists running");
        // Walks the connected nodes in order. The first node without the capability is recorded in
        // nodeWithoutApp, a failed ValidationEvent is posted, and the loop stops, so later nodes
        // keep their old flags. A capable node that matches nodeWithoutApp clears it and dismisses
        // any open per-watch dialog.
        for (Node node : allNodes) {
            NodeLink nodeLink = KNOWN_NODES.get(node.getId());
            if (!capableNodes.contains(node)) {
                if (nodeLink != null) {
                    nodeLink.hasWearApp = false;
                }
                nodeWithoutApp = node.getId();
                EventBus.getDefault().post(new WWApp.ValidationEvent(this, false));
                break;
            } else {
                if (nodeLink != null) {
                    nodeLink.hasWearApp = true;
                }
                if (node.getId().equals(nodeWithoutApp)) {
                    nodeWithoutApp = null;
                    Dialog dialog = null;
                    if (nodeDialog != null) {
                        dialog = nodeDialog.get();
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }
        }
    }

    private static class NodeLink {
        final String nodeID;
        String deviceID;
        String name;
        boolean hasWearApp;

        private NodeLink(String nodeID) {
            this.hasWearApp = false;
            this.nodeID = nodeID;
        }

        @Override
        public String toString() {
            // Shows the name when there is one, otherwise the node ID.
            return (String) Utility.ifNull(name, nodeID);
        }

        @Override
        public boolean equals(Object object) {
            // Two links are equal when they share a node ID, or when this link has a device ID
            // that matches the other's case-insensitively.
            return object != null && object instanceof NodeLink
                    && (this.nodeID.equals(((NodeLink) object).nodeID)
                    || (deviceID != null && deviceID.equalsIgnoreCase(((NodeLink) object).deviceID)));
        }

        /**
         * Registers the name associated with a deviceID.
         * <p>
         * A 4-character last word of the name is taken as the device ID if none is known yet;
         * otherwise the known device ID is put at the end of the name.
         *
         * @param context used to get the shared preferences
         * @return true if the device was registered and is enabled; false otherwise
         */
        private boolean register(Context context) {
            // Returns false without touching preferences when the node ID or name is empty. The
            // last word is upper-cased before it is compared. With no device ID, "Galaxy Watch
            // 1a2b" sets the device ID to "1A2B". With device ID "9F3C", the same name becomes
            // "Galaxy Watch 9F3C", and "Pixel Watch" becomes "Pixel Watch 9F3C".
            boolean result = false;
            if (!TextUtils.isEmpty(nodeID) && !TextUtils.isEmpty(name)) {
                // When Utility.isHex accepts the whole name, the short Wear name is put in front
                // of it.
                if (Utility.isHex(name)) {
                    name = context.getString(R.string.wear_short_name) + ' ' + name;
                } else {
                    String words[] = name.split(" ");
                    String lastWord = words[words.length - 1].toUpperCase();
                    if (!lastWord.equalsIgnoreCase(deviceID)) {
                        if (lastWord.length() == 4) {
                            if (TextUtils.isEmpty(deviceID)) {
                                deviceID = lastWord;
                            } else {
                                words[words.length - 1] = deviceID;
                                name = TextUtils.join(" ", words);
                            }
                        } else if (!TextUtils.isEmpty(deviceID)) {
                            name += ' ' + deviceID;
                        }
                    }
                }
                // Preferences are written only once a device ID is known. The enabled flag is set
                // to true only for a node with the app and no existing setting, so the user's
                // choice is never overwritten.
                if (!TextUtils.isEmpty(deviceID)) {
                    SharedPreferences settings = BaseApp.getSharedPrefs(context);
                    String deviceKey = WidgetCommon.makeDeviceKey("wear", deviceID);
                    String devicePrefKey = String.format("%s_name", deviceKey);
                    SharedPreferences.Editor editor = settings.edit();
                    boolean changed = false;
                    String enabledPrefKey = String.format("%s_enabled", deviceKey);
                    if (hasWearApp && !settings.contains(enabledPrefKey)) {
                        editor.putBoolean(enabledPrefKey, true);
                        changed = true;
                    }
                    // registerDevice is called every time, because it is the first operand. The
                    // name is written when registration is new or the stored name differs, and a
                    // DeviceEvent is posted only if something changed.
                    if (WearableWidgetRunner.registerDevice(context, deviceKey)
                            || !name.equals(settings.getString(devicePrefKey, null))) {
                        editor.putString(devicePrefKey, name);
                        changed = true;
                    }
                    editor.apply();
                    if (changed) {
                        EventBus.getDefault().post(new WearableWidgetRunner.DeviceEvent(deviceKey));
                    }
                    // Returns the device's enabled setting, which defaults to true when unset.
                    result = settings.getBoolean(enabledPrefKey, true);
                }
            }
            return result;
        }

    }

}
