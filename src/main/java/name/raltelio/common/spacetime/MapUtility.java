/*
 * Converts between longitude/latitude and pixel positions on full-world map images in
 * equirectangular or Mercator form, and from slippy-map tile indices to corner coordinates, with
 * Mercator values kept in degrees by mercatorLat and rawLat. getX/getY and getLon/getLat are
 * inverse pairs that share one scale, image width over 360 pixels per degree, on both axes. The
 * bitmap helpers rotate an image horizontally, repeat an image drawn across the left or right map
 * edge, and pair a bitmap with a colour-filtering Paint.
 */
package name.raltelio.common.spacetime;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

import name.raltelio.common.BaseApp;
import name.raltelio.common.Utility;

/**
 * Workhorse methods for maps, from projecting coordinates to shifting map images.
 */
public class MapUtility {

    public static final String BASE_NAME = "map";
    public static final int TYPE_MAP = 0;
    public static final int TYPE_GLOBE = 1;

    public static final char PROJECTION_MERCATOR = 'm';
    public static final char PROJECTION_EQUIRECTANGULAR = 'e';
    public static final char PROJECTION_POLAR = 'p';
    public static final char PROJECTION_SPHERICAL = 's';

    /**
     * delimited with original source name, projection, and dimensions
     */
    public static String basePrefix(String sourceName, char projection, int width, int height) {
        // Spherical sources are named by width alone, so height is dropped; for example ("src",
        // 'e', 1024, 512) gives "src_e_1024_512_" while ("src", 's', 1024, 512) gives
        // "src_s_1024_".
        if (projection == MapUtility.PROJECTION_SPHERICAL) {
            return String.format(Locale.ENGLISH, "%s_%c_%d_", sourceName,
                    projection, width);
        } else {
            return String.format(Locale.ENGLISH, "%s_%c_%d_%d_", sourceName,
                    projection, width, height);
        }
    }

    private static final String TAG = "MapUtility";
    private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG;

    /** Converts a latitude in degrees to its Mercator-projected value in degrees */
    public static final double mercatorLat(double rawLat) {
        double rawRad = Math.toRadians(rawLat);
        // ln(tan φ + sec φ), converted back to degrees; 0 gives 0, and values grow without bound
        // as the latitude nears ±90.
        return Math.toDegrees(Math.log(Math.tan(rawRad) + 1.0 / Math.cos(rawRad)));
    }

    /** Radian version of {@link MapUtility#mercatorLat(double)} */
    public static final double mercatorLatRadians(double rawLat) {
        return Math.log(Math.tan(rawLat) + 1.0 / Math.cos(rawLat));
    }

    public static final double rawLat(double mercatorLat) {
        // Inverse of mercatorLat via atan(sinh(y)), so rawLat(mercatorLat(lat)) returns lat for
        // latitudes strictly between the poles.
        return Math.toDegrees(Math.atan(Math.sinh(Math.toRadians(mercatorLat))));
    }

    public static float getX(Point imageSize, double longitude) {
        // Longitude -180 maps to x = 0 and +180 to the full width; with a 360-pixel-wide image,
        // longitude 0 lands at x = 180.
        return imageSize.x * (180f + (float) longitude) / 360f;
    }

    /** pass PROJECTION_MERCATOR to apply the Mercator formula */
    public static float getY(Point imageSize, double latitude, char projection) {
        double projectedLat = latitude;
        if (projection == PROJECTION_MERCATOR) {
            projectedLat = mercatorLat(latitude);
        }
        // The vertical scale is taken from the width, so latitude 0 sits on the middle row; for a
        // 360x180 equirectangular image, latitude 45 gives 90 - 45 = 45.
        return imageSize.y / 2f - (float) projectedLat * (imageSize.x / 360f);
    }

    public static double getLon(Point imageSize, float x) {
        double longitude = Double.NaN;
        // A zero or negative width leaves the result as NaN instead of dividing by it.
        if (imageSize.x > 0) {
            longitude = (double) (360f * x) / imageSize.x - 180.0;
            // Brings x values outside the image back into range; with width 360, x = 400 gives
            // 220, which wraps to -140.
            if (Math.abs(longitude) > 180.0) {
                longitude += (360.0 * -Math.signum(longitude));
            }
        }
        return longitude;
    }

    public static double getLat(Point imageSize, float y, char projection) {
        double result = Double.NaN;
        if (imageSize.x > 0) {
            // Undoes getY, giving degrees of latitude, or Mercator degrees that rawLat then
            // converts back to true latitude.
            result = (double) ((imageSize.y / 2f - y) * 360f) / imageSize.x;
            if (projection == PROJECTION_MERCATOR) {
                result = rawLat(result);
            }
        }
        return result;
    }

    /** Convert tile coordinates to top-left lat-lon of that tile. */
    public static Location mapTileCorner(int zoom, int tileX, int tileY) {

        // Tiles per side at this zoom; zoom 0 gives one tile that covers the whole map.
        int nTiles = (int) Math.pow(2, zoom);
        // Computed in floating point, so fractional degrees are kept. At zoom 2,
        // tileX 1 gives 90 - 180 = -90.
        double longitude = tileX * 360.0 / nTiles - 180;
        // The tile row is first turned into a Mercator value in degrees (180 at the top row),
        // which rawLat converts. At zoom 1, tileY 0 gives rawLat(180) of about 85.05, and tileY 1
        // gives 0.
        return Geo.newLocation(
                rawLat(180 - (tileY * 360.0) / nTiles),
                longitude,
                "");
    }

    /** Notified when loading of imagery finishes */
    public interface ImageryListener {
        void onImageryLoaded(ImageryResult result);
    }

