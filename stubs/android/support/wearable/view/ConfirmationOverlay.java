/*
 * Stand-in for android.support.wearable.view.ConfirmationOverlay of the Wearable Support Library,
 * which no registry serves: a confirmation laid over an activity's window for a moment (green for
 * success, red for failure), which then goes away and tells its listener.
 */
package android.support.wearable.view;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

public class ConfirmationOverlay {
    /** The type the project passes as the literal 1. */
    private static final int FAILURE_ANIMATION = 1;
    private static final long DURATION = 1000;

    public interface OnAnimationFinishedListener {
        void onAnimationFinished();
    }

    private int type = 0;
    private OnAnimationFinishedListener listener;

    public ConfirmationOverlay setType(int type) {
        this.type = type;
        return this;
    }

    public ConfirmationOverlay setFinishedAnimationListener(OnAnimationFinishedListener listener) {
        this.listener = listener;
        return this;
    }

    public void showOn(Activity activity) {
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        final View overlay = new View(activity);
        overlay.setBackgroundColor(type == FAILURE_ANIMATION ? 0xffc62828 : 0xff2e7d32);
        overlay.setClickable(true);
        decor.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                decor.removeView(overlay);
                if (listener != null) {
                    listener.onAnimationFinished();
                }
            }
        }, DURATION);
    }
}
