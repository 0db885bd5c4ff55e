/*
 * Stands in for SmartWatchConst of Sony's SmartExtension Utils library (served by no registry):
 * the one constant this project reads.
 */
package com.sonyericsson.extras.liveware.extension.util;

import android.graphics.Rect;

public class SmartWatchConst {
    /** The part of the SmartWatch's 128x110 widget image where touches count. */
    public static final Rect ACTIVE_WIDGET_TOUCH_AREA = new Rect(24, 6, 104, 86);
}
