package name.raltelio.common.ui;

import android.app.Activity;
import android.widget.TextView;

/**
 * Title for an activity decorated as a dialog. Its window has no title (FEATURE_NO_TITLE), so
 * the title is shown in the dialog_title view of its layout (R.layout.preference_based_dialog).
 */
public class CustomDialog {

	/**
	 * Shows the activity's current title. Call after setContentView.
	 */
	public static void initTitle(Activity activity) {
		setTitle(activity, activity.getTitle());
	}

	/**
	 * Shows the title in the layout's title view. Sets nothing on the activity itself, so an
	 * activity may call this from its own setTitle.
	 */
	public static void setTitle(Activity activity, CharSequence title) {
		final TextView titleView = (TextView) activity.findViewById(R.id.dialog_title);
		// no layout yet (a title set before setContentView): nothing to show it in
		if (titleView != null) {
			titleView.setText(title);
		}
	}
}
