/*
 * Stand-in for android.support.wearable.view.WatchViewStub of the Wearable Support Library, which
 * no registry serves. The project uses it only as a parent ViewGroup that gives inflated layouts
 * their layout parameters, so it is a plain FrameLayout.
 */
package android.support.wearable.view;

import android.content.Context;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {
    public WatchViewStub(Context context) {
        super(context);
    }
}
