package name.raltelio.common.widgets.resize;

import android.view.View;
import android.view.ViewConfiguration;

/**
 * Watches a view for a long press: once posted, the view's performLongClick runs after the
 * system's long-press timeout unless the press is cancelled first.
 */
public class CheckLongPressHelper {
    private final View view;
    private boolean hasPerformedLongPress;
    private final Runnable checkForLongPress = new Runnable() {
        @Override
        public void run() {
            if (view.getParent() != null && view.hasWindowFocus() && !hasPerformedLongPress) {
                hasPerformedLongPress = view.performLongClick();
            }
        }
    };

    public CheckLongPressHelper(View view) {
        this.view = view;
    }

    public void postCheckForLongPress() {
        hasPerformedLongPress = false;
        view.removeCallbacks(checkForLongPress);
        view.postDelayed(checkForLongPress, ViewConfiguration.getLongPressTimeout());
    }

    public void cancelLongPress() {
        hasPerformedLongPress = false;
        view.removeCallbacks(checkForLongPress);
    }

    public boolean hasPerformedLongPress() {
        return hasPerformedLongPress;
    }
}
