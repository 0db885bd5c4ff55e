/*
 * Collects installed app widget providers and shortcut-creating activities, grouped by owning
 * package, for a picker screen. onCreate reads the launching intent and its "device_key" extra and
 * gets the package and widget managers. loadItems then wraps each provider and each
 * ACTION_CREATE_SHORTCUT activity as a WidgetItem and files it through addToPackageGroup into one
 * PackageGroup per package name. The top-level list is sorted by label ignoring case, each group
 * sorts its own widgets, and a PickerView is created and updated. selectWidget writes the chosen
 * widget's id, provider and minimum size into the launching intent and returns it as the result
 * before finishing.
 */
package name.raltelio.common.widgets.picker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import name.raltelio.common.CommonUtils;

public class WidgetPickerActivity extends Activity {
    private static final CommonUtils.DebugFlags config = CommonUtils.debugFlags;
    /**
     * Package-private and set in onCreate from the "device_key" extra; null when the launching
     * intent lacks it.
     */
    String deviceKey;
    private Intent intent = null;
    private PackageManager packageManager = null;
    private AppWidgetManager appWidgetManager = null;
    private ArrayList<WidgetItem> items;

    /**
     * Linear search over the top-level list, casting each entry to PackageGroup, which holds
     * because this method is the only place entries are added and it adds only groups.
     */
    private void addToPackageGroup(final WidgetItem item) {
        final String pn = item.getPackageName();
        PackageGroup group = null;

        for (final WidgetItem testItem : items) {
            if (testItem.getPackageName().equals(pn)) {
                group = (PackageGroup) testItem;
                break;
            }
        }

        // A group is created on the first item of its package, and if the package cannot be
        // resolved, the item is dropped rather than listed ungrouped.
        if (group == null) {
            try {
                group = new PackageGroup(packageManager, pn);
                items.add(group);
            } catch (final NameNotFoundException e) {
                Log.w("AppWidgetPickerActivity", "Package not found for " + pn);
                return; // no package is no fun
            }
        }

        // Because the item is added right after the group is created, every group holds at least
        // the item that created it.
        group.getWidgets().add(item);
    }

    private void loadItems() {
        // A provider whose info fails to load is skipped, so the remaining providers still appear.
        for (final AppWidgetProviderInfo provider : appWidgetManager.getInstalledProviders()) {
            try {
                final WidgetItem item = new WidgetItem(packageManager, provider);
                addToPackageGroup(item);
            } catch (final NameNotFoundException e) {
                Log.w("AppWidgetPickerActivity", "failed to load widget info for " + provider);
                // just skip it -- can't do much about this
            }
        }

        final Intent shortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT).addCategory(Intent.CATEGORY_DEFAULT);

        final List<ResolveInfo> resolveList = packageManager.queryIntentActivities(shortcutIntent, 0);
        for (final ResolveInfo r : resolveList) {
            try {
                // Shortcut activities land in the same group as the widgets from their package.
                addToPackageGroup(new WidgetItem(packageManager, r, -1));
            } catch (final NameNotFoundException e) {
                Log.w("AppWidgetPickerActivity", "failed to load shortcut info for " + r.activityInfo.packageName);
                // just skip it -- can't do much about this
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void selectWidget(final WidgetItem widget) {
        // The result starts as cancelled, so an IllegalArgumentException while adding extras
        // returns RESULT_CANCELED; RESULT_OK is set only after all four extras are in.
        int result = RESULT_CANCELED;
        try {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget.appWidgetId);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, widget.getProviderName());
            intent.putExtra(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widget.getMinWidth());
            intent.putExtra(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, widget.getMinHeight());

            result = RESULT_OK;
        } catch (final IllegalArgumentException aide) {
        }

        // The launching intent itself is reused as the result data, so its original extras, such
        // as device_key, travel back with the new ones.
        setResult(result, intent);
        finish();
    }

    public ArrayList<WidgetItem> getItems() {
        return items;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (config.enabled)
            Log.d("AppWidgetPickerActivity", "onCreate");
        setTitle("");
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        intent = getIntent();
        deviceKey = intent.getStringExtra("device_key");
        packageManager = getApplicationContext().getPackageManager();
        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

        items = new ArrayList<WidgetItem>();

        loadItems();

        // Only the top-level groups are ordered here, case-insensitively, so "alarm" sorts before
        // "Clock"; the widgets inside each group are sorted in the loop below.
        Collections.sort(items, new Comparator<WidgetItem>() {
            public int compare(final WidgetItem u1, final WidgetItem u2) {
                return u1.getLabel().compareToIgnoreCase(u2.getLabel());
            }
        });

        for (final WidgetItem item : items) {
            if (item instanceof PackageGroup) {
                final PackageGroup group = (PackageGroup) item;

                group.sortWidgets();
            }
        }

        final PickerView pv = new PickerView(this);

        pv.update(null);
    }
}
