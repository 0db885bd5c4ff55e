/*
 * Answers whether the device has a named system feature, first applying fixed per-device answers
 * and only then asking the platform's PackageManager.hasSystemFeature, which is looked up by
 * reflection once when the class loads. The checks form one if/else chain, so the first matching
 * device rule decides and neither later rules nor the platform are consulted. The PackageManager
 * comes from the first Context passed and is cached in a static field for every later call.
 */
package name.raltelio.common.compat9;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import java.lang.reflect.Method;

import name.raltelio.common.BaseApp;

/**
 * Gingerbread shim for accessing API 9 features
 */
public class WrapPackageManager {

    /**
     * Stays null when the platform lacks hasSystemFeature; callers then get the default answer of
     * true for any feature no device rule covers.
     */
    private static Method myHasSystemFeature = null;
    private static PackageManager myPkgMgr = null;

    static {
        try {
            myHasSystemFeature = PackageManager.class.getMethod("hasSystemFeature", java.lang.String.class);
        } catch (NoSuchMethodException e) {
            /* not supported on this platform, ignore error */
        }
    }

    /**
     * Example: on a Nook HD, FEATURE_LOCATION_NETWORK gives true and FEATURE_CAMERA gives false;
     * the passive provider name gives true only from API 8 on.
     */
    public static boolean hasSystemFeature(Context c, String feature) {
        boolean result = true;
        if (BaseApp.IS_NOOK
                && (feature.equals(PackageManager.FEATURE_CAMERA)
                || feature.equals(PackageManager.FEATURE_LOCATION)
                || feature.equals(PackageManager.FEATURE_LOCATION_GPS)
                || feature.equals(PackageManager.FEATURE_LOCATION_NETWORK)
                || feature.equals(PackageManager.FEATURE_BLUETOOTH)
                || feature.equals("android.hardware.telephony")
                || feature.equals("android.hardware.telephony.cdma")
                || feature.equals("android.hardware.telephony.gsm")
                )) {
            if (BaseApp.IS_NOOK_HD && feature.equals(PackageManager.FEATURE_LOCATION_NETWORK))
                result = true;
            else
                result = false;
        } else if (BaseApp.IS_BB
                && feature.equals(PackageManager.FEATURE_LOCATION_NETWORK)) {
            result = false;
        } else if (android.os.Build.PRODUCT.equals("Archos 70 Internet Tablet")
                && (feature.equals(PackageManager.FEATURE_LOCATION_GPS)
                || feature.equals(PackageManager.FEATURE_SENSOR_COMPASS))) {
            result = false;
        } else if (BaseApp.IS_EMULATOR) {
            // On the emulator the platform is never queried: compass is false, GPS true, and any
            // other feature keeps the default true.
            if (feature.equals(PackageManager.FEATURE_SENSOR_COMPASS)) {
                result = false;
            } else if (feature.equals(PackageManager.FEATURE_LOCATION_GPS)) {
                result = true;
            }
        } else if (BaseApp.IS_KINDLE_HD
                && (feature.equals(PackageManager.FEATURE_LOCATION_NETWORK)
                || feature.equals(PackageManager.FEATURE_SENSOR_COMPASS))) {
            result = true;
        } else if (feature.equals(LocationManager.PASSIVE_PROVIDER)) {
            // the passive provider needs API 8
            result = (BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.FROYO);
        } else if (myHasSystemFeature != null) {
            // Cached on first use from whichever Context arrives first; the Context arguments of
            // later calls are ignored.
            if (myPkgMgr == null)
                myPkgMgr = c.getPackageManager();
            try {
                result = (Boolean) myHasSystemFeature.invoke(myPkgMgr, feature);
            } catch (Exception e) {
                e.printStackTrace();
                // Any reflection failure, including an exception thrown by the platform call
                // itself, is reported as the feature being absent.
                result = false;
            }
        }
        return result;
    }
}
