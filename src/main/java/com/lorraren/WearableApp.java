/*
 * Application class that sets up wearable device support. On creation it loads the supported
 * device keys, caches the crop preference and the activation set, and registers itself to hear
 * preference changes. Static helpers map device keys to WearableInterface implementations and list
 * the devices enabled in preferences. prepareBitmap trims near-blank edges from a bitmap and
 * scales the result, centred, to a target size. showPurchaseDialog offers an upgrade and starts
 * the purchase through a Channel. getEnabledDevices iterates supportedDevices, which is null until
 * onCreate assigns it.
 */
package com.lorraren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lorraren.common.NetworkInterface;
import com.lorraren.google.GlassInterface;
import com.lorraren.google.WearInterface;
import com.lorraren.samsung.GearProvider;
import com.lorraren.sony.WearableControlExtension;
import com.lorraren.sony.WearableWidgetExtension;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import name.raltelio.common.BaseApp;
import name.raltelio.common.Utility;
import name.raltelio.common.channel.Channel;

@SuppressLint("Registered")
public class WearableApp extends BaseApp 
									implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Common type returned by getDevice for each device key. The int ids passed to showDialog
	 * match the DIALOG_ constants declared below.
	 */
	public interface WearableInterface {
		public abstract void onBound(boolean status);
		public abstract void startInterface();
		public abstract void stopInterface();
		public abstract String getKey();
		public abstract String getFullName();
		@Override
		public abstract String toString();
		public abstract boolean isUpdating();
		public abstract boolean isConnected();
		public abstract void reloadWidgetList();
		public abstract boolean shouldUpdate(int widgetID);
		public abstract void update(Bitmap image, int widgetID);
		public abstract void clearDisplay();
		public abstract int getWidth();
		public abstract int getHeight();
		public abstract long getMinInterval();
		public abstract long getMaxInterval();
		/*
		 * request dialog from another activity
		 *
		 * @param context   parent Activity
		 * @param id        request dialog id
		 * @param listener  listener to notify when dialog is dismissed
		 */
		public abstract boolean showDialog(Context context, int id,
										   DialogInterface.OnDismissListener listener);
		boolean validate(Context context);
	}

	@SuppressWarnings("ResultOfMethodCallIgnored")
	@Override
	public void onCreate() {
		super.onCreate();
		if (DOLOG.value) Log.d(TAG, "onCreate");
		
		// Stores the application instance in the context field that the base class provides.
		appContext = this;
		final Resources res = this.getResources();
		
		supportedDevices = res.getStringArray(R.array.device_keys);
		
		SharedPreferences settings = BaseApp.getSharedPrefs(this);
		settings.registerOnSharedPreferenceChangeListener(this);
		
		// cache commonly-used values
		shouldCrop = settings.getBoolean(KEY_PREF_CROP, res.getBoolean(R.bool.pref_crop_default));
		
		// copy, since the set returned by getStringSet must not be modified
		activated = new HashSet<String>(settings.getStringSet(KEY_PREF_ACTIVATION, new HashSet<String>()));

		// drop a stored purchase payload of unexpected length
		String kRLKey = Utility.stringXOR(Utility.hexStringToByteArray(
				"030605141100300912071C"), NetworkInterface.TOAST);
		// A missing key yields the 26-character default, so it passes. Only a stored value of
		// another length is removed, and the purchase dialog then creates a new one.
		if (settings.getString(kRLKey,	"01234567890123456789012345").length() != 26) {
			settings.edit().remove(kRLKey).apply();
		}
		// Class.forName loads and initialises each class, which runs its static initialisers now.
		// A missing class only prints a stack trace and does not stop startup.
		try {
			// load classes up front
			Class<?> c = Class.forName("com.lorraren.AboutDialog");
			c = Class.forName("com.lorraren.BaseSettingsActivity");
			c = Class.forName("com.lorraren.BluetoothStateReceiver");
			c = Class.forName("com.lorraren.DeviceChooser");
			c = Class.forName("com.lorraren.MultiWidgetActivity");
			c = Class.forName("com.lorraren.SettingsActivity");
			c = Class.forName("com.lorraren.WidgetService");
			c = Class.forName("com.lorraren.WidgetHostView");
			c = Class.forName("com.lorraren.WidgetHostWrapper");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onUpgrade(int last, int next) {
		if (DOLOG.value) Log.d(TAG, "onUpgrade");
		SharedPreferences settings = BaseApp.getSharedPrefs(this);
		// A stored id of 0 means there is no old single-widget setting, so nothing is migrated.
		int id = settings.getInt(KEY_PREF_WIDGET_ID, 0);
		if (id != 0) {
			// upgrade from single widget
			supportedDevices = getResources()
					.getStringArray(R.array.device_keys);
			SharedPreferences.Editor editor = settings.edit();
			// Every device key gets a widget list holding only the old id. The span values are
			// copied into per-widget keys such as widget_7_h_span, and the same keys are rewritten
			// on each pass.
			for (String key : supportedDevices) {
				SettingsActivity.putWidgetList(editor, key, new int[] { id });
				if (settings.contains(KEY_PREF_WIDGET_H_SPAN))
					editor.putInt(String.format("widget_%d_%s", id, "h_span"),
							settings.getInt(KEY_PREF_WIDGET_H_SPAN, 0));
				if (settings.contains(KEY_PREF_WIDGET_V_SPAN))
					editor.putInt(String.format("widget_%d_%s", id, "v_span"),
							settings.getInt(KEY_PREF_WIDGET_V_SPAN, 0));
			}
			editor.apply();
		}
	}

	@SuppressWarnings("SameParameterValue")
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the crop setting is watched. After the cached flag is updated, all widgets are
		// refreshed so they are drawn with the new setting.
		if (key.equals(KEY_PREF_CROP)) {
			shouldCrop = sharedPreferences.getBoolean(key, shouldCrop);
			WidgetService.refreshAll();
		}
	}

	public static void activate(Context context, String key, boolean state) {
		// Prefs are written only when the state actually changes. Repeating an activation or
		// deactivation does nothing.
		if (state != activated.contains(key)) {
			if (state)
				activated.add(key);
			else
				activated.remove(key);
			BaseApp.getSharedPrefs(context).edit().putStringSet(KEY_PREF_ACTIVATION,
					activated).apply();
		}
	}
	
	public static boolean isActivated(String key) {
		return activated.contains(key);
	}
	
	/**
	 * Glass, Wear and Gear come from getInstance calls. The two Sony keys build a new extension
	 * object on each call, and their constructors take context and package name in opposite
	 * orders. Any other key returns null.
	 */
	public static WearableInterface getDevice(Context context, String key) {
		return key.equals(KEY_DEVICE_GLASS) ?
				GlassInterface.getInstance(context) :
					key.equals(KEY_DEVICE_WEAR) ?
							WearInterface.getInstance(context) :
								key.equals(KEY_DEVICE_GEAR) ?
										GearProvider.getInstance(context) :
										key.equals(KEY_DEVICE_SONY_SW1) ?
												new WearableWidgetExtension(
														context.getPackageName(), context) :
													key.equals(KEY_DEVICE_SONY_SW2) ?
															new WearableControlExtension(context,
																	context.getPackageName()) :
										null;
	}
	
	public static ArrayList<WearableInterface> getEnabledDevices(
			Context context) {
		ArrayList<WearableInterface> result = new ArrayList<>();
		SharedPreferences prefs = BaseApp.getSharedPrefs(context);
		// A device counts as enabled when the boolean preference named by its key is true. The
		// result keeps the order of the device_keys resource array.
		for (String device : supportedDevices) {
			if (prefs.getBoolean(device, false)) {
				result.add(getDevice(context, device));
			}
		}
		return result;
	}
	
	public static String listEnabledDevices(Context context) {
		ArrayList<WearableInterface> list = getEnabledDevices(context);
		if (!list.isEmpty()) {
			String[] labels = new String[list.size()];
			for (int devices = 0; devices < list.size(); devices++)
				labels[devices] = list.get(devices).toString();
			return TextUtils.join(", ", labels);
		} else {
			return context.getString(R.string.none);
		}
	}
	
	/**
	 * Returns true when the pixel is not nearly transparent and not nearly black. Both the alpha
	 * byte and the sum of the red, green and blue bytes must exceed CROP_THRESHOLD.
	 */
	private static boolean dontCrop(int pixel) {
		return ((pixel >>> 24) > CROP_THRESHOLD &&
				((pixel >> 16) & 255) + ((pixel >> 8) & 255) + (pixel & 255) >
				CROP_THRESHOLD);
	}
	
	public static Bitmap prepareBitmap(Bitmap fullSize, Point target,
			WidgetHostView.ResizeSpec bmpOpts) {
		if (DOLOG.value) Log.d(TAG, "prepareBitmap " + target.x + " x " + target.y);

		Bitmap result;
		// When the size already matches, the source bitmap itself is returned, with no offset and
		// a scale of 1.
		if ((fullSize.getWidth() == target.x && fullSize.getHeight() == target.y)) {
			result = fullSize;
			if (bmpOpts != null) {
				bmpOpts.x = bmpOpts.y = 0;
				bmpOpts.scale = 1.0f;
			}
		} else {
			int left, right, top, bottom;
			left = right = top = bottom = 0;
			int w = fullSize.getWidth();
			int h = fullSize.getHeight();
			if (shouldCrop) {
				// Measure the edges and trim accordingly
				final int limX = w / 2;
				final int limY = h / 2;
				int i, j, pixel=0;
				// The seed w + h makes the sampling pattern repeatable for a given size. Each step
				// of rnd % 64 gives a sampling stride from 0 to 63.
				long rnd = Math.abs(new Random(w + h).nextInt());

				// Starting at the left edge, scans inward one column at a time, up to half the
				// width. Rows are sampled at pseudo-random strides, and the scan stops at the
				// first column with a pixel that passes dontCrop.
				for (i = 0; i > -limX; --i) {
					for (j = (int)(rnd % 64); j < h;
							j += rnd % 64) {
						if (dontCrop(pixel = fullSize.getPixel(-i, j))) {
							break;
							}
						// A linear congruential step, mod 2^32, that picks the next stride.
						rnd = (1103515245 * rnd + 12345) % 4294967296L;
						}
					if (dontCrop(pixel)) break;
					}
				// Steps back by one so a single blank line stays as a margin. For example, if the
				// first visible column is x=3, i ends at -3 and left becomes -2. The bitmap is
				// then drawn shifted 2 pixels left.
				if (i < 0) ++i;
				left = i;

				pixel = 0;
				// Same scan as for the left edge, but inward from the right edge. The result is a
				// negative count of columns to drop.
				for (i = 0; i > -limX; --i) {
					for (j = (int)(rnd % 64); j < h;
							j += rnd % 64) {
						if (dontCrop(pixel = fullSize.getPixel(w + i - 1, j))) {
							break;
							}
						rnd = (1103515245 * rnd + 12345) % 4294967296L;
						}
					if (dontCrop(pixel)) break;
					}
				if (i < 0) ++i;
				right = i;

				pixel = 0;
				// The top and bottom edges are scanned the same way, sampling columns across each
				// row.
				for (j = 0; j > -limY; --j) {
					for (i = (int)(rnd % 64); i < w;
							i += rnd % 64) {
						if (dontCrop(pixel = fullSize.getPixel(i, -j)))
							break;
						rnd = (1103515245 * rnd + 12345) % 4294967296L;
						}
					if (dontCrop(pixel)) break;
					}
				if (j < 0) ++j;
				top = j;

				pixel = 0;
				for (j = 0; j > -limY; --j) {
					for (i = (int)(rnd % 64); i < w;
							i += rnd % 64) {
						if (dontCrop(pixel = fullSize.getPixel(i, h + j - 1)))
							break;
						rnd = (1103515245 * rnd + 12345) % 4294967296L;
						}
					if (dontCrop(pixel)) break;
					}
				if (j < 0) ++j;
				bottom = j;
				
				// The offsets are zero or negative, so the trimmed size shrinks. For example,
				// w=100 with left=-2 and right=-5 gives 93.
				w = w + left + right;
				h = h + top + bottom;

				if (DOLOG.value && w + h == 0) {
					Log.e(TAG, "*** Blank image sent");
					return null;
					}
					if (DOLOG.value) Log.v(TAG, "cropped to " + w + " x " + h);
				}
			// Now determine the offsets and scale for the resized image
			float aspectRatio = (float) w / h;
			float desiredRatio = (float) target.x / target.y;
			float scale;
			// A narrower image is fitted to the target height and centred horizontally, otherwise
			// to the width and centred vertically. For example, 100x200 into 320x320 gives scale
			// 1.6 and adds (200-100)/2 = 50 to left.
			if (aspectRatio <= desiredRatio) {
				scale = (float)target.y / h;
				left = (int)(left + ((target.x / scale) - w)/2.0f);
			} else {
				scale = (float)target.x / w;
				top = (int) (top + ((target.y / scale) - h)/2.0f);
			}
			Bitmap.Config opt = null;
			// The caller receives the offset, in source pixels, and the scale that were used, and
			// can supply the bitmap config. ARGB_8888 is used when none is given.
			if (bmpOpts != null) {
				opt = bmpOpts.config;
				bmpOpts.x = left;
				bmpOpts.y = top;
				bmpOpts.scale = scale;
			}
			if (opt == null) opt = Bitmap.Config.ARGB_8888;
			result = Bitmap.createBitmap(target.x, target.y, opt);
			result.setDensity(DisplayMetrics.DENSITY_DEFAULT);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			Canvas canvas = new Canvas(result);
			// The canvas is scaled about the origin, so left and top are applied in unscaled
			// source coordinates.
			canvas.scale(scale, scale, 0, 0);
			canvas.drawBitmap(fullSize, left, top, paint);
		}

		return result;
	}
	public static Dialog showPurchaseDialog(final Activity activity,
			final Channel channel) {

		AlertDialog.Builder bob =
				new AlertDialog.Builder(activity)
				.setMessage(R.string.multi_widget_pitch)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int id) {
								// User cancelled the dialog
								activity.invalidateOptionsMenu();
								dialog.dismiss();
							}
						})
				.setPositiveButton(R.string.upgrade,
						new DialogInterface.OnClickListener() {
							@SuppressLint("TrulyRandom")
							public void onClick(DialogInterface dialog,
												int id) {
								Bundle extras = new Bundle();
								// The sync token is added only when the channel_name resource
								// equals "google", ignoring case.
								if (activity
										.getString(R.string.channel_name)
										.equalsIgnoreCase("google")) {
									SharedPreferences p =
											activity
													.getSharedPreferences(
															activity.getPackageName()
																	+ "_preferences",
															Context.MODE_PRIVATE);

									String kRLKey =
											Utility.stringXOR(
													Utility.hexStringToByteArray(
															"030605141100300912071C"),
													NetworkInterface.TOAST);
									String purchaseSync = null;
									// Reuses a stored token so repeated attempts send the same
									// value. Otherwise it creates a new 130-bit random number in
									// base 32, at most 26 digits, and saves it.
									if (p.contains(kRLKey)) {
										purchaseSync = p.getString(kRLKey,
												null);
									} else {
										// construct random string to track the
										// purchase
										purchaseSync =
												new BigInteger(130,
														new SecureRandom())
														.toString(32);
										p.edit()
												.putString(kRLKey, purchaseSync)
												.apply();
									}

									extras.putString("sync_item", purchaseSync);
									// Whichever branch is taken, purchaseItem is called with the
									// multi-widget item code and these extras, which may be empty.
									extras.putInt("request_code", 3);
								}

								channel.purchaseItem(activity
										.getString(R.string.item_code_ww_multi), extras);
								dialog.dismiss();
							}
						});
		Dialog alert = bob.create();
		alert.show();
		return alert;
	}

	private static final String TAG = "WearablesApp";
	
	static final String KEY_DEVICE_GLASS = "glass";
	static final String KEY_DEVICE_WEAR = "wear";
	static final String KEY_DEVICE_GEAR = "gear";
	static final String KEY_DEVICE_SONY_SW1 = "sony_sw1";
	static final String KEY_DEVICE_SONY_SW2 = "sony_sw2";
	static final String KEY_PREF_ACTIVATION = "activated";
	static final String KEY_PREF_CROP = "crop";
	private static final String KEY_PREF_WIDGET_ID = "pref_key_widget_id";
	private static final String KEY_PREF_WIDGET_H_SPAN = "pref_key_widget_h_span";
	private static final String KEY_PREF_WIDGET_V_SPAN = "pref_key_widget_v_span";

	public static String[] supportedDevices;
	
	/**
	 * Nine-slot array whose entries stay null unless other code fills them.
	 */
	static final String[] GMS_PUBLIC_KEY = new String[9];
	static {
		// Sets the inherited mode used for shared preferences to 0, the value of
		// Context.MODE_PRIVATE.
		sharedPrefsMode = 0;
	}

	public static final int DIALOG_ACTIVATION = 0;
	public static final int DIALOG_VALIDATION_FAILURE = 1;
	public static final int DIALOG_INCOMPATIBILITY = 2;

	/**
	 * Starts empty so isActivated answers false before onCreate loads the stored set.
	 */
	private static Set<String> activated = new HashSet<>();
	private static boolean shouldCrop = true;
	/**
	 * Used for both the alpha and the RGB-sum tests in dontCrop.
	 */
	private static int CROP_THRESHOLD = 10;
}
