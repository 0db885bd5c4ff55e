/*
 * Tests the widget count limit that the main screen applies when its add button is pressed. Each
 * test registers one device showing a single bound widget, launches MainActivity and idles the
 * looper. The billing binder passed to installBilling answers the ownership check, and the limit
 * shows in SlidingTabsWidgetFragment.maxWidgets. The add button then either opens a dialog, whose
 * message the tests check, or starts the widget picker. The purchase test records the one
 * preference the upgrade adds and returns it in a purchase result the test builds, to check that
 * the result is refused.
 */
package com.lorraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import name.raltelio.common.BaseApp;
import name.raltelio.common.widgets.SlidingTabsWidgetFragment;
import name.raltelio.common.widgets.picker.AppWidgetPickerActivity;

/**
 * The widget limit from the main screen's add button: one widget while unpaid, the upgrade dialog,
 * ownership over the billing stand-in, and the check of a purchase result.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetLimitTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        // the ownership check (an AsyncTask) runs in step with the main looper
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    /** Hands this billing binder to Channel's bind, as the store would answer it. */
    private void installBilling(IInAppBillingService.Stub billing) {
        // The action and package must match the intent the app binds with, or the shadow does not
        // hand back this binder.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf((Application) app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), billing);
    }

    /**
     * Each call binds a new Clock widget, makes deviceKey the default device and then launches;
     * idling lets the ownership check and fragment setup finish.
     */
    private MainActivity launch(String deviceKey) {
        TestSupport.addDevice(app, deviceKey, TestSupport.bindWidget(app, "Clock"));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Asserts that a dialog followed the click, so callers rely on the limit or refusal dialog
     * appearing.
     */
    private String addWidget(MainActivity main) {
        main.findViewById(R.id.add_widget).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void secondWidgetOnUnpaidDeviceOpensUpgrade() {
        // With no billing binder installed, the device already has one widget, so add shows the
        // upgrade pitch and starts no picker.
        MainActivity main = launch("sony_sw2");
        assertEquals(app.getString(R.string.multi_widget_pitch), addWidget(main));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void unpaidStandInLimitsToOneWidget() {
        installBilling(new InAppBillingService.UnpaidBilling());
        MainActivity main = launch("sony_sw2");
        // The unpaid answer sets the limit to exactly one widget.
        assertEquals(Float.valueOf(1f), SlidingTabsWidgetFragment.maxWidgets);
        assertEquals(app.getString(R.string.multi_widget_pitch), addWidget(main));
    }

    /** Only a test may answer paid: the store lists the item as owned. */
    static class PaidBilling extends InAppBillingService.UnpaidBilling {
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = super.getPurchases(apiVersion, packageName, type, continuationToken);
            // Adds the item code to the owned list the parent returns, so the ownership check
            // finds it; the Application comes from RuntimeEnvironment because this nested class
            // holds no context.
            result.getStringArrayList(InAppBillingService.ITEM_LIST).add(RuntimeEnvironment.getApplication().getString(R.string.item_code_ww_multi));
            return result;
        }
    }

    @Test
    public void ownedItemLiftsTheLimit() {
        installBilling(new PaidBilling());
        MainActivity main = launch("sony_sw2");
        main.findViewById(R.id.add_widget).performClick();
        // With the item owned, add goes straight to the widget picker instead of a dialog.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AppWidgetPickerActivity.class.getName(), chooser.getComponent().getClassName());
    }

    @Test
    public void forgedPurchaseResultIsRefused() {
        installBilling(new InAppBillingService.UnpaidBilling());
        MainActivity main = launch("sony_sw2");
        SharedPreferences prefs = BaseApp.getSharedPrefs(app);
        // Snapshot of every preference, so the key the upgrade adds can be isolated below.
        Map<String, ?> before = new HashMap<>(prefs.getAll());
        addWidget(main);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The purchase itself fails against the unpaid binder and shows a toast, yet the upgrade
        // has already stored one new preference.
        assertEquals(app.getString(R.string.purchase_fail_subject), ShadowToast.getTextOfLatestToast());
        // the purchase token the upgrade stored, carried back in a result with a forged signature
        Map<String, ?> after = new HashMap<>(prefs.getAll());
        // Removing the keys that existed before leaves only the new ones; exactly one is expected,
        // and its value becomes the payload of the built result.
        after.keySet().removeAll(before.keySet());
        assertEquals(1, after.size());
        // The purchase extra is JSON that carries only the stored value under the payload key, so
        // the payload matches and the signature extra is what the check has to reject.
        Intent forged = new Intent()
                .putExtra(app.getString(R.string.purchase_key), "{\"" + app.getString(R.string.payload_key) + "\":\"" + after.values().iterator().next() + "\"}")
                .putExtra(app.getString(R.string.signature_key), "Zm9yZ2Vk");
        // The result is handed straight to the main screen's onActivityResult rather than coming
        // back from a started activity.
        main.onActivityResult(3, Activity.RESULT_OK, forged);
        shadowOf(Looper.getMainLooper()).idle();
        // No limit is set from the refused result, and the purchase failure dialog is shown.
        assertNull(SlidingTabsWidgetFragment.maxWidgets);
        assertEquals(app.getString(R.string.purchase_fail), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void sonySw1RefusesSecondWidget() {
        // sony_sw1 refuses a second widget with its own message rather than the upgrade pitch.
        assertEquals(app.getString(R.string.sony_sw1_multi_widget), addWidget(launch("sony_sw1")));
    }

    @Test
    public void glassRefusesSecondWidget() {
        // glass also refuses a second widget with a message of its own.
        assertEquals(app.getString(R.string.glass_multi_widget), addWidget(launch("glass")));
    }
}
