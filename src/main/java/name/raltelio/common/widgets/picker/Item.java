/*
 * Groups the widget entries of one installed package under a single entry that shows the package's
 * icon and, normally, its application label. AppWidgetPickerActivity fills the list through
 * getItems and then calls sort to order the entries by name, ignoring case.
 */
package name.raltelio.common.widgets.picker;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

// Class which contain list of SubItem
public class Item extends SubItem {
    private final ArrayList<SubItem> fItems = new ArrayList<SubItem>();
    private ApplicationInfo fAppInfo;

    /**
     * Throws NameNotFoundException if the package is not installed, and the picker then leaves the
     * package out.
     */
    public Item(PackageManager pkgMgr, String pkgName) throws PackageManager.NameNotFoundException {
        super(pkgMgr);
        fAppInfo = pkgMgr.getApplicationInfo(pkgName, 0);
    }

    @Override
    public String toString() {
        return (fAppInfo == null) ? "null" : fAppInfo.toString();
    }

    /** Return SubItem list contain by the item */
    public ArrayList<SubItem> getItems() {
        return fItems;
    }

    /**
     * For example, a package with one child named "Clock" is shown as "Clock"; with none or with
     * two or more children, the entry shows the application label.
     */
    @Override
    public String getName() { // Return the application label; if there is only one
        // appwidget, return name of appwidget
        return (fItems.size() == 1) ? fItems.get(0).getName()
                : fPkgMgr.getApplicationLabel(fAppInfo).toString();
    }

    @Override
    public Drawable getImage() {
        return fPkgMgr.getApplicationIcon(fAppInfo);
    }

    public String getPackageName() {
        return fAppInfo.packageName;
    }

    /**
     * Orders the children in place and ignores case, so "alarm" sorts before "Clock".
     */
    public void sort() {
        Collections.sort(fItems, new Comparator<SubItem>() {
            @Override
            public int compare(SubItem object1, SubItem object2) {
                return object1.getName().compareToIgnoreCase(object2.getName());
            }
        });
    }
}
