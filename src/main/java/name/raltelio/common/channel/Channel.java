/*
 * Connects to the store's in-app billing service for purchases and ownership checks. initializeIAP
 * must run first: it binds the service, and billingService is set only when the connection
 * callback arrives, which also tells the listener that billing is ready; finalizeIAP drops the
 * listener and unbinds. purchaseItem starts the buy flow on the given activity, while
 * checkOwnership queries owned items on a background task and reports each product to the listener
 * with code 2 or 3, or 5 on failure.
 */
package name.raltelio.common.channel;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import name.raltelio.common.BaseApp;
import name.raltelio.common.BaseChannel;

public class Channel extends BaseChannel {

  private static final String TAG = "Channel_Google";

  private IInAppBillingService billingService;
  private Context iapContext;
  private IAPListener iapListener = null;
  private static final int IAB_VERSION = 3;

  public static final String ITEM_TYPE_ONE_OFF = "inapp";
  public static final String ITEM_TYPE_SUBSCRIPTION = "subs";

  public static Channel getInstance() {
    return new Channel();
  }

  /**
   * The market: URI opens the package's details page in the store app, and FLAG_ACTIVITY_NEW_TASK
   * lets it start from a non-activity context.
   */
  public Intent getStoreLink(String packageName) {
    return new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
        setData(Uri.parse("market://details?id=" + packageName));
  }

  public static void showPromoMessage(Context context) {
    // Shown only below Honeycomb; on newer platforms the call does nothing.
    if (BaseApp.PLATFORM_VERSION < Build.VERSION_CODES.HONEYCOMB)
      showPromoMessage(context, getInstance().getStoreLink(context.getPackageName()));
  }

  public static void showUpgradeDialog(Context context, String upgradeMsg, String packageName) {
      showUpgradeDialog(context, upgradeMsg, getInstance().getStoreLink(packageName));
  }

  public void initializeIAP(Context context, IAPListener iapListener) {
    iapContext = context;
    this.iapListener = iapListener;
    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    serviceIntent.setPackage("com.android.vending");
    context.bindService(serviceIntent, billingServiceConn, Context.BIND_AUTO_CREATE);
  }

  private ServiceConnection billingServiceConn = new ServiceConnection() {
    @Override
    public void onServiceDisconnected(ComponentName name) {
      billingService = null;
    }
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      billingService = IInAppBillingService.Stub.asInterface(service);
      if (iapListener != null)
        iapListener.onIAPInitialized(true);
    }
  };

  public void finalizeIAP() {
    iapListener = null;
    if (billingServiceConn != null)
      iapContext.unbindService(billingServiceConn);
  }

  public void checkOwnership(String... productID) {
    // Every given id is treated as a one-off item; subscriptions need the map overload.
    Map<String, String[]> items = new HashMap<String, String[]>(1);
    items.put(ITEM_TYPE_ONE_OFF, productID);
    checkOwnership(items);
  }

  public void checkOwnership(Map<String, String[]> items) {
    new CheckOwnershipTask(items).execute();
  }

  public void purchaseItem(Activity receiver, String productID, Bundle otherData) {
    Bundle buyIntentBundle;
    // otherData must carry "request_code" for the activity result; "item_type" is optional and
    // defaults to one-off, and "sync_item" goes to getBuyIntent as its last argument.
    final String itemType = otherData.containsKey("item_type") ? otherData.getString("item_type") : ITEM_TYPE_ONE_OFF;
    try {
      buyIntentBundle = billingService.getBuyIntent(IAB_VERSION, iapContext.getPackageName(), productID, itemType, otherData.getString("sync_item"));
      PendingIntent pendingIntent = buyIntentBundle.getParcelable(iapContext.getString(R.string.buy_intent));
      receiver.startIntentSenderForResult(pendingIntent.getIntentSender(), otherData.getInt("request_code"), new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
    }
    catch (Exception e) {
      // Any failure, including billingService still being null before the connection arrives, ends
      // here with a toast and code 5 for the product.
      Log.e(TAG, "Exception in showDialog", e);
      Toast.makeText(receiver, R.string.iab_fail, Toast.LENGTH_SHORT).show();
      if (iapListener != null)
        iapListener.onPurchaseCompleted(productID, 5);
    }
  }

  private class CheckOwnershipTask extends AsyncTask<Void,Void,Map<String,Boolean>> {

    private Map<String, String[]> items;

    public CheckOwnershipTask(Map<String, String[]> items) { super();
      this.items = items;
    }

    @Override
    protected Map<String,Boolean> doInBackground(Void... unused) {
      HashMap<String,Boolean> results = new HashMap<String,Boolean>();
      // Each item type is queried separately, and the answers for all types are merged into one
      // map keyed by product id.
      for (String itemType : items.keySet()) {
        final String[] itemIDs = items.get(itemType);
        if (BaseApp.DEBUG_BUILD)
          Log.d(TAG, "CheckOwnershipTask: " + Arrays.toString(itemIDs));
        try {
          if (BaseApp.DEBUG_BUILD && itemIDs[0].equals("android.test.purchased") && CONSUME_PURCHASE) {
            billingService.consumePurchase(IAB_VERSION, iapContext.getPackageName(), "inapp:" + iapContext.getPackageName() + ":" + itemIDs[0]);
            SharedPreferences settings = BaseApp.getSharedPrefs(iapContext);
            settings.edit().putInt(itemIDs[0], 1).apply();
          }
          Bundle ownedItems = billingService.getPurchases(IAB_VERSION, iapContext.getPackageName(), itemType, null);
          if (ownedItems != null) {
            ArrayList<String> ownedSkus = ownedItems.getStringArrayList(iapContext.getString(R.string.item_list));
            for (String itemID : itemIDs) {
              // An id counts as owned only if it is in the returned list; when no Bundle comes
              // back, ids of that type get no entry and so no callback.
              final boolean owned = ownedSkus.contains(itemID);
              results.put(itemID, owned);
            }
          }
        }
        catch (Exception e) {
          Log.e(TAG, "Exception in doInBackground", e);
          // A failure discards results already gathered for earlier types and reports only the
          // first id of the failing type with code 5, on the background thread; the loop then goes
          // on with the remaining types.
          results.clear();
          if (iapListener != null)
            iapListener.onOwnershipChecked(itemIDs[0], 5);
        }
      }
      return results;
    }

    @Override
    protected void onPostExecute(Map<String,Boolean> results) {
      // Runs on the main thread with one call per id left in results: 2 when owned, 3 when not.
      if (iapListener != null)
        for (String itemID : results.keySet())
          iapListener.onOwnershipChecked(itemID, results.get(itemID) ? 2 : 3);
    }
  }
}
