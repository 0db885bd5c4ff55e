/*
 * Tests the phone side of watch links by feeding messages straight into WearDeviceListener and
 * inspecting the resulting clients in WearClientType.CONNECTED_CLIENTS through WearHost's
 * reflection helpers. setUp clears shared statics, the known-node map and the newer-phone-app
 * flag, then binds WidgetService to a real instance so a client built by a handshake can bind to
 * it. A handshake from node1 builds and registers a client, whose API client then either connects
 * through WearHost or fails. A disconnect message or a failure releases the widget service. The
 * last test opens the wear settings page and checks what one changed preference puts for sync.
 */
package com.lorraren.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.lorraren.MainActivity;
import com.lorraren.R;
import com.lorraren.SettingsActivity;
import com.lorraren.TestSupport;
import com.lorraren.wear.WearHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import name.raltelio.common.BaseApp;
import name.raltelio.common.WidgetPacket;
import name.raltelio.common.widgets.WidgetService;

/** The phone side of Android Wear: a watch's packets through WearDeviceListener, and settings sync. */
@RunWith(RobolectricTestRunner.class)
public class WearPhoneTest {
    private Application app;
    private WearDeviceListener listener;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        // KNOWN_NODES is a private static map, cleared by reflection so nodes seen in earlier
        // tests are forgotten.
        Field nodes = WearClientType.class.getDeclaredField("KNOWN_NODES");
        nodes.setAccessible(true);
        ((Map<?, ?>) nodes.get(null)).clear();
        // Reset because it is static and a previous handshake may have set it.
        WearClient.needsNewerPhoneApp = null;
        app = RuntimeEnvironment.getApplication();
        // The system binds the watches' clients to the widget service.
        WidgetService service = Robolectric.setupService(WidgetService.class);
        // Any bindService for WidgetService from a watch client now receives this instance's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WidgetService.class),
                service.onBind(new Intent(app, WidgetService.class)));
        // Built as a service so its create lifecycle has run before messages arrive.
        listener = Robolectric.setupService(WearDeviceListener.class);
    }

    /** A handshake as the watch app sends it (DataConnectionService.shakeHands). */
    private void handshake(String watchVersion) {
        WidgetPacket packet = new WidgetPacket("action_handshake");
        packet.items.put("extra_local", watchVersion);
        packet.items.put("extra_remote", "0");
        // The device id "abcd" is expected to yield the key wear_ABCD, upper-cased, in the tests
        // below.
        packet.items.put("extra_device", "abcd");
        packet.items.put("extra_watchface", false);
        packet.items.put("extra_shape", "round");
        packet.items.put("extra_x", 320);
        packet.items.put("extra_y", 290);
        // Delivered directly as a message from node1, with no transport in between.
        listener.onMessageReceived(WearHost.message("node1", "action_handshake", packet));
    }

    @Test
    public void handshakeFromWatchBuildsItsClientAndRegistersIt() throws Exception {
        int clock = TestSupport.bindWidget(app, "Clock");
        TestSupport.addDevice(app, "wear_ABCD", clock);
        Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();

        // 5.0 passes the version gate that 4.9 fails in
        // watchBelowVersionGateGetsIncompatibilityDialog.
        handshake("5.0");

        WearClient client = WearClientType.CONNECTED_CLIENTS.get("node1");
        assertEquals("wear_ABCD", client.getDeviceKey());
        GoogleApiClient api = (GoogleApiClient) WearHost.get(client, "googleApiClient");
        assertTrue(api.hasApi(Wearable.API));
        // After the handshake the client's API client has the Wearable API and has begun
        // connecting.
        assertTrue(api.isConnecting());
        // The handshake's shape is stored under the device key.
        assertEquals("round", BaseApp.getSharedPrefs(app).getString("wear_ABCD_screen_shape", null));

        // A host with Play services connects in place of the client that cannot.
        api.unregisterConnectionFailedListener(client);
        WearHost.ApiClient host = WearHost.connect(client, "googleApiClient");
        // Idling half a second lets the connect callback bind the widget service and send the
        // first packets.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertNotNull(((WidgetService.BoundConnection) WearHost.get(client, "widgetConnection")).service);
        WidgetPacket count = host.packets().get(0);
        assertEquals("action_count", count.action);
        // The count lists the one bound Clock widget by id and by name.
        assertEquals(clock, ((Integer[]) count.items.get("extra_id_list"))[0].intValue());
        assertEquals("Clock", ((String[]) count.items.get("extra_name_list"))[0]);
    }

    @Test
    public void watchBelowVersionGateGetsIncompatibilityDialog() {
        handshake("4.9");

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("wear_ABCD", intent.getStringExtra("extra_device"));
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message names the watch by its node id in parentheses.
        assertEquals(app.getString(R.string.wear_old_version, "(node1)"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void disconnectMessageRemovesItsClient() throws Exception {
        handshake("5.0");
        Object link = WearHost.get(WearClientType.CONNECTED_CLIENTS.get("node1"), "widgetConnection");
        GoogleApiClient api = (GoogleApiClient) WearHost.get(WearClientType.CONNECTED_CLIENTS.get("node1"), "googleApiClient");

        listener.onMessageReceived(WearHost.message("node1", "action_disconnect", new WidgetPacket("action_disconnect")));

        assertFalse(WearClientType.CONNECTED_CLIENTS.containsKey("node1"));
        // The very connection object the client held is among those unbound.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(link));
        // The API client is no longer connecting after the disconnect.
        assertFalse(api.isConnecting());
    }

    @Test
    public void withoutPlayServicesConnectFailsAndClientLetsGoOfWidgetService() throws Exception {
        handshake("5.0");
        WearClient client = WearClientType.CONNECTED_CLIENTS.get("node1");
        Object link = WearHost.get(client, "widgetConnection");

        // Play services answer from a thread of their own.
        for (int i = 0; i < 500 && !failed(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(failed());
        // On failure the client drops its connection field and unbinds the same object it held.
        assertNull(WearHost.get(client, "widgetConnection"));
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(link));
        assertFalse(client.isConnected());
    }

    /**
     * Detects the failure only through the log: any message tagged WearClient that starts with
     * onConnectionFailed counts.
     */
    private static boolean failed() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WearClient"))
            if (item.msg.startsWith("onConnectionFailed")) return true;
        return false;
    }

    @Test
    public void changedSettingIsPutForSyncUnderPathWatchReads() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment main = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content);
        // Clicking the wear entry replaces the content fragment with WearSettingsFragment.
        main.onPreferenceTreeClick(main.getPreferenceScreen(), main.findPreference("device_type_wear"));
        shadowOf(Looper.getMainLooper()).idle();
        WearSettingsFragment wear = (WearSettingsFragment) activity.getFragmentManager().findFragmentById(R.id.content);
        // Connects the sync listener's API client through WearHost so its calls are recorded in
        // host.calls.
        WearHost.ApiClient host = WearHost.connect(WearHost.get(wear, "syncListener"), "googleApiClient");

        ((TwoStatePreference) wear.findPreference("wear_wf_tap")).setChecked(true);

        // The first recorded call carries the PutDataRequest made for the change.
        PutDataRequest request = WearHost.args(host.calls.get(0), PutDataRequest.class).get(0);
        assertEquals(app.getString(R.string.path_pref_sync), request.getUri().getPath());
        DataMap synced = DataMap.fromByteArray(request.getData());
        assertTrue(synced.getBoolean("wear_wf_tap"));
        // The device list is left out of the synced map.
        assertFalse(synced.containsKey("device_list"));
    }
}
