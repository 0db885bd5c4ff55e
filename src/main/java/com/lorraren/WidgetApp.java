/*
 * Application class that loads device keys and settings at startup, tracks which wearable clients
 * are activated, and maps device keys to client objects. onCreate must run before the static
 * helpers, because it fills supportedDevices and replaces the activated set with the stored one.
 * getEnabledDevices and listEnabledDevices both read supportedDevices. A change to the "crop"
 * preference flows back through onSharedPreferenceChanged into shouldCrop and a refresh of all
 * widgets. showPurchaseDialog builds a themed dialog whose upgrade button hands a purchase request
 * to the given Channel.
 */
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
	
	/**
	 * Contract for a device client; getDevice returns objects of this type and listEnabledDevices
	 * shows them through their toString.
	 */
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

	/**
	 * Filled in onCreate from the device_keys array and null until then; each entry is both a
	 * boolean preference name and a key that getDevice understands.
	 */
	public static String[] supportedDevices;

	public static final int DIALOG_ACTIVATION = 0;
	public static final int DIALOG_INCOMPATIBILITY = 2;

	static {
		sharedPrefsMode = Context.MODE_PRIVATE;
		// Logging is enabled only outside release builds
		DOLOG.value = !BuildConfig.BUILD_TYPE.equals("release");
	}

	/**
	 * Takes the value 0x10 in debug builds and 0x1 in every other build type.
	 */
	public static final int DIALOG_VALIDATION_FAILURE =
			BuildConfig.BUILD_TYPE.equals("debug") ? 0x10 : 0x1;

	static final String[] GMS_PUBLIC_KEY = new String[9];

	/**
	 * Replaced in onCreate by a copy of the stored set. activate changes this instance in place and writes
	 * it back.
	 */
	private static Set<String> activated = new HashSet<String>();

	@Override
	public void onCreate() {
		super.onCreate();
		if (DOLOG.value) Log.d(TAG, "onCreate, BUILD_TYPE = " + DIALOG_VALIDATION_FAILURE);
		appContext = this;
		Resources resources = getResources();
		supportedDevices = resources.getStringArray(R.array.device_keys);
		SharedPreferences settings = getSharedPrefs(this);
		// Registering here means later changes to "crop" reach onSharedPreferenceChanged without
		// any other wiring.
		settings.registerOnSharedPreferenceChangeListener(this);
		// Reads the initial crop flag, falling back to the resource default when it has never been
		// set.
		shouldCrop = settings.getBoolean("crop", resources.getBoolean(R.bool.pref_crop_default));
		activated = new HashSet<String>(settings.getStringSet("activated", new HashSet<String>()));
		// Builds the preference key at runtime by XOR-combining a fixed byte string with
		// NetworkInterface.TOAST; showPurchaseDialog derives the same key name the same way.
		String key = Utility.stringXOR(Utility.hexStringToByteArray("030605141100300912071C"), NetworkInterface.TOAST);
		// Removes a stored value under that key unless it is exactly 26 characters long; when
		// nothing is stored, the 26-character default passes the check and no edit is made.
		if (settings.getString(key, "01234567890123456789012345").length() != 26) settings.edit().remove(key).apply();
		// Class.forName loads and initialises each listed class now, during onCreate, rather than
		// on first use; a missing class only prints a stack trace and startup goes on.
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
		// Only "crop" is handled; the current shouldCrop serves as the fallback, and
		// WidgetService.refreshAll then redraws with the new value.
		if (key.equals("crop")) {
			shouldCrop = sharedPreferences.getBoolean(key, shouldCrop);
			WidgetService.refreshAll();
		}
	}

	/**
	 * Writes the set back only when membership actually changes. Example: activate(ctx, "wear",
	 * true) on a set without "wear" adds it and saves, and a second identical call does nothing.
	 */
	public static void activate(Context context, String key, boolean value) {
		if (value != activated.contains(key)) {
			if (value) {
				activated.add(key);
			} else {
				activated.remove(key);
			}
			getSharedPrefs(context).edit().putStringSet("activated", activated).apply();
		}
	}

	/**
	 * Reads only the in-memory set, so it reflects stored activations only after onCreate has
	 * loaded them.
	 */
	public static boolean isActivated(String key) {
		return activated.contains(key);
	}

	/**
	 * Chooses a client by exact key match; glass, wear and gear come from getInstance, the two
	 * Sony clients are built anew on each call, and any other key yields null. The two Sony
	 * constructors take context and package name in opposite order.
	 */
	public static WearableClient getDevice(Context context, String key) {
			return
					key.equals("glass") ? GlassClient.getInstance(context):
						(key.equals("wear") ? WearClient.getInstance(context):
							(key.equals("gear") ? GearClient.getInstance(context):
							(key.equals("sony_sw1") ? new SmartWatch1Client(context.getPackageName(), context) : 
								(key.equals("sony_sw2") ? new SmartWatch2Client(context, context.getPackageName()) : null))));
	}
	

	/**
	 * Walks supportedDevices in array order and keeps each key whose boolean preference is true,
	 * treating an unset key as off. Example: keys glass, wear and gear with only gear set to true
	 * give a one-element list holding the gear client.
	 */
	public static ArrayList<WearableClient> getEnabledDevices(Context context) {
		ArrayList<WearableClient> result = new ArrayList<WearableClient>();
		SharedPreferences settings = getSharedPrefs(context);
		for (int i = 0; i < supportedDevices.length; i++) {
			String thisDevice = supportedDevices[i];
				if (settings.getBoolean(thisDevice, false)) {
					result.add(getDevice(context, thisDevice));
				}
		}
		return result;
	}

	/**
	 * Joins each enabled client's toString with ", ", so two clients give "A, B" where A and B are
	 * their string forms; with none enabled it returns the localised none string.
	 */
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

	@SuppressLint("TrulyRandom")
	public static Dialog showPurchaseDialog(final Activity activity, final Channel channel) {
		MaterialDialogCompat.Builder bob = new ThemedMaterialDialog.Builder(
				activity)
		.setMessage(R.string.multi_widget_pitch)
		.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Invalidating the options menu before dismissing makes the activity rebuild its
				// menu.
				activity.invalidateOptionsMenu();
				dialog.dismiss();
			}
		}).setPositiveButton(R.string.upgrade,
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				Bundle extras = new Bundle();
				// Only for the google channel: a random token is created once under the derived
				// key, reused on later taps, and sent as "sync_item" with request code 3; other
				// channels get empty extras.
				if (activity.getString(R.string.channel_name).equalsIgnoreCase("google")) {
					final SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName()+"_preferences", Context.MODE_PRIVATE);
					String key = Utility.stringXOR(Utility.hexStringToByteArray("030605141100300912071C"), NetworkInterface.TOAST);
					String saved;
					if (settings.contains(key)) {
						saved = settings.getString(key, null);
					} else {
						// 130 random bits written in base 32, five bits per digit, give at most 26
						// characters, the length onCreate keeps.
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
				// Wrapping the context in DefaultTheme gives every dialog from this builder that
				// theme, whatever the calling activity's theme is.
				super(new ContextThemeWrapper(context, R.style.DefaultTheme));
			}
		}
	}
}
