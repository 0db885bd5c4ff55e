package name.raltelio.common.widgets.picker;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

/**
 * One widget provider entry. Item reuses this class as a package-level entry without provider
 * info.
 */
public class SubItem {
    protected PackageManager fPkgMgr;
    private AppWidgetProviderInfo fInfo;
    /**
     * Readable both directly and through getExtra(). When set, finishOk returns an intent built
     * from it.
     */
    public Bundle fExtra = null;

    // Constructor for appwidget style
    public SubItem(PackageManager pkgMgr, AppWidgetProviderInfo info) {
        this(pkgMgr);
        fInfo = info;
    }

    // This constructor is for Item class to inject packageManager only
    protected SubItem(PackageManager pkgMgr) {
        fPkgMgr = pkgMgr;
    }

    @Override
    public String toString() {
        return (fInfo == null) ? "null" : getProvider().getPackageName();
    }

    /**
     * Set extra data for subitem, note that this will be used instead of
     * EXTRA_APPWIDGET_PROVIDER when pick-up method is called.
     */
    public void setExtra(Bundle aValue) {
        fExtra = aValue;
    }

    /** Return extra bundle, set with setExtra(), null otherwise */
    public Bundle getExtra() {
        return fExtra;
    }

    /** Return component name of AppWidget provider */
    public ComponentName getProvider() {
        return fInfo.provider;
    }

    /** Return name of appwidget as labeled */
    public String getName() {
        return fInfo.label;
    }

    /** Return android style image, with preview as priority */
    public Drawable getImage() {
        ApplicationInfo appInfo;
        try {
            // If the provider's package is no longer installed, no image is returned.
            appInfo = fPkgMgr.getApplicationInfo(getProvider().getPackageName(), 0);
        } catch (Exception e) {
            // Package not found
            return null;
        }
        // Use preview is fine, else use icon
        int resID = fInfo.previewImage;
        // A previewImage of 0 means no preview is declared. The id is resolved inside the
        // provider's package, and PackageManager gives null if it is not found.
        if (resID == 0) resID = fInfo.icon;
        return fPkgMgr.getDrawable(getProvider().getPackageName(), resID,
        		appInfo);
    }
}
