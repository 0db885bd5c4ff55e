/*
 * Stands in for com.android.vending.billing.IInAppBillingService, the in-app billing interface
 * that the Google Play Store app serves (an AIDL interface that no registry serves). Only the
 * members Channel calls.
 *
 * asInterface hands back the billing object behind a binder of this process (such as the
 * stand-in InAppBillingService's). A binder from another process (the store's) is not spoken
 * to: asInterface gives null, and Channel then reports billing as failing (code 5).
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /**
     * @return a Bundle with the response code and, when the store sells the item, the
     * PendingIntent that starts the purchase
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /**
     * @return a Bundle with the response code and the list of item IDs owned of this type
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /**
     * @return the response code
     */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            final IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
