/*
 * Stand-in for android.support.wearable.watchface.WatchFaceService of the Wearable Support Library,
 * which no registry serves: a watch face is a live wallpaper, so it is Android's own
 * WallpaperService. The constants the project reads are here; the engine is in
 * CanvasWatchFaceService.
 */
package android.support.wearable.watchface;

import android.service.wallpaper.WallpaperService;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class WatchFaceService extends WallpaperService {
    /** A touch the system took back, e.g. because it became a swipe. */
    public static final int TAP_TYPE_TOUCH_CANCEL = 1;
    /** A finished tap. */
    public static final int TAP_TYPE_TAP = 2;

    /** Keys of the screen properties passed to Engine.onPropertiesChanged. */
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
    public static final String PROPERTY_BURN_IN_PROTECTION = "burn_in_protection";

    @Retention(RetentionPolicy.SOURCE)
    public @interface TapType {
    }
}
