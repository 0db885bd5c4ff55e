/*
 * Builds a clickable vertical layout that holds an icon view above a white, centred text view;
 * setIcon and setLabel fill them from resources.
 */
package com.lorraren.common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A full-page action on the watch: a large round icon with its label beneath, both centred.
 */
public class WearActionButton extends LinearLayout {
    private final ImageView icon;
    private final TextView label;

    public WearActionButton(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);

        // 72 density-independent pixels are rounded to device pixels, so at density 1.5 the icon
        // is 108 by 108.
        int size = Math.round(72 * context.getResources().getDisplayMetrics().density);
        icon = new ImageView(context);
        addView(icon, new LayoutParams(size, size));

        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        // Wrap content keeps the label as wide as its text, and the layout's centre gravity
        // centres it.
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setIcon(int resId) {
        icon.setImageResource(resId);
    }

    public void setLabel(int resId) {
        label.setText(resId);
    }
}
