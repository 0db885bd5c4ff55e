package name.raltelio.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import name.raltelio.common.BaseApp;

/**
 * What the widget library shares with its device clients: the client interfaces, device keys
 * ("type" or "type_id"), the stored widget lists and the preparation of widget images.
 */
public class WidgetCommon {
	private static final String TAG = "WidgetCommon";
	private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG;

	/**
	 * A type of device, such as "wear": it finds, validates and enables the devices of its type.
	 * toString() is its display name.
	 */
	public interface WidgetClientType {
		/**
		 * Provides the device type key.
		 */
		String getKey();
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
		 * Returns whether a device of this type is connected
		 */
		boolean isConnected(Context context);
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
		/**
		 * Enables a device of this type.
		 */
		void enableDevice(Context context, String deviceKey);
		/**
		 * Provides the icon shown for a device of this type.
		 */
		int getIconResource(String deviceKey);
		/**
		 * Looks for devices of this type and registers them.
		 */
		void findClients(Context context, boolean includeUninstalled);
	}

	/**
	 * One connected device, fed widget images by the WidgetService.
	 */
	public interface WidgetClient {
		/**
		 * Provides the key of the device whose widget list is shown.
		 */
		String getDeviceKey();
		/**
		 * Provides the key of this client's connection.
		 */
		String getClientKey();
		/**
		 * Reloads and returns the widget list.
		 */
		Integer[] reloadWidgetList();
		/**
		 * Shows a Bitmap on the device.
		 * @return whether the update was accepted
		 */
		boolean update(Bitmap resultBM, int widgetId);
		/**
		 * Informs the client when the service connection is established or lost.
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
		/**
		 * Returns whether the device is connected
		 */
		boolean isConnected();
	}

	/** The type part of a device key: "sony" for "sony_sw1", "glass" for "glass". */
	public static String getDeviceType(String deviceKey) {
		int split = deviceKey.indexOf('_');
		return split < 0 ? deviceKey : deviceKey.substring(0, split);
	}

	/** Whether a key names a bare device type rather than one device. */
	public static boolean isDeviceType(String key) {
		return key.indexOf('_') < 0;
	}

	public static String makeDeviceKey(String deviceType, String deviceID) {
		return deviceType + '_' + deviceID;
	}

	/** The id part of a device key, after its type. */
	public static String getDeviceID(String deviceKey) {
		return deviceKey.substring(deviceKey.indexOf('_') + 1);
	}

	/**
	 * The preference holding a list: a group's list under its own key "link_group_N", a device's
	 * under "widget_KEY_ids".
	 */
	private static String getListKey(String key) {
		return key.startsWith("link_group_") ? key : String.format("widget_%s_ids", key);
	}

	private static Integer[] readList(SharedPreferences settings, String key) {
		String stored = settings.getString(getListKey(key), "");
		List<Integer> result = new ArrayList<>();
		for (String id : TextUtils.split(stored, ",")) {
			try {
				result.add(Integer.valueOf(id.trim()));
			} catch (NumberFormatException e) {
				Log.e(TAG, "Bad widget id in " + key + ": " + id);
			}
		}
		return result.toArray(new Integer[0]);
	}

	/** The widgets a device shows: its link group's list when it is linked, else its own. */
	public static Integer[] getWidgetList(SharedPreferences settings, String deviceKey) {
		int groupNum = settings.getInt(String.format("%s_link_group", deviceKey), 0);
		return groupNum == 0 ? getListForDevice(settings, deviceKey) : getListForGroup(settings, groupNum);
	}

	/** The device's own list, whether or not it is linked. */
	public static Integer[] getListForDevice(SharedPreferences settings, String deviceKey) {
		return readList(settings, deviceKey);
	}

	public static Integer[] getListForGroup(SharedPreferences settings, int groupNum) {
		return readList(settings, String.format(Locale.US, "link_group_%d", groupNum));
	}

	/** Saves the list of a device key or of a group key "link_group_N". */
	public static void putWidgetList(SharedPreferences settings, String key, Integer[] widgetIDs) {
		settings.edit().putString(getListKey(key), TextUtils.join(",", widgetIDs)).apply();
	}

