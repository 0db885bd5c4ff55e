package name.raltelio.common.ui;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * Long-press hints that show a view's label in a Toast positioned next to the view.
 */
public class CheatSheet {
	// todo: get a measured height so we can be more accurate
	private static final int ESTIMATED_TOAST_HEIGHT_DIPS = 48;

	/**
	 * Initialize an OnLongClick Listener on this single view to display the view's
	 * content description in a Toast.
	 * 
	 * @param view
	 *            the view to initialize.
	 */
	public static void setup(View view) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				return showCheatSheet(view, view.getContentDescription());
			}
		});
	}

	/**
	 * Initialize an OnLongClick Listener on this single view to display the resId as a message
	 * in a Toast.
	 * 
	 * @param view
	 *            the view to initialize.
	 * @param messageResId
	 *            the message to display in the Toast.
	 */
	public static void setup(View view, final int messageResId) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				return showCheatSheet(view, view.getContext().getString(messageResId));
			}
		});
	}

	/**
	 * Initialize an OnLongClick Listener on this single view to display the given CharSequence
	 * in a Toast.
	 * 
	 * @param view
	 *            the view to initialize.
	 * @param message
	 *            the message to display in the Toast.
	 */
	public static void setup(View view, final CharSequence message) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				return showCheatSheet(view, message);
			}
		});
	}

	/**
	 * Remove the long click cheat sheet from the given view. This should only be valid
	 * for views that you have called {@link #setup(View)} or {@link #setup(View, CharSequence)}
	 * on previously.
	 * 
	 * @param view
	 *            the view to remove the cheat sheet from.
	 */
	public static void remove(View view) {
		view.setOnLongClickListener(null);
	}

	private static boolean showCheatSheet(View view, CharSequence message) {
		// A null or empty message returns false, so the long click is not consumed.
		if (TextUtils.isEmpty(message)) {
			return false;
		}

		final int[] screenPos = new int[2]; // origin is device display
		final Rect displayFrame = new Rect(); // includes decorations (e.g. status bar)
		view.getLocationOnScreen(screenPos);
		// Vertical offsets subtract displayFrame.top because the toast is positioned within the
		// visible frame, not from the display origin.
		view.getWindowVisibleDisplayFrame(displayFrame);

		final Context context = view.getContext();
		final int width = view.getWidth();
		final int height = view.getHeight();
		// CENTER_HORIZONTAL measures x from the screen centre. A 100px view at x=600 on a 1080px
		// screen gives midX 650 and offset 110.
		final int midX = screenPos[0] + width / 2;

		final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		// Toast height estimate in pixels, e.g. 48dp at density 2 gives 96. Views whose top is
		// within this distance of the screen top get the toast below them; the rest get it above.
		final int estimatedToastHeight = (int) (ESTIMATED_TOAST_HEIGHT_DIPS * context.getResources()
		        .getDisplayMetrics().density);

		@SuppressWarnings("deprecation")
		Toast cheatSheet = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		if (screenPos[1] < estimatedToastHeight) {
			// If the item is close to the top of the screen, show below the view.
			cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, midX - screenWidth / 2,
			        screenPos[1] - displayFrame.top + height);
		}
		else {
			// Otherwise, show above the view.
			cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, midX - screenWidth / 2, screenPos[1]
			        - displayFrame.top - estimatedToastHeight);
		}
		cheatSheet.show();
		return true;
	}
}
