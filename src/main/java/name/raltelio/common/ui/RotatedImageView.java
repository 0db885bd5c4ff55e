/*
 * Image view that draws its content rotated by degrees around a pivot (cX, cY), centered by
 * default.
 */
package name.raltelio.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RotatedImageView extends ImageView {
	public float degrees = 0f;
	/**
	 * NaN means unset: the first onDraw sets it to the view center and keeps it, so later size
	 * changes do not move the pivot.
	 */
	public float cX = Float.NaN;
	public float cY = Float.NaN;

	public RotatedImageView(Context context) {
		super(context);
		init(context);
	}

	public RotatedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RotatedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.CENTER_INSIDE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (Float.isNaN(cX)) {
			cX = getWidth() / 2f;
		}
		if (Float.isNaN(cY)) {
			cY = getHeight() / 2f;
		}
		// save and restore confine the rotation to this view's own drawing.
		canvas.save();
		canvas.rotate(degrees, cX, cY);
		super.onDraw(canvas);
		canvas.restore();
	}
}
