/*
 * Shows one pager page per widget on a watch, filling each page with text, an image, a progress
 * state or a Bluetooth-failure panel as the bound DataConnectionService calls back through the
 * WidgetClient methods. The activity binds in onStart, registers itself as a client, and unbinds
 * in onStop, while the service's static widgetIDs, prevImages, displaySize and displayShape supply
 * the data read here. Page views are created lazily by fillViews and kept in widgetViews, which
 * the inner adapter hands to the ViewPager. Taps and vertical flings become requests to the
 * service, and the selected widget ID is saved in preferences so the same page returns after a
 * restart.
 */
package com.lorraren.wear;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.wearable.activity.WearableActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorraren.R;

import java.util.ArrayList;

import name.raltelio.common.WidgetPacket;

/**
 * Acts as its own touch, page-change and insets listener, and as the client object the service
 * pushes content into.
 */
public class WearWidgetActivity
	extends WearableActivity
	implements
	View.OnTouchListener
	, ViewPager.OnPageChangeListener
	, View.OnApplyWindowInsetsListener
	, DataConnectionService.WidgetClient {

	private static final String TAG = "WearWidgetActivity";
	/**
	 * Read once from WearApp.DOLOG when the class loads; debug logs are guarded by it, but the
	 * warning in unbindConnection and the onActivityResult log are not.
	 */
	protected static final boolean DOLOG = WearApp.DOLOG.value;

	/**
	 * Set in onStart() and cleared once the window insets have been applied.
	 */
	public static boolean isStarting = false;

	/**
	 * True from the bindService call until setBound or unbindConnection clears it; while true,
	 * bindConnection will not start a second bind.
	 */
	private boolean isBinding = false;
	/**
	 * Last selected index whose widget had a cached image; only the onPageSelected log reads it.
	 */
	private int pagePosition = 0;
	private ViewPager viewPager;
	private WidgetPagerAdapter adapter;
	private GestureDetector gestureDetector;
	private SharedPreferences.Editor editor;
	private SharedPreferences settings;
	
	/**
	 * Widget ID, not page index, of the widget on screen; it maps to an index through
	 * DataConnectionService.widgetIDs, and is 0 when there are no widgets.
	 */
	private int currentWidgetID = 0;
	
	boolean ambientEnabled = false;
	private boolean inAmbient = false;
	/**
	 * Boxed values that serve as the getBoolean defaults in renewSettings, so these initial values
	 * only matter until a preference is stored.
	 */
	private Boolean ignoreCutouts = true;
	private Boolean cutoutMargin = false;
	private int background = Color.BLACK;
	private RelativeLayout btFailureView;
	private DataConnectionService.ClientConnection dataConnection = null;
	/**
	 * Page views in widget-index order; the adapter's count is this list's size, so each change is
	 * followed by notifyDataSetChanged.
	 */
	private ArrayList<View> widgetViews = new ArrayList<>();
	private OverlayView actionOverlay = null;

	/**
	 * Opens the private preference file holding last_widget_id, display_shape and the display
	 * settings read in renewSettings.
	 */
	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("com.lorraren_preferences", Context.MODE_PRIVATE);
	}
	
	@Override
	@SuppressLint("CommitPrefEdits")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DOLOG) Log.d(TAG, "onCreate");

		initUI();
		
		settings = getPrefs(this);
		// One editor is created here and reused for every later write; each write ends with apply.
		editor = settings.edit();
		
		// Shows the connecting message on page 0 before any bind; fillViews creates that first
		// page.
		showText(0, getString(R.string.status_connecting), getString(R.string.connecting_submessage));
	}

	@Override
	protected void onStart() {
		// Set before super.onStart so it is already true when insets are dispatched;
		// onApplyWindowInsets clears it.
		isStarting = true;
		super.onStart();
		
		// Settings are read before any image is drawn, because showImage sizes images from
		// ignoreCutouts and cutoutMargin.
		renewSettings();
		// Reset on every start. Ambient mode stays off until enableAmbient is called again.
		ambientEnabled = false;
		
		// Restores the widget saved by onStop, onPageSelected or updateCount; 0 if nothing was
		// saved.
		currentWidgetID = settings.getInt("last_widget_id", 0);
		if (DOLOG) Log.d(TAG, "onStart, currentWidgetID = " + currentWidgetID);
		Bitmap prevImage = null;
		// An IndexOutOfBoundsException from this lookup is ignored and leaves prevImage null, so
		// no cached image is drawn.
		try {
			prevImage = DataConnectionService.prevImages.get(currentWidgetID);
		} catch (IndexOutOfBoundsException e) { }
		if (prevImage != null) {
			// Converts the saved ID to a page index; -1 means the widget no longer exists, and the
			// cached image is then skipped.
			final int index = DataConnectionService.widgetIDs.indexOf(currentWidgetID);
			if (index > -1) {
				showImage(index, prevImage);
			}
		}
		// A surviving connection only needs re-registration and, with a phone connected, a
		// refresh; otherwise a new bind is started.
		if (isBound()) {
			dataConnection.service.addClient(this);
			if (isConnected()) {
				dataConnection.service.requestUpdate(false);
			}
		} else {
			bindConnection();
		}
	}

	@Override
	protected void onStop() {
		if (DOLOG) Log.d(TAG, "onStop");
		// Saves the selection before unbinding so the next onStart restores the same page.
		editor.putInt("last_widget_id", currentWidgetID).apply();

		// Hides the long-press overlay so it is not still shown when the activity returns.
		if (actionOverlay != null) {
			actionOverlay.setVisibility(View.GONE);
		}
		unbindConnection();
		super.onStop();
	}

	@Override
	public void onEnterAmbient(Bundle ambientDetails) {
		super.onEnterAmbient(ambientDetails);
		if (DOLOG) Log.d(TAG, "onEnterAmbient");
		// inAmbient feeds getWatchfaceID; with a phone connected, an update is requested after
		// each mode change.
		inAmbient = true;
		if (isConnected())
			dataConnection.service.requestUpdate(false);
	}
	
	@Override
	public void onExitAmbient() {
		super.onExitAmbient();
		if (DOLOG) Log.d(TAG, "onExitAmbient");
		inAmbient = false;
		if (isConnected())
			dataConnection.service.requestUpdate(false);
	}
	
	/**
	 *  Initialize user interface.
	 */

	private void initUI() {
		setContentView(R.layout.activity_main);
		adapter = new WidgetPagerAdapter();
		viewPager = findViewById(R.id.pager);
		viewPager.setAdapter(adapter);
		viewPager.setOnTouchListener(this);
		viewPager.addOnPageChangeListener(this);
		findViewById(R.id.layout_root).setOnApplyWindowInsetsListener(this);
		// Receives every touch the pager gets, forwarded from onTouch.
		gestureDetector = new GestureDetector(this, gestureListener);
	}

	/**
	 * Method indicating if we've got a service connection.
	 */
	private boolean isBound() {
		// Bound means the connection object exists and its service field is set; a connection
		// still waiting on bindService is not bound.
		return dataConnection != null && dataConnection.service != null;
	}
	/**
	 * Method whether we've got a connection to a phone.
	 */
	private boolean isConnected() {
		return isBound() && dataConnection.isConnected();
	}

	/**
	 * Bind to the data connection service.
	 */
	private void bindConnection() {
		if (DOLOG) Log.d(TAG, "bindConnection, isBound = " + isBound());
		// Skips while a bind is pending; a surviving connection object is reused, and bindService
		// runs only when that object has no service yet.
		if (!isBinding) {
			if (dataConnection == null) {
				dataConnection = new DataConnectionService.ClientConnection(WearWidgetActivity.this);
			}
			if (dataConnection.service == null) {
				isBinding = true;
				bindService(new Intent(getApplicationContext(), DataConnectionService.class), dataConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Unbind from data connection service (if bound or a bind is still pending).
	 */
	private void unbindConnection() {
		if (DOLOG) Log.d(TAG, "unbindConnection, isBound = " + isBound());
		// Also covers a bind that is still pending, so stopping before the service connects still
		// unbinds.
		if (isBound() || (isBinding && dataConnection != null)) {
			// Called by hand, since unbindService does not deliver onServiceDisconnected, so the
			// connection runs its disconnect handling.
			if (isBound())
				dataConnection.onServiceDisconnected(new ComponentName(getApplicationContext(), DataConnectionService.class));
			// Failures from unbindService are logged and ignored; the fields below are reset
			// either way.
			try {
				unbindService(dataConnection);
			} catch (Exception err) {
				Log.w(TAG, "Exception unbinding from service: " + err.getMessage());
			}
			// Clearing both fields makes the next onStart bind afresh.
			dataConnection = null;
			isBinding = false;
		}
	}
	
	/**
	 * Set current widget count, adjusting widget view list accordingly.
	 * @param newCount Required size of widgetViews list.
	 */
	@Override
	public void updateCount(int newCount) {
		// Only shrinks the list; it grows lazily in fillViews when content arrives for a higher
		// index. Example: 5 views and newCount 3 removes indices 4 and 3, then notifies the
		// adapter once.
		int currentIndex = getCurrentIndex();
		boolean needsNotify = false;
		while (widgetViews.size() > newCount) {
			widgetViews.remove(widgetViews.size() -1);
			needsNotify = true;
		}
		if (needsNotify && adapter != null)
			adapter.notifyDataSetChanged();

		// Re-selects the page of currentWidgetID; if that ID is gone, it falls back to page 0 and
		// the first remaining ID, or 0 when none remain, and saves that choice.
		final int i = DataConnectionService.widgetIDs.indexOf(currentWidgetID);
		if (i < 0) {
			setCurrentIndex(0);
			if (DataConnectionService.widgetIDs.size() == 0)
				currentWidgetID = 0;
			else {
				currentWidgetID = DataConnectionService.widgetIDs.get(0);
			}
			editor.putInt("last_widget_id", currentWidgetID).apply();
		} else if (i != currentIndex)
			setCurrentIndex(i);
	}
	
	/**
	 * Cause enough widget views to exist so that the index view can be accessed.
	 * Create the additional views if necessary.
	 * @param index Widget index whose view must exist.
	 */
	private void fillViews(int index) {
		// Example: with 1 view and index 3, pages 1, 2 and 3 are inflated, giving 4 views.
		if (index >= widgetViews.size()) {
			while (index >= widgetViews.size()) {
				if (DOLOG) Log.d(TAG, "fillViews " + widgetViews.size());
				// Not attached here; the adapter adds the view to the pager in instantiateItem.
				final View page = getLayoutInflater().inflate(R.layout.page_widget, viewPager, false);
				widgetViews.add(page);
			}
			if (adapter != null)
				adapter.notifyDataSetChanged();
			
			if (DOLOG) Log.v(TAG, "onPageSelected: saved currentWidgetID as " + currentWidgetID);
			// After growth, the pager moves to this page if it holds the current widget, since
			// that page may not have existed when the selection was restored.
			if (index < DataConnectionService.widgetIDs.size() && 
					currentWidgetID == DataConnectionService.widgetIDs.get(index)) {
				setCurrentIndex(index);
			}
		}
	}
	
	/**
	 * Show a textual message on the view.
	 * @param index Widget index of view that is shown.
	 * @param title The title of the message.
	 * @param message The message itself.
	 */
	@Override
	public void showText(int index, String title, String message) {
		if (DOLOG) Log.d(TAG, "showText " + index +": " + title);
		// Must run first so widgetViews.get(index) stays inside the list.
		fillViews(index);
		final View view = widgetViews.get(index);
		view.findViewById(R.id.text_area).setVisibility(View.VISIBLE);
		((TextView)view.findViewById(R.id.title)).setText(title);
		((TextView)view.findViewById(R.id.message)).setText(message);
		// Text replaces the image: the image is hidden but keeps its layout space, progress is
		// removed, and any Bluetooth-failure panel is hidden.
		view.findViewById(R.id.image).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.progress).setVisibility(View.GONE);
		if (btFailureView != null)
			btFailureView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Show a Bitmap on the view, sized to the display and the cutout settings.
	 * @param index Widget index of view that is shown.
	 * @param image The Bitmap to show.
	 */
	@Override
	public void showImage(int index, Bitmap image) {
		if (DOLOG) Log.d(TAG, "showImage " + index +": " + 
				(image == null ? "null" : image.getWidth() + " x " + image.getHeight()));

		fillViews(index);
		final View view = widgetViews.get(index);
		final ImageView imageView = view.findViewById(R.id.image);

		// A null image clears the view but leaves its visibility and size unchanged.
		imageView.setImageBitmap(image);
		if (image != null) {
			imageView.setVisibility(View.VISIBLE);
			final RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
			// Three sizings from displaySize, where x is width and y is height. For 320x290,
			// ignoring cutouts gives height 320 and bottomMargin -30; cutoutMargin gives topMargin
			// 30 and height 260; otherwise height is 290.
			if (ignoreCutouts) {
				layout.height = DataConnectionService.displaySize.x;
                layout.topMargin = 0;
                layout.bottomMargin = DataConnectionService.displaySize.y - DataConnectionService.displaySize.x;
			} else if (cutoutMargin) {
                layout.topMargin = DataConnectionService.displaySize.x - DataConnectionService.displaySize.y;
                layout.height = DataConnectionService.displaySize.y - layout.topMargin;
                layout.bottomMargin = 0;
			} else {
                layout.topMargin = 0;
                layout.height = DataConnectionService.displaySize.y;
                layout.bottomMargin = 0;
			}
			// Width keeps the bitmap's aspect ratio against the chosen height; e.g. a 400x320
			// bitmap with height 260 gets width 325.
			layout.width = (int) ((float) image.getWidth() / image.getHeight() * layout.height);
			imageView.setLayoutParams(layout);
			imageView.postInvalidate();
		}
		view.findViewById(R.id.text_area).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.progress).setVisibility(View.GONE);
		if (btFailureView != null)
			btFailureView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Show the view for providing feedback that an Action on an existing
	 * image is in progress.
	 * @param index Widget index of view that is shown.
	 */
	@Override
	public void showProgress(int index) {
		if (DOLOG) Log.d(TAG, "showProgress " + index);
		// Acts only when a cached image exists for the widget at this index; otherwise, including
		// an index outside widgetIDs, the page stays unchanged.
		Bitmap image = null;
		try {
			image = DataConnectionService.prevImages.get(DataConnectionService.widgetIDs.get(index));
		} catch (IndexOutOfBoundsException e) { }
		if (image != null) {
			fillViews(index);
			final View view = widgetViews.get(index);
			view.findViewById(R.id.image).setVisibility(View.VISIBLE);
			((ImageView)view.findViewById(R.id.image)).setImageBitmap(image);
			view.findViewById(R.id.text_area).setVisibility(View.INVISIBLE);
			// The old image stays visible under the progress indicator while the action runs.
			view.findViewById(R.id.progress).setVisibility(View.VISIBLE);
			if (btFailureView != null)
				btFailureView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Show a "Bluetooth Failure" view.
	 */
	@Override
	public void showBTFailure() {
		if (DOLOG) Log.d(TAG,"showBTFailure");
		// Inflated on first use, then only made visible again; each page's text and progress are
		// hidden, while images stay as they are.
		if (btFailureView == null) {
			inflateBTFailure();
		} else {
			btFailureView.setVisibility(View.VISIBLE);
		}
		for (int i = 0; i < widgetViews.size(); i++) {
			final View view = widgetViews.get(i);
			view.findViewById(R.id.text_area).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.progress).setVisibility(View.GONE);
		}
	}
	
	private int getCurrentIndex() {
		return viewPager.getCurrentItem();
	}
	
	/**
	 * Change displayed widget by showing the view for the new index.
	 * @param newIndex
	 */
	private void setCurrentIndex(int newIndex) {
		if (DOLOG) Log.i(TAG, "setCurrentIndex " + newIndex);
		// Notifying first lets the pager see pages added since its last update before it moves.
		if (adapter != null)
			adapter.notifyDataSetChanged();
		viewPager.setCurrentItem(newIndex);
	}

	@Override
	public int getCurrentWidgetID() {
		return currentWidgetID;
	}
	
	@Override
	public void setCurrentWidgetID(int widgetID) {
		currentWidgetID = widgetID;
	}
	
	/**
	 * onStart clears only this flag, so getWatchfaceID returns -1 again until this is called once
	 * more.
	 */
	public void enableAmbient() {
		ambientEnabled = true;
		setAmbientEnabled();
	}

	@Override
	public int getWatchfaceID() {
		// Returns -1 unless ambient was enabled through enableAmbient and the device is currently
		// in ambient mode.
		return 	ambientEnabled && inAmbient ? getCurrentWidgetID() : -1;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (DOLOG) Log.v(TAG, "onTouch, action=" + event.getAction());
		if (gestureDetector != null) {
			// A true result keeps the event from the pager's own handling, as for a handled single
			// tap.
			return gestureDetector.onTouchEvent(event);
		} else
			return false;
	}
	
	// LISTENER METHODS FOR INITIAL SWIPES AMONG IMAGES
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
	@Override
	public void onPageScrollStateChanged(int state) {}
	@Override
	public void onPageSelected(int index) {
		if (DOLOG) Log.d(TAG, "onPageSelected: from " + pagePosition + " to " + index);
		// The ID is saved rather than the index, because later lookups find the page through
		// widgetIDs.indexOf.
		currentWidgetID = DataConnectionService.widgetIDs.get(index).intValue();
		editor.putInt("last_widget_id", currentWidgetID).apply();
		if (DOLOG) Log.i(TAG, "onPageSelected: saved PREF_KEY_LAST_WIDGET_ID as " + currentWidgetID);

		// pagePosition moves only to pages with a cached image; lookup errors are ignored.
		try {
			Bitmap image = DataConnectionService.prevImages.get(DataConnectionService.widgetIDs.get(index));
			if (image != null)
				pagePosition = index;
		} catch (Exception e) { }
	}
	
	/**
	 * Determine the display shape from the window insets.
	 */
	@Override
	public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
		if (DOLOG) Log.i(TAG, "onApplyWindowInsets, isRound = " + insets.isRound());
		isStarting = false;
		
		// Shape comes from the insets; without a connection it goes straight to the service's
		// static field and preferences, otherwise the connection handles it.
		final String displayShape = insets.isRound() ? "round" : "rectangular";
		if (dataConnection == null) {
			DataConnectionService.displayShape = displayShape;
			putSetting("display_shape", displayShape);
		} else
			dataConnection.setDisplayShape(displayShape);
		
		return insets;
	}
	
	/**
	 * A pager adapter that gives the WearWidgetActivity control over what widget
	 * view to be show on the screen.
	 */
	public class WidgetPagerAdapter extends PagerAdapter {
		/**
		 * The count follows widgetViews, so a page exists only after fillViews has created its
		 * view.
		 */
		@Override
		public int getCount() {
			return widgetViews.size();
		}
		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			if (DOLOG) Log.d(TAG, "instantiateItem() [position: " + position + "]");
			// Reuses the stored view instead of creating one; destroyItem only detaches it, so its
			// content persists between visits.
			final View view = widgetViews.get(position);
			container.addView(view);
			return view;
		}

	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        return view == object;
	    }

	    @Override
	    public void destroyItem(ViewGroup container, int position, Object view) {
			if (DOLOG) Log.d(TAG, "destroyItem() [position: " + position + "]");
	        container.removeView((View)view);
	    }
	}
	
	/**
	 * Receiver that only logs the intents it gets.
	 */
	public static class ResetReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
	        if (DOLOG) Log.v(TAG, "ResetReceiver.onReceive: " + intent);
	    }
	}

	private void inflateBTFailure() {
		if (DOLOG) Log.i(TAG, "inflateBTFailure");
		// The layout follows the service's displayShape, which onApplyWindowInsets sets; inflate
		// with attach true returns the parent, so btFailureView holds the bt_failure_area
		// container.
		final int id = DataConnectionService.displayShape.equals("round") 
				? R.layout.bt_failure_round : R.layout.bt_failure_rect;
		final ViewGroup parent = findViewById(R.id.bt_failure_area);
		btFailureView = (RelativeLayout) getLayoutInflater().inflate(id, parent, true);
		btFailureView.findViewById(R.id.backup_clock).setVisibility(View.INVISIBLE);
		btFailureView.findViewById(R.id.backup_date).setVisibility(View.GONE);
		((TextView)btFailureView.findViewById(R.id.bt_lost)).setText(R.string.bt_lost);
	}

	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public void onLongPress(MotionEvent e) {
			// Looked up on each long press and kept in actionOverlay so onStop can hide it.
			actionOverlay = findViewById(R.id.action_overlay);
			actionOverlay.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
			actionOverlay.setVisibility(View.VISIBLE);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (DOLOG) Log.d(TAG, "onSingleTapUp, " + e.getX() + "," + e.getY());
			// Without a phone connection, taps are not consumed and show no progress.
			if (!isConnected()) return false;

			final int index = viewPager.getCurrentItem();
			widgetViews.get(index).performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
			showProgress(index);
			// Sends the page index with the tap's coordinates in the pager's view space.
			dataConnection.service.sendTap(index, e.getX(), e.getY());
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (DOLOG) Log.d(TAG, "onFling, velocityY=" + velocityY);
			// Only mostly vertical flings count: vertical speed above 400 and horizontal below 400
			// pixels per second. E.g. (100, -900) sends a packet, (500, -900) does not.
			if (Math.abs(velocityY) > 400 && Math.abs(velocityX) < 400) {
				try {
					if (isConnected()) {
						final WidgetPacket packet = new WidgetPacket("action_swipe");
						packet.index = viewPager.getCurrentItem();
						// A missing ID throws here, and the catch drops the whole fling.
						packet.id = DataConnectionService.widgetIDs.get(packet.index);
						packet.items.put("extra_x", Math.round(velocityX));
						packet.items.put("extra_y", Math.round(velocityY));
						widgetViews.get(packet.index).performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
						showProgress(packet.index);
						dataConnection.service.sendPacket(packet);
						viewPager.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					}
				} catch (Exception ignore) { }
			}
			// Always false, so a fling is never reported as consumed.
			return false;
		}
	};

	@Override
	public void setBound(boolean bound) {
		// Ends the pending-bind state whatever the argument; isBound reads the connection's
		// service field instead.
		isBinding = false;
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void putSetting(String key, Object data) {
		// Only Integer and String are stored; other types return before apply and write nothing.
		if (data instanceof Integer ) {
			editor.putInt(key, (Integer) data);
		} else if (data instanceof String) {
			editor.putString(key, (String) data);
		} else
			return;
		
		editor.apply();
	}

	@Override
	public void renewSettings() {
		// The current fields serve as defaults, so a missing key keeps the previous value.
		ignoreCutouts = settings.getBoolean("ignore_cutouts", ignoreCutouts);
		cutoutMargin = settings.getBoolean("cutout_margin", cutoutMargin);
		if (DOLOG) Log.d(TAG, "renewSettings, ignoreCutouts " 
				+ ignoreCutouts + ", cutoutMargin " +
				cutoutMargin);
		background = settings.getInt("background_color_value", background);
		// Applies the background colour to the whole window behind the pages.
		getWindow().setBackgroundDrawable(new ColorDrawable(background));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
		switch (requestCode) {
			// The resolution's request code resets the service's connection, but only while bound.
			case DataConnectionService.MESSAGE_RESOLVE_ERROR:
				if (isBound()) {
					dataConnection.service.resetConnection();
				}
				break;
		}
	}
}
