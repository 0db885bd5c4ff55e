/*
 * Sends Bluetooth connect and disconnect broadcasts to the app under Robolectric and checks
 * WidgetService through the shadow application's records of started and stopped services. Each
 * broadcast runs the main looper idle, so receivers have finished before the check.
 */
package com.lorraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import name.raltelio.common.BaseApp;
import name.raltelio.common.widgets.WidgetCommon;
import name.raltelio.common.widgets.WidgetService;

/** Bluetooth links of a Glass start and stop the mirroring service. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothStateReceiverTest {
    private Context app;
    private ShadowApplication system;

    @Before
    public void setUp() throws Exception {
        // Static state left by other tests is reset before each run.
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        system = shadowOf(RuntimeEnvironment.getApplication());
    }

    private void broadcast(String action, BluetoothDevice device) {
        Intent intent = new Intent(action);
        if (device != null) intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void glassLinkStartsAndStopsTheService() {
        // With background updates off, the starts and stops checked below are expected from the
        // broadcasts alone.
        BaseApp.getSharedPrefs(app).edit().putBoolean("bg_updates", false).apply();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice glass = adapter.getRemoteDevice("F8:8F:CA:11:22:33");
        shadowOf(glass).setName("Glass 1234");
        // Registers the device as a known one, under the key makeDeviceKey gives for its address.
        TestSupport.addDevice(app, WidgetCommon.makeDeviceKey("glass", glass.getAddress()));

        // A connect intent without a device extra must not start the service.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, null);
        assertNull(system.getNextStartedService());

        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, glass);
        assertEquals(WidgetService.class.getName(), system.getNextStartedService().getComponent().getClassName());

        while (system.getNextStoppedService() != null) continue;
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, glass);
        assertEquals(WidgetService.class.getName(), system.getNextStoppedService().getComponent().getClassName());
    }
}
