/*
 * Stands in for the Google Play Store's in-app billing service (bound with the action
 * com.android.vending.billing.InAppBillingService.BIND in the package com.android.vending; the
 * store is not here). It answers as the store does for a user who has bought nothing: no items
 * owned, no buy intent (billing unavailable), nothing to consume.
 *
 * It is not in the app's manifest: Channel binds only inside the store's package, which no
 * component of this app can answer. A test hands this service's binder to that bind.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class InAppBillingService extends Service {

    // Bundle keys and response codes of the billing answers
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    @Override
    public IBinder onBind(Intent intent) {
        return new UnpaidBilling();
    }

    /**
     * The answers for a user who has bought nothing.
     */
    public static class UnpaidBilling extends IInAppBillingService.Stub {

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            final Bundle result = new Bundle();
            result.putInt(RESPONSE_CODE, RESULT_BILLING_UNAVAILABLE);
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            final Bundle result = new Bundle();
            result.putInt(RESPONSE_CODE, RESULT_OK);
            result.putStringArrayList(ITEM_LIST, new ArrayList<String>());
            result.putStringArrayList(DATA_LIST, new ArrayList<String>());
            result.putStringArrayList(SIGNATURE_LIST, new ArrayList<String>());
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return RESULT_ITEM_NOT_OWNED;
        }
    }
}
