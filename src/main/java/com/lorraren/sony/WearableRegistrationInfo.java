/*
 * Describes the extension to the Sony host: fixed API levels (widget 1, control 2, notification
 * and sensor 0), acceptance of every widget and display size, a low-power-mode answer taken from
 * shared preferences, and the ContentValues used to register the extension.
 * WearableExtensionService creates it, and the stored Context serves the preference, string and
 * drawable lookups.
 */
package com.lorraren.sony;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;
import com.lorraren.MainActivity;
import com.lorraren.R;
import com.lorraren.WWApp;

import name.raltelio.common.BaseApp;

public class WearableRegistrationInfo extends RegistrationInformation
{
    private static final BaseApp.LogFlag DOLOG = WWApp.DOLOG;
    /**
     * Static but set in the constructor from the runtime class name, so it stays null until the
     * first instance exists and is then shared by all instances.
     */
    private static String TAG;

	final Context mContext;

	/**
	 * Creates WearableRegistrationInfo.
	 * 
	 * @param context
	 *            The context.
	 */
	protected WearableRegistrationInfo(Context context) {
        TAG = getClass().getSimpleName();
		// Rejected here because every later preference, string and icon lookup goes through
		// mContext.
		if (context == null) {
			throw new IllegalArgumentException("context == null");
		}
		mContext = context;
	}

    @Override
	public int getRequiredWidgetApiVersion() {
		return 1;
	}

    @Override
	public int getRequiredNotificationApiVersion() {
        return 0;
	}

    @Override
    public int getRequiredControlApiVersion() {
        return 2;
    }

    @Override
    public int getRequiredSensorApiVersion() {
        return 0;
    }

	@Override
	public boolean isWidgetSizeSupported(final int width, final int height) {
		return true;
	}

    @Override
    public boolean isDisplaySizeSupported(final int width, final int height) {
        return true;
    }

	@Override
	public boolean supportsLowPowerMode() {
       // Reads sw2_lpm from the app's shared preferences, falling back to the pref_sw2_lpm_default
       // resource when the user has never set it.
       boolean lpm = BaseApp.getSharedPrefs(mContext).getBoolean("sw2_lpm",
               mContext.getResources().getBoolean(R.bool.pref_sw2_lpm_default));
        if (DOLOG.value) Log.d(TAG, "supportsLowPowerMode: " + lpm);
		return lpm;
	}

	@Override
	public ContentValues getExtensionRegistrationConfiguration() {
		ContentValues values = new ContentValues();
		values.put("configurationActivity", MainActivity.class.getName());
		values.put("configurationText", mContext.getString(R.string.configuration_text));
		values.put("name", mContext.getString(R.string.extension_name));
		values.put("extension_key", WearableExtensionService.EXTENSION_KEY);
		values.put("iconLargeUri", ExtensionUtils.getUriString(mContext, R.drawable.ic_launcher));
        values.put("extensionIconUri", ExtensionUtils.getUriString(mContext, R.drawable.ic_ww_sony_36));
        values.put("extension48PxIconUri", ExtensionUtils.getUriString(mContext, R.drawable.ic_ww_sony_48));
		// Taken from the getter rather than written literally, so the registered value (0) always
		// matches getRequiredNotificationApiVersion.
		values.put("notificationApiVersion", getRequiredNotificationApiVersion());
		values.put("packageName", mContext.getPackageName());
		return values;
	}
}
