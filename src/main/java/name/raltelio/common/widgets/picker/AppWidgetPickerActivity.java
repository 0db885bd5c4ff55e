/*
 * Lets the user choose an installed app widget provider and returns the choice to the launching
 * activity as its result. onCreate requires an app widget id extra, groups every installed
 * provider under an Item for its package, sorts the packages and each package's widgets by name
 * ignoring case, and then opens PickWidgetDialog, which reads the list through getItems. finishOk
 * then ends the activity: an item carrying an extra bundle yields an intent rebuilt by getIntent,
 * and any other item yields the incoming intent with the chosen provider added.
 */
package name.raltelio.common.widgets.picker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Window;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import name.raltelio.common.BaseApp;

public class AppWidgetPickerActivity extends Activity {
    private static final String TAG = "AppWidgetPickerActivity";
    private final static BaseApp.LogFlag DOLOG = BaseApp.DOLOG;
    public static final String EXTRA_DEVICE_KEY = "device_key";
    /**
     * Taken from the device_key extra; it is null when the launching intent lacks that extra.
     */
    String deviceKey;
    private Intent fIntent = null;
    private ArrayList<SubItem> fItems;
    private AppWidgetManager fAppWManager = null;
    private PackageManager fPManager = null;

    // ========================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DOLOG.value) Log.d(TAG, "onCreate");
        setTitle("");
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        fIntent = getIntent();
        deviceKey = fIntent.getStringExtra(EXTRA_DEVICE_KEY);

        //Make sure the mandatory extra exist
        if (!fIntent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            finish();
            return;
        }

        //Renew objects
        fPManager = getApplicationContext().getPackageManager();
        fAppWManager = AppWidgetManager
                .getInstance(getApplicationContext());
        fItems = new ArrayList<SubItem>();

        // Grouping must be complete before sorting, because an Item's name depends on how many
        // widgets it holds.
        AddAppWidgetProviderInfos();
        Collections.sort(fItems, new Comparator<SubItem>() {
            @Override
            public int compare(SubItem object1, SubItem object2) {
                return object1.getName().compareToIgnoreCase(object2.getName());
            }
        });
        // Only Item entries hold children, so the instanceof check skips any bare SubItem in the
        // top-level list.
        for (SubItem itm : fItems) {
            if (itm instanceof Item) ((Item) itm).sort();
        }
        new PickWidgetDialog(this).showDialog(null);
    }

    public ArrayList<SubItem> getItems() {
        return fItems;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void finishOk(SubItem item) {
        if (item.getExtra() != null) {
            setResult(RESULT_OK, getIntent(item));
        } else {
            // The result stays RESULT_CANCELED if putExtra throws IllegalArgumentException;
            // otherwise the incoming intent goes back with EXTRA_APPWIDGET_PROVIDER set to the
            // chosen component.
            int result = RESULT_CANCELED;
            try {
                fIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, item.getProvider());
                result = RESULT_OK;
            } catch (IllegalArgumentException e) {
            }
            setResult(result, fIntent); // Send back modified intent
        }
        finish();
    }

    /**
     * Starts from a copy of the caller's EXTRA_INTENT when it holds an Intent, else from a MAIN
     * intent in the DEFAULT category. An item with a provider targets that provider's class; one
     * without becomes a create-shortcut request named after the item. The item's extras are merged
     * last, so they overwrite keys of the same name.
     */
    private Intent getIntent(SubItem itm) {
        Parcelable parcel = fIntent.getParcelableExtra(Intent.EXTRA_INTENT);
        Intent intent;
        if (parcel instanceof Intent) {
            intent = new Intent((Intent) parcel);
        } else { // Just do the default action MAIN -> DEFAULT
            intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        }
        if (itm.getProvider() != null) { // Handle appWidget
            intent.setClassName(itm.getProvider().getPackageName(), itm
                    .getProvider().getClassName());
        } else { // Handle shortcut icon
            intent.setAction(Intent.ACTION_CREATE_SHORTCUT);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, itm.getName());
        }
        if (itm.getExtra() != null) { // Store any other value here
            intent.putExtras(itm.getExtra());
        }
        return intent;
    }

    /**
     * Add item (a package) to list with its AppWidgetProviderInfos as
     * SubItem
     */
    private void AddAppWidgetProviderInfos() {
        List<AppWidgetProviderInfo> infos = fAppWManager
                .getInstalledProviders();
        for (AppWidgetProviderInfo info : infos) {
            SubItem item = new SubItem(fPManager, info);
            // getPackageItem returns null when the package cannot be resolved, and the provider is
            // then left out of the list.
            Item mainItem = getPackageItem(info);
            if (mainItem != null) {
                mainItem.getItems().add(item);
            }
        }
    }

    /**
     * Finds the Item for the provider's package by a linear scan of the top-level list, creating
     * and appending one the first time a package is seen; for example, two providers from one
     * package share a single Item. Returns null if the package manager does not know the package.
     */
    private Item getPackageItem(AppWidgetProviderInfo info) {
        String packName = info.provider.getPackageName();
        Item newItem;
        for (SubItem itm : fItems) {
            if (!(itm instanceof Item)) continue;
            newItem = (Item) itm;
            if (newItem.getPackageName().equals(packName)) return newItem;
        }
        // Not in list so add new
        try {
            newItem = new Item(fPManager, packName);
            fItems.add(newItem);
        } catch (PackageManager.NameNotFoundException e) {
            newItem = null;
            Log.w(TAG, "Package not found for " + packName);
        }
        return newItem;
    }

}
