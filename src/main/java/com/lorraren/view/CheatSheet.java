package com.lorraren.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * CheatSheet allows a {@link android.view.View} (or subclass) to provide a popup
 * containing text configured via setContentDescription().
 * <p>
 * <b>Usage:</b>
 * <pre>{@code
 * Button button = new Button(context);
 * CheatSheet.setup(button, youResourceStringID);
 * }</pre>
 */
public class CheatSheet {
    private static final int ESTIMATED_TOAST_HEIGHT_DIPS = 48;

    /**
     * Configures a view to expose a cheat sheet when long pressed.  This convenience
     * method supports the common case where the view has its content
     * description set and wishes to re-use the string for its toast.
     *
     * @param view the view
     */
    public static void setup(final View view) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false when there is no description leaves the long press unconsumed.
                return showCheatSheet(v, v.getContentDescription());
            }
        });
    }

    /**
     * Configures a view to expose a cheat sheet when long pressed.  This convenience
     * method supports the common case where the view has a content
     * description set, but the developer prefers to override it with a new
     * value.
     * <p>
     * If <code>textResId</code> is <code>0</code>, will crash.
     *
     * @param view the view
     * @param textResId a resource identifier for a string to use
     *     in the cheat sheet.
     */
    public static void setup(final View view, final int textResId) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The resource string is looked up again on every long press.
                return showCheatSheet(v, v.getContext().getString(textResId));
            }
        });
    }

    /**
     * Configures a view to expose a cheat sheet when long pressed.  This convenience
     * method supports the common case where the view has a content
     * description set, but the developer prefers to override it with a new
     * value.
     *
     * @param view the view
     * @param text a string to use in the cheat sheet.
     */
    public static void setup(final View view, final CharSequence text) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return showCheatSheet(v, text);
            }
        });
    }

    /**
     * Removes the cheat sheet from the given view.
     */
    public static void remove(View view) {
        view.setOnLongClickListener(null);
    }

    private static boolean showCheatSheet(View view, CharSequence text) {
        // Null or empty text shows nothing and returns false, so the long press falls through to
        // other handling.
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        final int[] screenPos = new int[2]; // origin is device display
        final Rect displayFrame = new Rect();
        view.getLocationOnScreen(screenPos);
        view.getWindowVisibleDisplayFrame(displayFrame);

        final Context context = view.getContext();
        final int viewWidth = view.getWidth();
        final int viewHeight = view.getHeight();
        final int viewCenterX = screenPos[0] + viewWidth / 2;
        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Converts dips to pixels, e.g. 48 * 2.0 density = 96 px.
        final int estimatedToastHeight = (int) (ESTIMATED_TOAST_HEIGHT_DIPS
                * context.getResources().getDisplayMetrics().density);

        final Toast cheatSheet = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        // A view closer to the top than one toast height gets its toast below it, since there is
        // no room above.
        final boolean showBelow = screenPos[1] < estimatedToastHeight;
        if (showBelow) {
            // Show below
            // Offsets are after decorations (e.g. status bar) are factored in
            cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    viewCenterX - screenWidth / 2,
                    screenPos[1] - displayFrame.top + viewHeight);
        } else {
            // Show above
            // Offsets are after decorations (e.g. status bar) are factored in
            cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    viewCenterX - screenWidth / 2,
                    screenPos[1] - displayFrame.top - estimatedToastHeight);
        }
        cheatSheet.show();
        return true;
    }
}