	public static void putWidgetList(SharedPreferences settings, String key, List<Integer> widgetIDs) {
		putWidgetList(settings, key, widgetIDs.toArray(new Integer[0]));
	}

	/** Kills the process whose pid is the message's what. */
	public static class KillHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			android.os.Process.killProcess(msg.what);
		}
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

	public static boolean shouldCrop = true;

	/**
	 * Scales and offsets b onto a spec.width by spec.height bitmap, over spec.background, and
	 * records the offset and scale in spec. spec must be non-null because its fields are read
	 * first. A rectangular shape overwrites spec.sizingType with outside.
	 */
	public static Bitmap prepareBitmap(Bitmap b, ResizeSpec spec) {
		if (DOLOG.value) Log.d(TAG, "prepareBitmap " + spec.width + " x " + spec.height);
		if (spec.shape.equals("rectangular")) {// WARN make constant
			if (DOLOG.value) Log.v(TAG, "prepareBitmap: spec.shape = " + "rectangular");// WARN make constant
			spec.sizingType = SizingPreference.SIZING_TYPE_OUTSIDE;
			if (DOLOG.value) Log.v(TAG, "prepareBitmap: spec.sizingType = " + SizingPreference.SIZING_TYPE_OUTSIDE);
		}
		// An exact size match under outside sizing returns b itself, with zero offset and unit
		// scale.
		if (spec.sizingType.equals(SizingPreference.SIZING_TYPE_OUTSIDE)
				&& b.getWidth() == spec.width && b.getHeight() == spec.height) {
			if (spec != null) {
				spec.left = spec.top = 0;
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
		if (shouldCrop && !spec.dontCrop) {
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
		float deviceRatio = (float)spec.width / spec.height;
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
			scale = (float)spec.height / (float)(height);
			cropLeft += ((spec.width / scale) - width) / 2f;
		}
		else { // portrait
			scale = (float)spec.width / (float)(width);
			if (spec.vertAlign.equals("center")){
				cropTop += ((spec.height / scale) - height) / 2f;
			}
			else if (spec.vertAlign.equals("bottom")){
				cropTop += (spec.height / scale) - height;
			}
		}

		Bitmap.Config config = null;
		if (spec != null) {
			config = spec.config;
			spec.left = cropLeft;
			spec.top = cropTop;
			spec.scale = scale;
		}

		// A stride of 4 or 2 bytes a pixel forces the matching config.
		if (spec.stride == 4) {
			config = Bitmap.Config.ARGB_8888;
		} else if (spec.stride == 2) {
			config = Bitmap.Config.RGB_565;
		}
		if (config == null) {
			config = Bitmap.Config.ARGB_8888;
		}
		final Bitmap result = Bitmap.createBitmap(spec.width, spec.height, config);
		// DENSITY_DEFAULT (160) keeps the bitmap from being density-scaled when drawn.
		result.setDensity(DisplayMetrics.DENSITY_DEFAULT);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(spec.background);
		// The offsets are in source pixels because scaling is applied before drawing. For example,
		// cropLeft 50 at scale 1.5 lands at device x 75.
		canvas.scale(scale,scale, 0,0);

		canvas.drawBitmap(b, cropLeft, cropTop, paint);
		return result;
	}

	/**
	 * Defaults are an origin of 0,0, scale 1.0, centred, rectangular and inside sizing, on a
	 * transparent background. config stays null until set; width and height are the target size.
	 */
	public static class ResizeSpec {
	public int left=0;
	public int top=0;
	public int width;
	public int height;
	public int background = Color.TRANSPARENT;
	/** Bytes a pixel the device takes: 4 or 2 force the config, 0 leaves it to config. */
	public int stride;
	/** Sent as is, never cropped. */
	public boolean dontCrop;
	public float scale=1.0f;
	public String vertAlign = "center";
	public String shape = "rectangular";
	public String sizingType = SizingPreference.SIZING_TYPE_INSIDE;
	public Bitmap.Config config;
	
	/**
	 * Returns this so calls can be chained.
	 */
	public ResizeSpec setConfig(Bitmap.Config c) {
	    this.config = c;
	    return this;
	}
	}
}
