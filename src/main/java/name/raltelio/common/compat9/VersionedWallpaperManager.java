/*
 * Gives callers the wallpaper size, the live wallpaper's package and service names, and a way to
 * send wallpaper commands across platform versions. getInstance picks ICSWallpaperManager from Ice
 * Cream Sandwich on and EclairWallpaperManager before that; the first extends the second and only
 * caps the desired size. getSize builds on the abstract size methods, and the static helpers
 * decide live wallpaper support and the chooser action from device flags.
 */
package name.raltelio.common.compat9;

import android.annotation.TargetApi;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;

import java.lang.reflect.Method;

import name.raltelio.common.BaseApp;

public abstract class VersionedWallpaperManager {

	private static final String TAG = "VersionedWallpaperMgr";
    private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG;

	/**
	 * Set to the application context by the EclairWallpaperManager constructor; getSize reads
	 * display metrics through it.
	 */
	protected Context appContext = null;

	public abstract int getDesiredMinimumWidth();
	public abstract int getDesiredMinimumHeight();

	public String getPackageName() {
		return "";
	}

	public String getServiceName() {
		return "";
	}

	/**
	 * Does nothing at this level, while EclairWallpaperManager forwards the command to the system
	 * WallpaperManager.
	 */
	public void sendWallpaperCommand(IBinder windowToken, String action, int x, int y, int z, Bundle extras) {
	}

	public static VersionedWallpaperManager getInstance(Context context) {
		VersionedWallpaperManager wallpaperMgr;
		if (BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			wallpaperMgr = new ICSWallpaperManager(context);
		} else {
			wallpaperMgr = new EclairWallpaperManager(context);
		}
		return wallpaperMgr;
	}

    /**
     * Nook devices always report support and Kindle devices never do. Any other device must
     * resolve an activity for the live wallpaper chooser action and must also yield a non-null
     * WallpaperManager through reflection. Any exception during that lookup counts as no support.
     */
    public static boolean supportsLiveWallpaper(Context context) {
        boolean result = false;
        if (BaseApp.IS_NOOK) {
            result = true;
        } else if (BaseApp.IS_KINDLE) {
            result = false;
        } else {
        	Intent chooserIntent = new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
        	ComponentName chooser = chooserIntent.resolveActivity(context.getPackageManager());
        	if (chooser != null) {
        		try {
        			@SuppressWarnings("rawtypes")
					Class wallpaperClass = Class.forName("android.app.WallpaperManager");
        			@SuppressWarnings("unchecked")
					Method getInstanceMethod = wallpaperClass.getDeclaredMethod("getInstance", Context.class);
        			Object manager = getInstanceMethod.invoke(null, context);
        			result = (manager != null);
        		} catch (Exception e) {
        			result = false;
        		}
        	} else {
        		result = false;
        	}
        }
        return result;
    }

    public static Intent getChooserIntent() {
        Intent result = new Intent();
        // Nook devices before Ice Cream Sandwich get their own wallpaper action, and every other
        // device gets the standard chooser action.
        if (BaseApp.IS_NOOK && BaseApp.PLATFORM_VERSION < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            result.setAction("com.bn.nook.CHANGE_WALLPAPER");
        } else {
            result.setAction("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
        }
        return result;
    }
	
	public static Point getSize(Context context) {
	    Point result;
	    // Catches any exception from building the manager or from reading its size, so callers
	    // always get a Point.
	    try {
	        VersionedWallpaperManager wallpaperMgr = VersionedWallpaperManager.getInstance(context);
	        result = wallpaperMgr.getSize();
	    } catch (Exception e) {
	        // fall back to the context's desired wallpaper dimensions
	        result = new Point(context.getWallpaperDesiredMinimumWidth(),
	                context.getWallpaperDesiredMinimumHeight());
	    }
	    return result;
	}
	
	public Point getSize() {
	    Point result = new Point(getDesiredMinimumWidth(), getDesiredMinimumHeight());
        // If either dimension is zero or negative, both become the display's longer side, so 800
        // by 1280 metrics give 1280 by 1280.
        if ((result.x <= 0) || (result.y <= 0)) {
            // No usable wallpaper dimensions reported -- assume a square display
            DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
            result.x = Math.max(metrics.widthPixels, metrics.heightPixels);
            result.y = Math.max(metrics.widthPixels, metrics.heightPixels);
        }
        // Width is never left below height: 960 by 1280 becomes 1280 by 1280, while 1920 by 1280
        // stays as it is.
        if (result.x < result.y) {
            result.x = result.y;
        }
        return result;
	}
	
	/**
	 * Used before Ice Cream Sandwich and as the base of ICSWallpaperManager. It forwards size
	 * queries and commands to the system WallpaperManager.
	 */
	private static class EclairWallpaperManager extends VersionedWallpaperManager {

		protected WallpaperManager myWallpaperManager;
		/**
		 * Shared by getPackageName and getServiceName. It is fetched again on each call while
		 * still null, such as when no live wallpaper is set. Once it is non-null it is never
		 * refreshed, so this instance does not see a later wallpaper change.
		 */
		protected WallpaperInfo info = null;

		private EclairWallpaperManager(Context context) {
			appContext = context.getApplicationContext();
			myWallpaperManager = WallpaperManager.getInstance(context);
		}

		@Override
		public int getDesiredMinimumWidth() {
			return myWallpaperManager.getDesiredMinimumWidth();
		}

		@Override
		public int getDesiredMinimumHeight() {
			return myWallpaperManager.getDesiredMinimumHeight();
		}

		@Override
		public String getPackageName() {
			if ((info == null) && (myWallpaperManager != null)) {
				info = myWallpaperManager.getWallpaperInfo();
			}
			return (info == null) ? "" : info.getPackageName();
		}

		@Override
		public String getServiceName() {
			if ((info == null) && (myWallpaperManager != null)) {
				info = myWallpaperManager.getWallpaperInfo();
			}
			return (info == null) ? "" : info.getServiceName();
		}
		
		@Override
		public void sendWallpaperCommand(IBinder windowToken, String action, int x, int y, int z, Bundle extras) {
			if (DOLOG.value) Log.d(TAG, "sendWallpaperCommand, windowToken = " + windowToken + ", action = " + action);
			myWallpaperManager.sendWallpaperCommand(windowToken, action, x, y, z, extras);
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private static class ICSWallpaperManager extends EclairWallpaperManager {

		/**
		 * Created on the first size query and shared by both overrides. It is used only to read
		 * the largest bitmap size a Canvas allows.
		 */
		private Canvas sizeTestCanvas = null;
		
		private ICSWallpaperManager(Context context) {
			super(context);
		}
		@Override
		public int getDesiredMinimumWidth() {
			if (sizeTestCanvas == null) sizeTestCanvas = new Canvas();
			// Caps the desired width at the largest bitmap width, so a desired width of 4096
			// against a limit of 2048 returns 2048.
			return Math.min(super.getDesiredMinimumWidth(), sizeTestCanvas.getMaximumBitmapWidth());
		}
		@Override
		public int getDesiredMinimumHeight() {
			if (sizeTestCanvas == null) sizeTestCanvas = new Canvas();
			return Math.min(super.getDesiredMinimumHeight(), sizeTestCanvas.getMaximumBitmapHeight());
		}
	}
}
