/*
 * Shows each configured widget as an image in a watch gallery list and forwards taps and vertical
 * swipes to the bound WidgetService. onStart reads the preferences and registers the listener.
 * onResume shows the layout, rebuilds the list and either binds the service or shows a helper
 * image. The service pushes bitmaps through update, which fits them to the screen, caches them in
 * the static widgetImages map and resends the matching list item. onPause and onStop release the
 * binding and the listener, and low-power mode changes the update intervals and can block touch
 * input.
 */
package com.lorraren.sony;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.control.ControlListItem;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;
import com.lorraren.R;
import com.lorraren.SettingsActivity;
import com.lorraren.WearableApp;
import com.lorraren.WidgetHostView;
import com.lorraren.WidgetHostWrapper;
import com.lorraren.WidgetService;

import name.raltelio.common.BaseApp;

public class WearableControlExtension extends ControlExtension implements WearableApp.WearableInterface,
        SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Static, yet assigned in the constructor from the runtime class name, so it holds the name of
	 * the most recently constructed instance's class.
	 */
	private static String TAG;
    private static final String POSITION_KEY = "sw2_last_position";
	private static final BaseApp.LogFlag DOLOG = WearableApp.DOLOG;
	
	/**
	 * Keyed by widget id and filled in update. onTouch needs the entry for the shown widget to map
	 * watch coordinates back to widget coordinates, so a tap arriving before that widget's first
	 * update is ignored.
	 */
	private SparseArray<WidgetHostView.ResizeSpec> resizeSpecs = new SparseArray<WidgetHostView.ResizeSpec>();
    /**
     * Index into widgetIDs of the gallery item on screen; persisted under POSITION_KEY so it
     * survives restarts.
     */
    private int lastKnownPosition = 0;
    private static final int MENU_REFRESH = 0;
	/**
	 * These defaults are replaced in the constructor by the dimension resources.
	 */
	private int sw2Width = 220;
	private int sw2Height = 176;
	private SharedPreferences settings = null;
	private Resources resources = null;

    private WidgetService.BoundConnection serviceConnection;
	/**
	 * Once reloadWidgetList has run this never has zero length.
	 */
	public static int[] widgetIDs = new int[0];
	private boolean isBound = false;
	private boolean bindRequested = false;

	public static SparseArray<Bitmap> widgetImages = new SparseArray<Bitmap>();
	private Bundle[] menuItems;
	private boolean isInLowPower = false;
	private boolean shouldUseLowPower = false;
	private boolean lpmNoTouch = true;
	/**
	 * Seconds as a string, parsed on each interval query; "60" gives a maximum of 60000 ms and a
	 * minimum of min(5000, 60000) = 5000 ms.
	 */
	private String lpmInterval = "60";
	
	public WearableControlExtension(Context context, String hostAppPackageName) {
        super(context, hostAppPackageName);
        TAG = getClass().getSimpleName();
        if (DOLOG.value) Log.d(TAG, "constructor, hostAppPackageName = " + hostAppPackageName);
        
        resources = context.getApplicationContext().getResources();
        settings = BaseApp.getSharedPrefs(context);
        sw2Width = resources.getDimensionPixelSize(R.dimen.smart_watch_2_control_width);
        sw2Height = resources.getDimensionPixelSize(R.dimen.smart_watch_2_control_height);
        
        // Only when the host package differs from this app's own package is a service connection
        // created and the interface activated; otherwise serviceConnection stays null.
        if (!context.getPackageName().equals(hostAppPackageName)) {
            serviceConnection = new WidgetService.BoundConnection(this);
            WearableApp.activate(context, getKey(), true);
        }
        
        // One-entry menu shown by the options key; its id MENU_REFRESH makes onMenuItemSelected
        // rerun onResume.
        menuItems = new Bundle[1];
        menuItems[0] = new Bundle();
        menuItems[0].putInt("menuItemId", MENU_REFRESH);
        menuItems[0].putString("menuItemIcon", ExtensionUtils.getUriString(mContext, R.drawable.ic_sw2_refresh));
	}

	@Override
	public boolean equals(Object obj) {
		// Every instance compares equal to any other WearableControlExtension, whatever its fields
		// hold.
		return obj instanceof WearableControlExtension;
    }

	@Override
	public void onStart() {
		if (DOLOG.value) Log.d(TAG, "onStart");
		shouldUseLowPower = settings.getBoolean("sw2_lpm", resources.getBoolean(R.bool.pref_sw2_lpm_default));
	    lastKnownPosition = settings.getInt(POSITION_KEY, 0);
        // The listener is registered only afterwards, so the two low-power values are loaded by
        // calling it directly.
        if (shouldUseLowPower) {
        	onSharedPreferenceChanged(settings, "sw2_lpm_no_touch");
            onSharedPreferenceChanged(settings, "sw2_lpm_interval");
        }
        settings.registerOnSharedPreferenceChangeListener(this);
		WidgetService.startIfNeeded(mContext);
	}
	
    @Override
    public void onResume() {
    	if (DOLOG.value) Log.d(TAG, "onResume");
        showLayout(R.layout.sw2_gallery, null);
        reloadWidgetList();
        isInLowPower = false;
	    
        // The boolean stored under getKey() decides whether to bind. When it is false, the helper
        // drawable is pushed as widget 0, which only shows if widgetIDs contains 0, as it does
        // after an empty list is padded.
        if (settings.getBoolean(getKey(), false)) {
    	    Intent startIntent = new Intent(mContext, WidgetService.class);
    	    mContext.bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    	    bindRequested = true;
        } else {
        	BitmapDrawable helper = (BitmapDrawable) resources.getDrawable(R.drawable.helper_widget_sw);
        	Bitmap widgetImage = helper.getBitmap();
        	widgetImage.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        	update(widgetImage, 0);
        }
    }
    
	@Override
	public void reloadWidgetList() {
		widgetIDs = SettingsActivity.getWidgetList(settings, getKey());
		if (DOLOG.value) Log.d(TAG, "reloadWidgetList: " + widgetIDs);
		// An empty list becomes one slot holding id 0, so the gallery always has at least one
		// item.
		if (widgetIDs.length == 0) {
			widgetIDs = new int[1];
		}


		// Builds a pipe-delimited id string so membership can be tested by substring. Ids 3 and 12
		// give "|3|12|"; searching "|1|" fails, so the delimiters stop 1 from matching 12.
		StringBuilder widgetList = new StringBuilder("|");
		for (int id : widgetIDs) {
			widgetList.append(id).append('|');
			if (widgetImages.indexOfKey(id) < 0) {
				widgetImages.put(id, createLoadingImage(id));
			}
		}
		// drop cached images of widgets no longer in the list
		for (int i = widgetImages.size()-1 ; i >= 0 ; --i) {
			if (widgetList.indexOf("|" + widgetImages.keyAt(i) + "|") < 0) {
				widgetImages.removeAt(i);
			}
		}
		// Clamps the saved position to the last index; with length at least 1, a non-negative
		// position stays non-negative.
		while (lastKnownPosition >= widgetIDs.length) {
			--lastKnownPosition;
		}
		sendListCount(R.id.gallery, widgetIDs.length);
		sendListPosition(R.id.gallery, lastKnownPosition);
	}
	
	private Bitmap createLoadingImage(int id) {
		if (DOLOG.value) Log.d(TAG, "createLoadingImage, id = " + id);
       	// The label stays empty when AppWidgetInfo throws IllegalArgumentException.
       	String text = "";
       	
       	try {
       		WidgetHostWrapper.AppWidgetInfo info = new WidgetHostWrapper.AppWidgetInfo(mContext, id);
       		text = info.providerInfo.label;
       	} catch (IllegalArgumentException e) {
       		// unknown widget: leave the label empty
       	}
       	Paint textPaint = new Paint(Paint.SUBPIXEL_TEXT_FLAG);
       	textPaint.setColor(Color.WHITE);
       	textPaint.setTextAlign(Paint.Align.CENTER);
        Bitmap result = Bitmap.createBitmap(sw2Width, sw2Height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(result);
    	canvas.drawColor(Color.BLACK);
    	float textSize = (float)resources.getDimensionPixelSize(R.dimen.smart_watch_2_text_size_large);
    	textPaint.setTextSize(textSize);
        // Draws the label baseline one large text height above centre and "loading" one medium
        // text height below it. For example, height 176 with size 30 puts the label at y = 88 - 30
        // = 58.
        canvas.drawText(text, sw2Width/2, sw2Height/2-textSize, textPaint);
    	textSize = (float)resources.getDimensionPixelSize(R.dimen.smart_watch_2_text_size_medium);
    	textPaint.setTextSize(textSize);
        canvas.drawText(resources.getString(R.string.loading_ellipses), sw2Width/2, sw2Height/2+textSize, textPaint);
		return result;
	}
	
    @Override
    public void onRequestListItem(int layoutReference, int listItemPosition) {
    	if (DOLOG.value) Log.d(TAG, "onRequestListItem, listItemPosition = " + listItemPosition);
        // -1 in either argument means there is no target, so nothing is sent.
        if (layoutReference != -1 && listItemPosition != -1) {
	    	if (layoutReference == R.id.gallery) {
	    		ControlListItem item = createListItem(listItemPosition);
	    		if (item != null) {
	    			sendListItem(item);
	    		}
	    	}
        }
    }

    private ControlListItem createListItem(int position) {
		if (DOLOG.value) Log.d(TAG, "createListItem, position = " + position);
        ControlListItem item = new ControlListItem();
        item.layoutReference = R.id.gallery;
        item.dataXmlLayout = R.layout.sw2_gallery_item;
        item.listItemPosition = position;
        
        Bundle imageBundle = new Bundle();
        imageBundle.putInt("layout_reference", R.id.widget_image);
        // A position beyond widgetIDs gets neither an id nor a data_uri, so its image slot is left
        // without data.
        if (position < widgetIDs.length) {
        	item.listItemId = widgetIDs[position];
        	// The watch fetches the image from this content URI, keyed by widget id.
        	imageBundle.putString("data_uri", "content://com.lorraren.sony.imageprovider/" + item.listItemId);
        }
        
        item.layoutData = new Bundle[1];
        item.layoutData[0] = imageBundle;
        
        return item;
    }
    
    @Override
    public void onListItemSelected(ControlListItem listItem) {
		if (DOLOG.value) Log.d(TAG, "onListItemSelected, listItem = " + listItem);
        super.onListItemSelected(listItem);
        if (DOLOG.value) Log.d(TAG, "onListItemSelected() - position " + listItem.listItemPosition);
        // Saved with apply so the next onStart restores the same item.
        lastKnownPosition = listItem.listItemPosition;
        settings.edit().putInt(POSITION_KEY, lastKnownPosition).apply();
    }

	@Override
	public void onPause() {
		if (DOLOG.value) Log.d(TAG, "onPause");
		// Notifies the connection as if the service had disconnected, then unbinds only when a
		// bind was actually requested, so unbindService is not called without a matching
		// bindService.
		if (isBound) {
			serviceConnection.onServiceDisconnected(new ComponentName(mContext, WidgetService.class));
		}
		if (bindRequested) {
			mContext.unbindService(serviceConnection);
			bindRequested = false;
		}
	}
	
	@Override
	public void onStop() {
		if (DOLOG.value) Log.d(TAG, "onStop");
		WidgetService.startIfNeeded(mContext);
        settings.unregisterOnSharedPreferenceChangeListener(this);
	}

    private long touchDown = 0;
    
    @Override
    public void onTouch(ControlTouchEvent event) {
        if (DOLOG.value) Log.v(TAG, "onTouch " + event.getAction());
        
        // Touch is dropped in low power when the no-touch preference is set, and also when the
        // position does not index widgetIDs.
        if (isInLowPower && lpmNoTouch) return;
        if (lastKnownPosition < 0 || lastKnownPosition >= widgetIDs.length) return;
        int x = event.getX();
        int y = event.getY();

        switch (event.getAction()) {
            case 0:	// press
                touchDown = System.currentTimeMillis();
            	break;
            case 2:	// release
        		long touchUp = System.currentTimeMillis();
        		// A release within 180 ms of the press counts as a tap. For example, a press at
        		// 1000 and a release at 1150 gives 150 < 180, so it is a tap; longer presses are
        		// dropped, and touchDown is reset either way.
        		if (touchUp - touchDown < 180) {
        			if (DOLOG.value) Log.v(TAG, "tap " + x + " " + y);
        			WidgetHostView.ResizeSpec resizeSpec = resizeSpecs.get(widgetIDs[lastKnownPosition]);
        			if (resizeSpec == null) return;
					startVibrator(10, 0, 1);
			        // Reverses the fit done in update: divide by the scale, then subtract the
			        // offset. For example, x = 110, scale 0.5 and offset 20 give 220 - 20 = 200.
			        x = Math.round(((float)x)/resizeSpec.scale) - resizeSpec.x;
			        y = Math.round(((float)y)/resizeSpec.scale) - resizeSpec.y;
			    	
			    	if (isBound) serviceConnection.tap(lastKnownPosition, x, y);
        		}
        		touchDown = 0;
            	break;
            default:
            	break;
        }
    }
    
    @Override
    public void onSwipe(int direction) {
        if (DOLOG.value) Log.d(TAG, "onSwipe " + direction);
        if (isInLowPower && lpmNoTouch) {
        	// do nothing
        } else {
	        if (isBound) {
	        	// Direction 0 is sent as a -1 vertical swipe and direction 1 as +1, both for the
	        	// current widget; only those two vibrate.
	        	switch (direction) {
	        	case 0:
	        		startVibrator(100, 0, 1);
	        		serviceConnection.swipeV(lastKnownPosition, -1);
	        		break;
	        	case 1:
	        		startVibrator(100, 0, 1);
        			serviceConnection.swipeV(lastKnownPosition, 1);
	        		break;
	        	}
	        }
            // The swipe is passed to super whether or not the service is bound.
            super.onSwipe(direction);
        }
    }

    @Override
    public void onKey(int action, int keyCode, long timeStamp) {
        if (DOLOG.value) Log.d(TAG, "onKey()");
        
        // Only key release (action 1) of key code 8 opens the menu.
        if (action == 1) {	// key released
            switch (keyCode) {
                case 8:	// options key
                    showMenu(menuItems);
                break;
            }
        }
    }
    
    @Override
    public void onMenuItemSelected(int menuItem) {
        if (DOLOG.value) Log.d(TAG, "onMenuItemSelected() - menu item " + menuItem);
        if (menuItem == MENU_REFRESH) {
            onResume();
        }
    }

	@Override
	public void update(Bitmap image, int widgetId) {
		if (DOLOG.value) Log.d(TAG, "onUpdate: " + widgetId);
		int i= 0;
		// Linear search for the widget's list position; i ends at the array length when the id is
		// absent.
		for (; i < widgetIDs.length && widgetId != widgetIDs[i]; ++i) {}

		// A null image, or an id not in the current list, is ignored without caching anything.
		if (image == null || i >= widgetIDs.length) return;
		
		Bitmap scaled = Bitmap.createBitmap(sw2Width, sw2Height, Bitmap.Config.RGB_565);
		scaled.setDensity(mBitmapOptions.inDensity);
		
		// The same ResizeSpec object is passed to prepareBitmap on every update for this widget,
		// and it is the one onTouch reads when mapping taps.
		WidgetHostView.ResizeSpec resizeSpec = resizeSpecs.get(widgetId);
		if (resizeSpec == null) {
			resizeSpec = new WidgetHostView.ResizeSpec().setConfig(Bitmap.Config.RGB_565);
			resizeSpecs.put(widgetId, resizeSpec);
		}
		
		Canvas canvas = new Canvas(scaled);
		image = WearableApp.prepareBitmap(image, new Point(sw2Width, sw2Height), resizeSpec);
		canvas.drawBitmap(image, 0, 0, null);
		widgetImages.put(widgetId, image);
    	// Resends only the item at the found position.
    	sendListItem(createListItem(i));
		// throttle updates sent to the watch
		try{Thread.sleep(500);}catch(InterruptedException e){e.printStackTrace();}
	}

	@Override
	public int getWidth() {
		return sw2Width;
	}
	
	@Override
	public int getHeight() {
		return sw2Height;
	}
	
	@Override
	public long getMinInterval() {
		// In low power the minimum is capped at 5000 ms and the maximum follows the configured
		// seconds; otherwise updates fall between 200 and 500 ms.
		return isInLowPower ?
				Math.min(5000, Integer.parseInt(lpmInterval)*1000) :
				200;
	}

	@Override
	public long getMaxInterval() {
		return isInLowPower ?
				Integer.parseInt(lpmInterval)*1000 :
				500;
	}

	@Override
	public void clearDisplay() {
        // A freshly created bitmap is zero-filled, which in RGB_565 is black, so this blanks the
        // screen.
        showBitmap(Bitmap.createBitmap(sw2Width, sw2Height, Bitmap.Config.RGB_565));
	}
	
	@Override
	public boolean isConnected() {
		return SonyCommon.isConnected;
	}

	@Override
	public boolean isUpdating() {
		return isConnected();
	}

	@Override
	public boolean validate(Context context) {
		// Requires both the shared Sony checks and an installed package named
		// "com.sonymobile.smartconnect.smartwatch2".
		if (!SonyCommon.validate(context)) return false;
		try {
			context.getPackageManager().getPackageInfo("com.sonymobile.smartconnect.smartwatch2", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	public boolean showDialog(Context context, int dialogId, DialogInterface.OnDismissListener onDismissListener) {
		return SonyCommon.showInterfaceDialog(context, dialogId);
	}
	
	@Override
	public String getKey() {
		return "sony_sw2";
	}
	
	@Override
	public String toString() {
		return resources.getString(R.string.sony_sw2_short_name);
	}
	
	@Override
	public String getFullName() {
		return resources.getString(R.string.sony_sw2_long_name);
	}
	
	@Override
	public void onBound(boolean bound) {
		isBound = bound;
	}
	
	@Override
	public void startInterface() {
		// Nothing to do
	}

	@Override
	public void stopInterface() {
		// Nothing to do
	}
	
	@Override
	public void onActiveLowPowerModeChange(boolean enabled) {
		super.onActiveLowPowerModeChange(enabled);
		if (DOLOG.value) Log.d(TAG, "onActiveLowPowerModeChange: " + enabled);
		isInLowPower = enabled;
		// Entering low power with the preference enabled asks the service to refresh this
		// interface's widgets.
		if (isInLowPower && shouldUseLowPower) {
			WidgetService.refresh(getKey());
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (DOLOG.value) Log.d(TAG, "onSharedPreferenceChanged: " + key);
        if (key.equals("sw2_lpm")) {
        	boolean newLPM = sharedPreferences.getBoolean(key, shouldUseLowPower);
        	// Only an actual change of the flag updates it and calls stopRequest.
        	if (newLPM != shouldUseLowPower) {
        		shouldUseLowPower = newLPM;
        		stopRequest();
        	}
        } else if (key.equals("sw2_lpm_no_touch")) {
        	lpmNoTouch = settings.getBoolean("sw2_lpm_no_touch", lpmNoTouch);
        } else if (key.equals("sw2_lpm_interval")) {
        	lpmInterval = settings.getString("sw2_lpm_interval", lpmInterval);
        }
	}

	@Override
	public boolean shouldUpdate(int widgetId) {
		// In low power only the widget on screen is updated. A position outside widgetIDs throws,
		// and then every widget is allowed.
		if (isInLowPower) {
			try {
				return widgetId == widgetIDs[lastKnownPosition];
			} catch (ArrayIndexOutOfBoundsException e) {
				return true;
			}
		} else {
			return true;
		}
	}
}