    public enum ImageryResult {
        SUCCESS,
        FAILURE,
        CANCELLED
    }

    /**
     * @param workspace Should be something we don't mind clobbering, like a new bitmap we will
     *                  rescale, or pieces of cloned tiles
     * @param offset    How many pixels right to shift map
     */
    public static void shiftImage(Bitmap workspace, int offset) {
        if (Utility.isValid(workspace)) {
            int height = workspace.getHeight();
            int width = workspace.getWidth();

            // Java's remainder keeps the sign of offset, so -130 on a width of 100 gives -30 and
            // falls into the else branch, which shifts left.
            int shift = offset % width;
            // Both strips are read into arrays before any write, so the overlapping regions are
            // never overwritten mid-copy. With width 100 and shift 30, columns 70..99 move to
            // 0..29 and columns 0..69 move to 30..99.
            if (shift > 0) {
                int[] left = new int[height * (width - shift)];
                int[] right = new int[height * shift];
                workspace.getPixels(left, 0, width - shift, 0, 0, width - shift, height);
                workspace.getPixels(right, 0, shift, width - shift, 0, shift, height);
                workspace.setPixels(right, 0, shift, 0, 0, shift, height);
                workspace.setPixels(left, 0, width - shift, shift, 0, width - shift, height);

            } else {
                // A shift of -30 on width 100 moves columns 0..29 to 70..99 and columns 30..99 to
                // 0..69.
                int negShift = -shift;
                int[] left = new int[height * negShift];
                int[] right = new int[height * (width - negShift)];
                workspace.getPixels(left, 0, negShift, 0, 0, negShift, height);
                workspace.getPixels(right, 0, width - negShift, negShift, 0, width - negShift, height);
                workspace.setPixels(right, 0, width - negShift, 0, 0, width - negShift, height);
                workspace.setPixels(left, 0, negShift, width - negShift, 0, negShift, height);
            }
        } else {
            Log.w(TAG, "shiftImage called with null/recycled bitmap");
        }
    }

    public static abstract class FilteredImage {
        public Bitmap bitmap;
        public Paint paint;
        public static final boolean NATIVE_ALPHA = true;

        public static FilteredImage getInstance(Bitmap bitmap, ColorFilter colorFilter) {
            // NATIVE_ALPHA is the constant true, so this returns an EclairFilteredImage.
            FilteredImage result = (NATIVE_ALPHA) ?
                    new EclairFilteredImage(bitmap, colorFilter) :
                    new CupcakeFilteredImage(bitmap, colorFilter);
            if (DOLOG.value) Log.d(TAG, "Created new " + result.getClass());
            return result;
        }

        /**
         * The bitmap field is left null here; each subclass assigns it only when given a non-null
         * bitmap.
         */
        private FilteredImage(Bitmap bitmap, ColorFilter colorFilter) {
            paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setColorFilter(colorFilter);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        private static class EclairFilteredImage extends FilteredImage {
            private EclairFilteredImage(Bitmap bitmap, ColorFilter colorFilter) {
                super(bitmap, colorFilter);

                // Keeps the caller's bitmap itself, marked as having alpha, and leaves the colour
                // filter to be applied by paint at draw time.
                if (bitmap != null) {
                    this.bitmap = bitmap;
                    this.bitmap.setHasAlpha(true);
                    paint.setColorFilter(colorFilter);
                }
            }
        }

        private static class CupcakeFilteredImage extends FilteredImage {
            private CupcakeFilteredImage(Bitmap bitmap, ColorFilter colorFilter) {
                super(bitmap, colorFilter);

                // Bakes the colour filter and an alpha of 0xFE into a fresh copy, then recycles
                // the input, so the caller must not use the passed bitmap afterwards.
                if (bitmap != null) {
                    this.bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                    Canvas canvas = new Canvas(this.bitmap);

                    BitmapDrawable bmd = new BitmapDrawable(bitmap);
                    bmd.setAlpha(0xFE); // just below fully opaque
                    bmd.setColorFilter(colorFilter);
                    bmd.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    bmd.draw(canvas);
                    bitmap.recycle();
                }
            }
        }
    }

    @SuppressWarnings("CanBeFinal")
    public static class MapException extends Exception {

        private static final long serialVersionUID = -6213599811018949461L;

        public MapException(String tag, String detail) {
            super(detail);
            // The warning is logged when the exception is constructed, whether or not it is ever
            // thrown.
            Log.w(tag, detail);
        }
    }


    public static void drawOnMap(Canvas mapCanvas, Bitmap bmpToDraw, Rect rect) {
        Paint paint = new Paint(
                Paint.FILTER_BITMAP_FLAG);

        // draw image into defined rect
        mapCanvas.drawBitmap(bmpToDraw, null, rect, paint);

        // repeat the image on the opposite side when it straddles an edge of the map
        int mapWidth = Math.round(mapCanvas.getWidth());
        // The caller's rect is shifted in place. With mapWidth 1000, a rect from 950 to 1050 is
        // drawn again from -50 to 50, so the part past the right edge appears on the left.
        if (rect.left < mapWidth && rect.right > mapWidth) {
            rect.left -= mapWidth;
            rect.right -= mapWidth;
            mapCanvas.drawBitmap(bmpToDraw, null, rect, paint);

        } else {
            // The mirror case: a rect from -50 to 50 is drawn again from 950 to 1050.
            if (rect.right > 0 && rect.left < 0) {
                rect.left += mapWidth;
                rect.right += mapWidth;
                mapCanvas.drawBitmap(bmpToDraw, null, rect, paint);
            }
        }
    }

}
