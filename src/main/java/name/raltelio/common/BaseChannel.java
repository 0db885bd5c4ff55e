/*
 * Provides shared pieces for a distribution-channel class: a tagged developer contact address,
 * comment and upgrade dialogs that launch a caller-supplied Intent, a channel name read from
 * resources, in-app-purchase hooks, and the listener interfaces and result codes that go with
 * them. The public static dialog methods have empty bodies, while the protected overloads taking
 * an Intent build and show the dialog. Ownership checks pass from the map overload into the
 * varargs one, which does nothing until a subclass fills it in.
 */
package name.raltelio.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import java.util.Map;

/**
 * Subclasses must supply getStoreLink; every other instance method here is an empty or simple
 * default they may override.
 */
@SuppressWarnings({"WeakerAccess", "UnusedParameters"})
abstract public class BaseChannel {
    public static final int SPLASH_SCREEN_REQUEST = 294375789;
    public static final String KEY_REQUEST = "request_code";
    public static final String KEY_ITEM_TYPE = "item_type";
    public static final String KEY_PAYLOAD = "sync_item";

    // Ignores its argument and always returns null.
    public static Class<?> setMainActivity(Class<?> activity) {
        return null;
    }

    public static String getDevAddress(Resources resources) {
        String dev_email_addr = resources.getString(R.string.dev_email_address);
        int at = dev_email_addr.indexOf('@');
        // The local part is tagged only when an '@' exists after the first character: '+', the app
        // name, '.' and the channel name are inserted just before the '@'. Otherwise the resource
        // string is returned unchanged.
        if (at > 0)  // tag the local part with app and channel name
            dev_email_addr = dev_email_addr.substring(0, at) + '+' + resources.getString(R.string.app_name) + '.' +
                    resources.getString(R.string.channel_name) + dev_email_addr.substring(at, dev_email_addr.length());
        return dev_email_addr;
    }

    public static void showPromoMessage(Context context) {}

    protected static void showPromoMessage(final Context context, final Intent intent) {
        final String commentMsg = context.getString(R.string.comment_msg);
        final String noMarket = context.getString(R.string.no_market);
        // An empty comment or no-market resource suppresses the dialog entirely.
        if (TextUtils.isEmpty(commentMsg) || TextUtils.isEmpty(noMarket))
            return;
        int wrapperStyle = R.style.DefaultTheme;
        new AlertDialog.Builder(new ContextThemeWrapper(context, wrapperStyle))
            .setTitle(String.format(context.getString(R.string.comment_title), context.getString(R.string.app_name)))
            .setMessage(commentMsg)
            .setPositiveButton(R.string.comment_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        // Any exception from launching the intent, such as no app able to handle
                        // it, is reported with the no-market toast instead of propagating.
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, noMarket, Toast.LENGTH_LONG).show();
                    }
                    dialog.cancel();
                }
            })
            .setNeutralButton(R.string.not_now, null)
            .setNegativeButton(R.string.comment_no, null)
            .create()
            .show();
    }

    public static void showUpgradeDialog(final Context context, final String upgradeMsg, final String packageName) {}

    // Same launch-and-toast pattern as the comment dialog, but with no empty-string guard; the
    // caller supplies the message text.
    protected static void showUpgradeDialog(final Context context, final String upgradeMsg, final Intent intent) {
        int wrapperStyle = R.style.DefaultTheme;
        new AlertDialog.Builder(new ContextThemeWrapper(context, wrapperStyle))
            .setMessage(upgradeMsg)
            .setPositiveButton(R.string.purchase, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(context, R.string.no_market, Toast.LENGTH_LONG).show();
                    }
                }
            })
            .setNegativeButton(R.string.not_now, null)
            .create()
            .show();
    }

	@Override
	public String toString() {
		// Relies on BaseApp.appContext, which is set in BaseApp.onCreate; calling this before then
		// would dereference null.
		return BaseApp.appContext.getString(R.string.channel_name);
	}

    public abstract Intent getStoreLink(final String item);

    public void openWebLink(Activity context, Uri url) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(url);
        context.startActivity(intent);
    }

    public void checkOwnership(String... skus) {}
    // Calls the varargs overload once per group, in the map's value iteration order; the base
    // varargs version does nothing.
    public void checkOwnership(Map<String, String[]> skugroups) {
        for (String[] skugroup : skugroups.values())
            checkOwnership(skugroup);
    }

    /**
     * The IAP interface is generic - code should work with any store system.
     */
    public interface IAPListener extends PurchaseListener {
        void onOwnershipChecked(String item, int result);
        void onIAPInitialized(boolean success);
    }

    public interface PurchaseListener {
        void onPurchaseCompleted(String sku, int result);
    }

    public static boolean CONSUME_PURCHASE = true;

    // The IAP lifecycle hooks are no-ops here, so a channel without a store can use the class
    // unchanged.
    public void initializeIAP(Context ctx, IAPListener mainActivity) {}

    public void purchaseItem(Activity context, String sku, Bundle operational_flags) {}

    public void finalizeIAP() {}

    // IAP Status codes supported by base class.
    public static final int IAP_RESULT_OWNED = 2;
    // Together with IAP_RESULT_OWNED above, these fill the codes 2 through 5 that the base class
    // defines.
    public static final int IAP_RESULT_NOT_OWNED = 3;
    public static final int IAP_RESULT_CANT_CHECK = 4;
    public static final int IAP_RESULT_ERROR = 5;
}
