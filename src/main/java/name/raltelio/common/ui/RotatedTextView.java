/*
 * Text view that draws its text turned a quarter turn, clockwise or counter-clockwise, about the
 * view center, changing side padding when the view is narrower than it is tall.
 */
package name.raltelio.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

public class RotatedTextView extends TextView {
	/**
	 * CW rotates by 90 degrees; any other value rotates by -90.
	 */
	public Path.Direction direction = Path.Direction.CW;
	private float density = 1f;

	public RotatedTextView(Context context) {
		super(context);
		init(context);
	}

	public RotatedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RotatedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		mWindowManager.getDefaultDisplay().getMetrics(displaymetrics);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int vWidth = getMeasuredWidth();
		int vHeight = getMeasuredHeight();
		if (vWidth < vHeight) {
			// For example, a view 40 wide and 100 tall with density 1 gets (40 - 100) / 2 = -30 as
			// its left and right padding.
			int padding = (int) (density * (vWidth - vHeight) / 2f);
			setPadding(padding, 0, padding, 0);
		}
		canvas.save();
		// The pivot uses integer halves of the width and height, so odd sizes round down.
		canvas.rotate(direction == Path.Direction.CW ? 90 : -90, getWidth() / 2, getHeight() / 2);
		super.onDraw(canvas);
		canvas.restore();
	}
}
