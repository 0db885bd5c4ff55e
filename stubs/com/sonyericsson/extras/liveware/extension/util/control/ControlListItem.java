/*
 * Stands in for ControlListItem of Sony's SmartExtension Utils library (served by no registry):
 * one item of a list or gallery in a layout shown on the watch.
 */
package com.sonyericsson.extras.liveware.extension.util.control;

import android.os.Bundle;

public class ControlListItem {
    /** Id of the list view in the shown layout. */
    public int layoutReference;
    /** Layout of the item itself. */
    public int dataXmlLayout;
    public int listItemId = -1;
    public int listItemPosition = -1;
    /** Values for views of the item layout, each with its "layout_reference". */
    public Bundle[] layoutData;
}
