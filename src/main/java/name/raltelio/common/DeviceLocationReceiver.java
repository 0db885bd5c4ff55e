/*
 * Receives the location-change broadcasts that DeviceLocation registers with LocationManager and
 * passes the "location" extra to the singleton's receiveLocation, which decides whether to adopt
 * it.
 */
package name.raltelio.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import name.raltelio.common.BaseApp.LogFlag;

public class DeviceLocationReceiver extends BroadcastReceiver {
    final private static String TAG = "Common.DeviceLocationReceiver";
    final private static LogFlag DOLOG = BaseApp.DOLOG;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DOLOG.value) Log.d(TAG, "onReceive: " + intent);
        final String intentAction = intent == null ? "" : intent.getAction();
        // Only the package-prefixed action that DeviceLocation uses is handled; a null intent
        // yields an empty action and is ignored.
        if ((context.getPackageName() + ".action.GEO_LOCATION_CHANGE").equals(intentAction)) {
            Location newLocation = (Location)intent.getParcelableExtra("location");
            // Intents without a fix in "location" are ignored, so only actual location updates
            // reach receiveLocation.
            if (newLocation != null) {
                if (DOLOG.value) Log.i(TAG, "onReceive ACTION_LOCATION_CHANGE, newLocation: " 
                        + newLocation.getLatitude() + ", " + newLocation.getLongitude());
                DeviceLocation deviceLocation = DeviceLocation.getInstance(context);
                deviceLocation.receiveLocation(newLocation);
            }
        }
    }
}
