package com.lorraren;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.view.ContextThemeWrapper;

import com.afollestad.materialdialogs.MaterialDialogCompat;
import com.lorraren.common.NetworkInterface;
import com.lorraren.google.GlassClient;
import com.lorraren.google.WearClient;
import com.lorraren.samsung.GearClient;
import com.lorraren.sony.SmartWatch1Client;
import com.lorraren.sony.SmartWatch2Client;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import name.raltelio.common.BaseApp;
import name.raltelio.common.FileOperations;
import name.raltelio.common.Utility;
import name.raltelio.common.channel.Channel;

@SuppressWarnings("deprecation")
public class WidgetApp extends BaseApp implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	public interface WearableClient {
		/**
		 * Displays the extension's own user interface.
		 * @param context
		 */
		void startInterface(Context context);
		/**
		 * Stops the extension's own user interface.
		 */
		void stopInterface();
		/**
		 * Returns whether the extension is connected to a device
		 */
		boolean isConnected();
		/**
		 * Validates extension's parent app.
		 * @param context
		 * @return success of validation
		 */
		boolean validate(Context context);
		/**
		 * Displays the extension's own user interface, if any.
		 * @param context
		 * @param dialogID
		 * @param onDismiss
		 * @return whether an interface was shown
		 */
		boolean showDialog(Context context, int dialogID, DialogInterface.OnDismissListener onDismiss);
		String getKey();
	}

	public interface WearableInterface {
		/**
		 * Provides a short key string for the exporter.
		 */
		String getKey();
		void reloadWidgetList();
		/**
		 * Shows a Bitmap on the device.
		 * @param resultBM
		 * @param exporterIndex 
		 */
		void update(Bitmap resultBM, int exporterIndex);
		/**
		 * Informs the WidgetService when the device connection is established.
		 * @param state
		 */
		void onBound(boolean state);
		/**
		 * Indicates whether a particular widget should be updated at this time.
		 * @param widgetId
		 * @return whether to update
		 */
		boolean shouldUpdate(int widgetId);
		/**
		 * Provides a default minimum update interval.
		 */
		long getMinInterval();
		/**
		 * Provides a default maximum update interval.
		 */
		long getMaxInterval();
	}

	private final static String TAG = "WidgetApp";

	public static String[] supportedDevices;

	public static final int DIALOG_ACTIVATION = 0;
	public static final int DIALOG_INCOMPATIBILITY = 2;

	static {
		// Set in the static initializer so that it applies before any getSharedPrefs call.
		sharedPrefsMode = Context.MODE_PRIVATE;
		// Logging is enabled only outside release builds
		DOLOG.value = !BuildConfig.BUILD_TYPE.equals("release");
	}

	/**
	 * 0x10 in debug builds, 0x1 otherwise.
	 */
	public static final int DIALOG_VALIDATION_FAILURE =
			BuildConfig.BUILD_TYPE.equals("debug") ? 0x10 : 0x1;

	static final String[] GMS_PUBLIC_KEY = new String[9];

	/**
	 * Replaced in onCreate by the stored set. activate changes this instance in place and writes
	 * it back.
	 */
	private static Set<String> activated = new HashSet<String>();

	@Override
	public void onCreate() {
		super.onCreate();
		if (DOLOG.value) Log.d(TAG, "onCreate, BUILD_TYPE = " + DIALOG_VALIDATION_FAILURE);
		appContext = this;
		Resources resources = getResources();
		// Stays null until onCreate runs, and getEnabledDevices iterates it.
		supportedDevices = resources.getStringArray(R.array.device_keys);
		SharedPreferences settings = getSharedPrefs(this);
		settings.registerOnSharedPreferenceChangeListener(this);
		shouldCrop = settings.getBoolean("crop", resources.getBoolean(R.bool.pref_crop_default));
		activated = settings.getStringSet("activated", new HashSet<String>());
		String key = Utility.stringXOR(Utility.hexStringToByteArray("030605141100300912071C"), NetworkInterface.TOAST);
		// Removes the value under this derived key unless it is exactly 26 characters. When the
		// key is absent, the 26-character default leaves it alone.
		if (settings.getString(key, "01234567890123456789012345").length() != 26) settings.edit().remove(key).apply();
		// Loads and initializes these classes at startup. A missing class is only printed and does
		// not stop startup.
		try {
			Class.forName("com.lorraren.AboutDialog");
			Class.forName("com.lorraren.BaseSettingsActivity");
			Class.forName("com.lorraren.BluetoothStateReceiver");
			Class.forName("com.lorraren.DeviceChooser");
			Class.forName("com.lorraren.MultiWidgetActivity");
			Class.forName("com.lorraren.SettingsActivity");
			Class.forName("com.lorraren.WidgetService");
			Class.forName("com.lorraren.WidgetHostView");
			Class.forName("com.lorraren.WidgetHostWrapper");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onUpgrade(final int previousVersion, final int thisVersion) {
		if (DOLOG.value) Log.d(TAG, "onUpgrade");
		(new FileOperations(appContext, null)).clearCache("result_", "");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A crop change is copied into the static field, and every widget is refreshed so existing
		// images are redrawn.
		if (key.equals("crop")) {
			shouldCrop = sharedPreferences.getBoolean(key, shouldCrop);
			WidgetService.refreshAll();
		}
	}

	public static void activate(Context context, String key, boolean value) {
		// Writes preferences only when the activation state actually changes.
		if (value != activated.contains(key)) {
			if (value) {
				activated.add(key);
			} else {
				activated.remove(key);
			}
			getSharedPrefs(context).edit().putStringSet("activated", activated).apply();
		}
	}

	public static boolean isActivated(String key) {
		return activated.contains(key);
	}

	public static WearableClient getDevice(Context context, String key) {
			// Returns null for an unrecognized key. The glass, wear and gear clients come from
			// getInstance, while both Sony clients are built anew on each call with their
			// arguments in opposite order.
			return
					key.equals("glass") ? GlassClient.getInstance(context):
						(key.equals("wear") ? WearClient.getInstance(context):
							(key.equals("gear") ? GearClient.getInstance(context):
							(key.equals("sony_sw1") ? new SmartWatch1Client(context.getPackageName(), context) : 
								(key.equals("sony_sw2") ? new SmartWatch2Client(context, context.getPackageName()) : null))));
	}
	

	public static ArrayList<WearableClient> getEnabledDevices(Context context) {
		ArrayList<WearableClient> result = new ArrayList<WearableClient>();
		SharedPreferences settings = getSharedPrefs(context);
		for (int i = 0; i < supportedDevices.length; i++) {
			String thisDevice = supportedDevices[i];
				// A device counts as enabled when the boolean preference named by its key is true.
				// Order follows R.array.device_keys.
				if (settings.getBoolean(thisDevice, false)) {
					result.add(getDevice(context, thisDevice));
				}
		}
		return result;
	}

	public static String listEnabledDevices(Context context) {
		ArrayList<WearableClient> devices = getEnabledDevices(context);
		String result;
		if (devices.isEmpty()) {
			result =  context.getString(R.string.none);
		} else {
			String[] devices_list = new String[devices.size()];
			for (int i = 0; i < devices.size(); i++) {
				devices_list[i] = devices.get(i).toString();
			}
			result = TextUtils.join(", ", devices_list);
		}
		return result;
	}

	private static int ALPHA_THRESHOLD = 15;
	private static int COLOR_THRESHOLD = 45;
	/**
	 * Whether a pixel is opaque and bright enough to be kept when cropping
	 * @param color
	 * @return
	 */
	private static boolean dontCrop (int color) {
		// Kept when alpha > 15 and R+G+B > 45. For example, 0x80101010 (alpha 128, sum 48) is
		// kept, while 0xFF0F0F0F (sum exactly 45) is cropped.
		return ((color & 0xff000000) >>> 24 > ALPHA_THRESHOLD ) &&
				((color & 0xff0000) >> 16) + ((color & 0xff00) >> 8) + (color & 0xff) > COLOR_THRESHOLD;
	}

	private static boolean shouldCrop = true;

	/**
	 * Scales and offsets b onto a size.x by size.y bitmap and records the offset and scale in
	 * spec. spec must be non-null because its fields are read first. A rectangular shape
	 * overwrites spec.sizingType with outside.
	 */
	public static Bitmap prepareBitmap(Bitmap b, Point size, WidgetHostView.ResizeSpec spec) {
		if (DOLOG.value) Log.d(TAG, "prepareBitmap " + size.x + " x " + size.y);
		if (spec.shape.equals("rectangular")) {// WARN make constant
			if (DOLOG.value) Log.v(TAG, "prepareBitmap: spec.shape = " + "rectangular");// WARN make constant
			spec.sizingType = SizingPreference.SIZING_TYPE_OUTSIDE;
			if (DOLOG.value) Log.v(TAG, "prepareBitmap: spec.sizingType = " + SizingPreference.SIZING_TYPE_OUTSIDE);
		}
		// An exact size match under outside sizing returns b itself, with zero offset and unit
		// scale.
		if (spec.sizingType.equals(SizingPreference.SIZING_TYPE_OUTSIDE)
				&& b.getWidth() == size.x && b.getHeight() == size.y) {
			if (spec != null) {
				spec.x = spec.y = 0;
				spec.scale = 1;
			}
			return b;
		}

		int cropLeft = 0;
		int cropTop = 0;
		int width = b.getWidth();
		int height = b.getHeight();

		// Each edge is scanned inward for at most half the dimension, sampling pixels at
		// pseudo-random steps of 0 to 63. Seeding with width + height makes the sampling
		// repeatable for a given size, and state carries over between edges.
		if (shouldCrop) {
			int halfWidth = width / 2;
			int halfHeight = height / 2;
			int color = 0;
			long seed = width + height;
			Random rand = new Random(seed);
			long state = Math.abs(rand.nextInt());
			// cropLeft counts down as a negative column index and stops at the first column with a
			// kept sample.
			for (cropLeft = 0; cropLeft > -halfWidth ; cropLeft-- ) {
				int y = (int) (state % 64);
				while (y < height) {
					color = b.getPixel(-cropLeft, y);
					if (!dontCrop(color)) {
						// Linear congruential step modulo 2^32. state stays below 2^32, so state *
						// 1103515245 stays under about 4.7e18 and fits in a long.
						state = (state * 1103515245 + 12345) % ((long)1 << 32);
						y += (int) (state % 64);
					} else {
						break;
					}
				}
				if (!dontCrop(color)) {
				} else {
					break;
				}
			}
			// Backs off one column. For example, a kept pixel in column 3 gives cropLeft -2,
			// leaving one blank column of margin.
			if (cropLeft < 0) cropLeft++;

			color = 0;
			int cropRight = 0;
			int cropBottom = 0;
			for (cropRight = 0; cropRight > -halfWidth; cropRight-- ) {
				int y = (int) (state % 64);
				while (y < height) {
					color = b.getPixel(width + cropRight - 1, y);
					if (!dontCrop(color)) {
						state = (state * 1103515245 + 12345) % ((long)1 << 32);
						y += (int) (state % 64); 
					} else {
						break;
					}
				}
				if (!dontCrop(color)) {
				} else {
					break;
				}
			}
			if (cropRight < 0) cropRight++;

			color = 0;
			for (cropTop = 0; cropTop > -halfHeight; cropTop-- ) {
				int x = (int) (state % 64);
				while (x < width) {
					color = b.getPixel(x, -cropTop);
					if (!dontCrop(color)) {
						state = (state * 1103515245 + 12345) % ((long)1 << 32);
						x += (int) (state % 64); 
					} else {
						break;
					}
				}			
				if (!dontCrop(color)) {
				} else {
					break;
				}
			}
			if (cropTop < 0) cropTop++;

			color = 0;
			for (cropBottom = 0; cropBottom > -halfHeight; cropBottom-- ) {
				int x = (int) (state % 64);
				while (x < width) {
					color = b.getPixel(x, height + cropBottom - 1);
					if (!dontCrop(color)) {
						state = (state * 1103515245 + 12345) % ((long)1 << 32);
						x += (int) (state % 64); 
					} else {
						break;
					}
				}
				if (!dontCrop(color)) {
				} else {
					break;
				}
			}
			if (cropBottom < 0) cropBottom++;
			// The crop values are zero or negative, so they shrink the size. For example, width
			// 200 with cropLeft -10 and cropRight -5 gives 185.
			width += cropLeft + cropRight;
			height += cropTop + cropBottom;
			if (DOLOG.value && width + height == 0) {
				Log.e(TAG, "*** Blank image sent");
				return null;
			}
			if (DOLOG.value) Log.v(TAG, "cropped to " + width + " x " + height);
		}
		float portraitRatio = (float)width / height;
		float deviceRatio = (float)size.x / size.y;
		float scale;

		if (spec.sizingType.equals(SizingPreference.SIZING_TYPE_INSIDE)) {
			// Increase boundaries after cropping if not enough
			double bAngle = Math.atan2(height, width);
			final double bigX, bigY;
			if (portraitRatio > 1) {
				bigX = width * Math.cos(bAngle);
				bigY = height * Math.cos(bAngle);
				scale = (float) (width / bigX);
			} else {
				bigX = width * Math.sin(bAngle);
				bigY = height * Math.sin(bAngle);
				scale = (float) (height / bigY);
			}
			// Crop out the extra bits
			cropLeft -= scale * (bigX - width) / 2D;
			cropTop -= scale * (bigY - height) / 2D;
			width *= scale;
			height *= scale;
		}
		// Content relatively taller than the device is fitted to height and centered horizontally.
		// For example, 100x200 on 300x300 gives scale 1.5 and cropLeft +50. Otherwise it is fitted
		// to width and aligned by vertAlign, where values other than center and bottom leave
		// cropTop unchanged.
		if (portraitRatio <= deviceRatio) { //landscape 			
			scale = (float)size.y / (float)(height);
			cropLeft += ((size.x / scale) - width) / 2f;
		}
		else { // portrait
			scale = (float)size.x / (float)(width);
			if (spec.vertAlign.equals("center")){
				cropTop += ((size.y / scale) - height) / 2f;
			}
			else if (spec.vertAlign.equals("bottom")){
				cropTop += (size.y / scale) - height;
			}
		}

		Bitmap.Config config = null;
		if (spec != null) {
			config = spec.config;
			spec.x = cropLeft;
			spec.y = cropTop;
			spec.scale = scale;
		}

		if (config == null) {
			config = Bitmap.Config.ARGB_8888;
		}
		final Bitmap result = Bitmap.createBitmap(size.x, size.y, config);
		// DENSITY_DEFAULT (160) keeps the bitmap from being density-scaled when drawn.
		result.setDensity(DisplayMetrics.DENSITY_DEFAULT);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		Canvas canvas = new Canvas(result);
		// The offsets are in source pixels because scaling is applied before drawing. For example,
		// cropLeft 50 at scale 1.5 lands at device x 75.
		canvas.scale(scale,scale, 0,0);

		canvas.drawBitmap(b, cropLeft, cropTop, paint);
		return result;
	}

	@SuppressLint("TrulyRandom")
	public static Dialog showPurchaseDialog(final Activity activity, final Channel channel) {
		MaterialDialogCompat.Builder bob = new ThemedMaterialDialog.Builder(
				activity)
		.setMessage(R.string.multi_widget_pitch)
		.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				activity.invalidateOptionsMenu();
				dialog.dismiss();
			}
		}).setPositiveButton(R.string.upgrade,
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				Bundle extras = new Bundle();
				if (activity.getString(R.string.channel_name).equalsIgnoreCase("google")) {
					// Opens the package_preferences file directly rather than going through
					// getSharedPrefs.
					final SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName()+"_preferences", Context.MODE_PRIVATE);
					String key = Utility.stringXOR(Utility.hexStringToByteArray("030605141100300912071C"), NetworkInterface.TOAST);
					String saved;
					if (settings.contains(key)) {
						saved = settings.getString(key, null);
					} else {
						// 130 random bits in base 32 give at most 26 digits, which matches the
						// length check in onCreate.
						saved = new BigInteger(130, new SecureRandom()).toString(32);
						settings.edit().putString(key, saved).apply();
					}
							extras.putString("sync_item", saved);
							extras.putInt("request_code", 3);
				}
				channel.purchaseItem(activity
						.getString(R.string.item_code_ww_multi), extras);
				dialog.dismiss();
			}
		})
		;
		Dialog result = bob.create();
		result.show();
		return result;
	}
	@SuppressWarnings("deprecation")
	public static class ThemedMaterialDialog extends MaterialDialogCompat {
		public static class Builder extends MaterialDialogCompat.Builder {
			public Builder(Context context) {
				// Wraps the context in DefaultTheme so these dialogs use that theme whatever the
				// calling activity's theme.
				super(new ContextThemeWrapper(context, R.style.DefaultTheme));
			}
		}
	}
}
