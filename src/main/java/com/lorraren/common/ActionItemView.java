package com.lorraren.common;

import android.content.Context;

/**
 * An action page of the watch's action overlay: an icon with its label, as WearActionButton.
 */
public class ActionItemView extends WearActionButton {
    public ActionItemView(Context context) {
        super(context);
    }
}
