/*
 * Wraps the default Display so callers get size, metrics and rotation through one type.
 * getInstance chooses ICSDisplay from Ice Cream Sandwich on and FroyoDisplay before that.
 * ICSDisplay extends FroyoDisplay and changes only getRotation. The shared myDisplay field is set
 * by the FroyoDisplay constructor, which every subclass runs, and the base methods read it.
 */
package name.raltelio.common.compat9;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import name.raltelio.common.BaseApp;

public abstract class VersionedDisplay {

	private static final String TAG = "VersionedDisplay";
	private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG;

	protected Display myDisplay;

	public static VersionedDisplay getInstance(Context context) {
	   VersionedDisplay display;
	   if (BaseApp.PLATFORM_VERSION >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {        //if ICS
		   display = new ICSDisplay(context);
	   } else {
		   display = new FroyoDisplay(context);
	   }
		if (DOLOG.value) Log.d(TAG, "Created new " + display.getClass());
	   return display;
   }
	
    /**
     * Rotation codes matched by ICSDisplay and by getRotationDegrees.
     */
    private static final int ROTATION_0 = 0;
    private static final int ROTATION_90 = 1;
    private static final int ROTATION_180 = 2;
    private static final int ROTATION_270 = 3;

	// On Kindle HD, swap the 90 and 270 degree rotations
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private static class ICSDisplay extends FroyoDisplay {
		private ICSDisplay(Context context) {
			super(context);
		}
    	@Override
		public int getRotation() {
    		int result = myDisplay.getRotation();
    		if (BaseApp.IS_KINDLE_HD) {
    			// Only codes 1 and 3 are swapped, and 0 and 2 pass through unchanged.
    			switch (result) {
    			case ROTATION_90:
    				result = ROTATION_270;
    				break;
    			case ROTATION_270:
    				result = ROTATION_90;
    				break;
    			}
    		}
    		return result;
    	}
	}

	private static class FroyoDisplay extends VersionedDisplay {
		private FroyoDisplay(Context context) {
			myDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		}
		@Override
		public int getRotation() {
			return myDisplay.getRotation();
		}
		@Override
		public int getBitmapDensity(Bitmap bitmap) {
			// Returns the same value for every bitmap without reading the argument. ICSDisplay
			// inherits this method.
			return 160;
		}
	}
	
	public int getWidth() {
		return myDisplay.getWidth();
	}

	public int getHeight() {
		return myDisplay.getHeight();
	}
	
	public void getMetrics(DisplayMetrics outMetrics) {
		myDisplay.getMetrics(outMetrics);
	}
	
	public int getDiagonalPixels() {
        // Gives the screen diagonal in pixels, truncated: 1280 by 800 gives about 1509.4, returned
        // as 1509.
        return (int) Math.hypot(getWidth(), getHeight());
    }

	public abstract int getRotation();

    /**
     * Maps rotation codes 0 to 3 to 0, 90, 180 and 270 degrees, so a code of 1 gives 90, and any
     * other code keeps the default of 0. Because this method is final, subclasses change its
     * result only through getRotation, which carries the Kindle HD swap.
     */
    public final int getRotationDegrees() {
        int degrees = 0;
        switch (getRotation()) {
            case VersionedDisplay.ROTATION_0:
                degrees = 0;
                break;
            case VersionedDisplay.ROTATION_90:
                degrees = 90;
                break;
            case VersionedDisplay.ROTATION_180:
                degrees = 180;
                break;
            case VersionedDisplay.ROTATION_270:
                degrees = 270;
                break;
        }
        return degrees;
    }
    
    public abstract int getBitmapDensity(Bitmap bitmap);
}
