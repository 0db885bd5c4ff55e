/*
 * Auto-repeating button. A long press posts RepeatRunnable to the main-thread handler, which calls
 * the stored click listener and reposts itself every zoomSpeed ms (250 by default). Touch up or
 * cancel, key up, or disabling ends the repeat, and the width follows the height.
 */
package name.raltelio.common.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.e_2

class ZoomButton @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyle: Int = 0) : e_2(context, attrs, if (defStyle == 0) R.style.GrayTextFAB else defStyle), View.OnLongClickListener {

	private val handler = Handler(Looper.getMainLooper())
	private var longPressed = false
	/**
	 * A copy of the listener given to setOnClickListener, which RepeatRunnable calls on each
	 * repeat.
	 */
	private var clickListener: OnClickListener? = null
	private val repeatRunnable = RepeatRunnable()
	internal var zoomSpeed = 250L

	override fun dispatchUnhandledMove(focused: View, direction: Int): Boolean {
		clearFocus()
		return super.dispatchUnhandledMove(focused, direction)
	}

	override fun onTouchEvent(event: MotionEvent): Boolean {
		if (event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP) {
			this.longPressed = false
		}
		return super.onTouchEvent(event)
	}

	override fun setEnabled(enabled: Boolean) {
		if (!enabled) {
			this.isPressed = false
		}
		super.setEnabled(enabled)
	}

	override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
		this.longPressed = false
		return super.onKeyUp(keyCode, event)
	}

	override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
		if (h != oldh) {
			// Keeps the view square: a new height of 48 sets the width to 48.
			setWidth(h)
		}
	}

	override fun onLongClick(v: View): Boolean {
		this.longPressed = true
		handler.post(repeatRunnable)
		// Returning true consumes the long press, so no ordinary click follows on release.
		return true
	}

	override fun setOnClickListener(listener: OnClickListener?) {
		super.setOnClickListener(listener)
		this.clickListener = listener
	}

	private inner class RepeatRunnable : Runnable {

		override fun run() {
			// Each run checks both flags again, so clearing longPressed or disabling the button
			// stops further reposts.
			if (longPressed && isEnabled) {
				clickListener?.onClick(this@ZoomButton)
				handler.postDelayed(this, zoomSpeed)
			}
		}
	}

	init {
		this.setOnLongClickListener(this)
		this.gravity = Gravity.CENTER
	}
}
