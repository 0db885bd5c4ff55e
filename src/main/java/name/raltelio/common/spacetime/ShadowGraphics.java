/*
 * Draws day/night shading in two forms. The static sphere renderer paints a disc or base image
 * with a night area bounded by an elliptical terminator, adds an optional per-pixel gradient, and
 * rotates the result. MapShadow builds a flat-map overlay. drawMapShadow first looks for a cached
 * file; if there is none, it fills per-row latitude tables and per-column longitude cosines. For
 * each row it then calls findTwilight followed by drawShadowLine, which calls drawGradient and
 * computeAndDrawPixel. These methods share the tables, the transition objects and shadowCanvas,
 * which exist only during a draw. Full maps are drawn for local midnight and then shifted to the
 * current time of day.
 */
package name.raltelio.common.spacetime;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.location.Location;
import android.util.FloatMath;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import name.raltelio.common.BaseApp;
import name.raltelio.common.FileOperations;
import name.raltelio.common.Utility;

public class ShadowGraphics {

	private static final String TAG = "ShadowGraphics";
	private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG;
	/**
	 * Full-map cache names carry the hour count rounded down to a multiple of this value, so a new
	 * name appears once per 57 hours. For example, hours 114 to 170 all yield 114.
	 */
	public static final int SHADOW_INTERVAL = 57;	// hours
	
	public static final boolean CACHE_SHADOW = true;
	public static final boolean DEBUG_SHADOW = false;

	public static enum ShadowBitmapStyle {TRANSPARENT, DISC, FINAL, MASK};
	public static enum ShadowGradientType {DARK_SIDE, NONE, LIGHT_SIDE};

	/**
	 * Returns a new bitmap and only reads the one passed in. For DISC the result is a square of
	 * side ceil(2*earthRadius); otherwise it has the input's size, so bitmap must be non-null
	 * unless the style is DISC or TRANSPARENT. delta selects the terminator shape, and
	 * nightOpacity is the shadow alpha from 0 to 255.
	 */
	@SuppressLint("FloatMath")
	static public Bitmap drawSphericalShadow(Bitmap bitmap, float earthRadius,
		              ShadowGradientType bitmapGradient, ShadowBitmapStyle bitmapStyle,
		              float bitmapOrientation, float delta, int nightOpacity) {
		float xyFactor = 0.25f;	// slight margin around the disc edge
		
		// Helper Paints
		Paint defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		defaultPaint.setStyle(Paint.Style.FILL);
		// With SRC, each shape replaces the destination pixels, alpha included. A later oval drawn
		// with this paint therefore cuts back the shadow already drawn instead of blending with
		// it.
		defaultPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		
		Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		
		// Define bitmap area for rectangular base layer or globe with shadow
		Bitmap bitmap2;
		Canvas bitmapCanvas;
		// Example: earthRadius 100.4 gives a 201-pixel square.
		if (bitmapStyle == ShadowBitmapStyle.DISC || (bitmapStyle == ShadowBitmapStyle.TRANSPARENT && bitmap == null)) {
			int bitmapSize = (int) Math.ceil(2 * earthRadius);
			bitmap2 = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
			bitmapCanvas = new Canvas(bitmap2);
		} else {
			bitmap2 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			bitmapCanvas = new Canvas(bitmap2);
		}
		
		// Create globe
		float earthCenter;
		if (bitmapStyle == ShadowBitmapStyle.DISC) {
			defaultPaint.setARGB(159, 255, 255, 255);
			earthCenter = earthRadius;
			bitmapCanvas.drawARGB(0, 0, 0, 0);
			bitmapCanvas.drawCircle(earthCenter, earthCenter, earthRadius, defaultPaint);
			// The rotation applies to every later draw on this canvas, so the shadow shapes turn
			// around the disc centre. Other styles rotate only at composition time.
			bitmapCanvas.rotate(bitmapOrientation, earthCenter, earthCenter);
		} else {
			defaultPaint.setARGB(0, 255, 255, 255);
			// Alpha 0 here means an oval drawn with this paint erases shadow. The same centre
			// value serves as both x and y.
			earthCenter = bitmap2.getHeight() / 2.0f;
		}
		
		// Set up painter
		float edgeShiftY, deltaX;
		int edgeCoumpoundFactor;
		int subsolarLonFactor;
		shadowPaint.setARGB(nightOpacity, 5, 10, 10);
		float edgeLeftX = earthCenter-earthRadius;
		float edgeRightX = earthCenter+earthRadius;
		float edgeTopY = earthCenter-earthRadius;
		float edgeBottomY = earthCenter+earthRadius;
		RectF edgeRect = new RectF(edgeLeftX-xyFactor, edgeTopY-xyFactor, edgeRightX+xyFactor, edgeBottomY+xyFactor);
		// The four branches split this value at -0.25, 0 and 0.25. Example: delta 0.6 gives 0.1,
		// which takes the right-oval branch: cos(pi/2*0.1/0.25) = 0.809, so the oval's half-height
		// is 0.809*earthRadius.
		float subsolarLonAdj = delta-.5f;

		// Find day/night border
		if (subsolarLonAdj < -0.25) {
			// Below -0.25 is left arc
			float deltaF = subsolarLonAdj - .25f;
			// The sine rises from 0 at -0.25 to 1 at -0.5, so the oval grows from a line to the
			// full disc as the value moves away from -0.25.
			deltaF = FloatMath.sin((float) (Math.PI / 2) * deltaF / .25f);
			deltaX = deltaF * earthRadius;
			edgeShiftY = deltaX;
			edgeCoumpoundFactor=1;
			subsolarLonFactor=1;
			// Android arc angles run clockwise from the positive x axis, so 180 to 360 is the
			// upper half. The oval below extends night past the centre line.
			bitmapCanvas.drawArc(edgeRect, 180, 180, true, shadowPaint);
			RectF shiftEdgeRect = new RectF(edgeLeftX-xyFactor, earthCenter-edgeShiftY, edgeRightX+xyFactor, earthCenter+edgeShiftY);
			bitmapCanvas.drawOval(shiftEdgeRect, shadowPaint);
		} else if (subsolarLonAdj < 0) {
			// From -0.25 to 0 is left oval
			float deltaF = subsolarLonAdj;
			deltaF = FloatMath.cos((float) (Math.PI / 2) * deltaF / .25f);
			deltaX= deltaF * earthRadius;
			edgeShiftY = deltaX;
			edgeCoumpoundFactor=-1;
			subsolarLonFactor=1;
			bitmapCanvas.drawArc(edgeRect, 180, 180, true, shadowPaint);
			RectF shiftEdgeRect = new RectF(edgeLeftX, earthCenter-edgeShiftY,
					edgeRightX, earthCenter+edgeShiftY);
			// With LIGHT_SIDE the oval adds to the night. Otherwise it is drawn with defaultPaint
			// and so cuts the night back to a crescent.
			if (bitmapGradient==ShadowGradientType.LIGHT_SIDE)
				bitmapCanvas.drawOval(shiftEdgeRect, shadowPaint);
			else
				bitmapCanvas.drawOval(shiftEdgeRect, defaultPaint);
		} else if (subsolarLonAdj < 0.25) {
			// From 0 to 0.25 is right oval
			float deltaF = subsolarLonAdj;
			deltaF = FloatMath.cos((float) (Math.PI / 2) * deltaF / .25f);
			deltaX = deltaF * earthRadius;
			edgeShiftY = deltaX;
			edgeCoumpoundFactor=1;
			subsolarLonFactor=-1;
			// 0 to 180 is the lower half; the remaining steps mirror the left-oval case.
			bitmapCanvas.drawArc(edgeRect, 0, 180, true, shadowPaint);
			RectF shiftEdgeRect = new RectF(edgeLeftX, earthCenter-edgeShiftY,
					edgeRightX, earthCenter+edgeShiftY);
			if (bitmapGradient ==ShadowGradientType.LIGHT_SIDE)
				bitmapCanvas.drawOval(shiftEdgeRect, shadowPaint);
			else 
				bitmapCanvas.drawOval(shiftEdgeRect, defaultPaint);
		} else {
			// From 0.25 up is right arc
			float deltaF = subsolarLonAdj - .25f;
			deltaF = FloatMath.sin((float) (Math.PI / 2) * deltaF / .25f);
			deltaX = deltaF * earthRadius;
			edgeShiftY = deltaX;
			edgeCoumpoundFactor=-1;
			subsolarLonFactor=-1;
			bitmapCanvas.drawArc(edgeRect, 0, 180, true, shadowPaint);
			RectF shiftEdgeRect = new RectF(edgeLeftX-xyFactor, earthCenter-edgeShiftY,
							 edgeRightX+xyFactor, earthCenter+edgeShiftY);
			bitmapCanvas.drawOval(shiftEdgeRect, shadowPaint);
		}

		if (bitmapGradient != ShadowGradientType.NONE) {
			// Shade the gradient beside the terminator, one pixel at a time
			float subSolarLat = (float) (subsolarLonAdj * Utility.TWO_PI);
			float dayNightFactor = 1;	// gradient exponent
			float dayCosFactor = 0;
			float dayNightGradientScaleFactor = 1;
			double lonDepth;
			int dayExpCeil=1;
			if (bitmapGradient == ShadowGradientType.LIGHT_SIDE) {
				// Holding r² lets sqrt(r² - x²) give the disc edge's vertical offset at column
				// offset x.
				dayExpCeil = (int) (earthRadius*earthRadius);
				// This is the exponent for the LIGHT_SIDE falloff: 0.1 gives 0.9, and it is 1 at
				// 0.
				dayNightFactor = 1.0f-Math.abs(subsolarLonAdj);
			} else {
				// Calculate shadow depth on terminator line
				lonDepth = Math.abs(AstroCalc.DAWN_DUSK_ALT - AstroCalc.SUN_RISE_SET_ALT);
				// This is the DARK_SIDE band width in pixels. It scales with |sin(2π·delta)|,
				// peaking at delta 0.25 or 0.75 and shrinking to 0 at multiples of 0.5.
				dayNightGradientScaleFactor = (float) (earthRadius * Math.asin(lonDepth) *
						Math.abs(Math.sin(delta*Utility.TWO_PI)));
				// The step direction is flipped, so the dark-side band runs from the terminator in
				// the opposite direction to the light-side one.
				subsolarLonFactor = subsolarLonFactor * -1;
			}
			shadowPaint.setAntiAlias(false);
			if (bitmapStyle ==  ShadowBitmapStyle.DISC) {
				// SRC_ATOP confines the gradient points to pixels the disc already covers. For
				// DISC the gradient alpha uses 210 instead of the passed opacity.
				shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
				nightOpacity = 210;
			}
			// Each column offset from the centre (0.5, 1.5, … up to r+1) is drawn on both sides of
			// the disc at once.
			for (float deltaX1=.5f;deltaX1<=(earthRadius+1);deltaX1++) {
				float edgeY;
				// This is the terminator's y at this column, from the ellipse centre ±
				// deltaX*sqrt(1-(x/r)²). Example: r=100, deltaX=80, x=60.5 gives an offset of
				// about 63.7.
				if (deltaX1<earthRadius)
					edgeY = earthCenter+(edgeCoumpoundFactor*deltaX*FloatMath.sqrt(1-((float)Math.pow((deltaX1/earthRadius),2))));
				else
					edgeY = (int) earthCenter;
				int dayNightLeg2;
				if (bitmapGradient == ShadowGradientType.LIGHT_SIDE) {
					// In LIGHT_SIDE the band ends at the disc's edge in the step direction, and
					// the scale becomes that end's distance from r.
					if (deltaX1 < earthRadius)
						dayNightLeg2 = Utility.roundTowards(subsolarLonFactor, subsolarLonFactor*FloatMath.sqrt(dayExpCeil-(deltaX1*deltaX1))+earthCenter);
					else
						dayNightLeg2 = (int) earthCenter;
					dayNightGradientScaleFactor = (int) Math.abs(earthRadius - dayNightLeg2);
					float edgeAngleRad = (float) Math.asin(deltaX1/earthRadius);
					// cos(asin(x/r)) equals sqrt(1-(x/r)²), so the darkening lessens toward the
					// left and right limbs.
					dayCosFactor = FloatMath.cos(edgeAngleRad);
				} else {
					dayNightLeg2 = (int) (subsolarLonFactor*dayNightGradientScaleFactor + edgeY);
				}
				// Points are drawn only when the band end lies in the step direction from the
				// edge. Otherwise the inner loop's i != dayNightLeg2 test would step away from its
				// target.
				if (Math.signum(dayNightLeg2-edgeY) == subsolarLonFactor) {
					for (int i=Utility.roundTowards(-subsolarLonFactor, edgeY);i!=dayNightLeg2;i+=subsolarLonFactor) {
						int dayAlphaFactor;
						if  (bitmapGradient == ShadowGradientType.LIGHT_SIDE) {
							float depthAngleRad = (float) Math.asin((earthRadius-i)/dayNightGradientScaleFactor);
							// Alpha is nightOpacity times (1 - dayCosFactor*max(0,cos(angle
							// difference))^dayNightFactor). Where the cosine term is 0, the point
							// gets full night opacity.
							dayAlphaFactor = (int) (nightOpacity*(1.0-(dayCosFactor*Math.pow(Math.max(0,FloatMath.cos(subSolarLat-depthAngleRad)),dayNightFactor))));
						} else {
							// The alpha rises with distance from the terminator. Halfway across
							// the band, 0.5^0.9 = 0.536 of the opacity.
							dayAlphaFactor = (int) (nightOpacity*Math.pow((edgeY-i)/dayNightGradientScaleFactor, 0.9));
						}
						shadowPaint.setAlpha(dayAlphaFactor);
						bitmapCanvas.drawPoint(earthCenter + deltaX1, i, shadowPaint);
						bitmapCanvas.drawPoint(earthCenter - deltaX1, i, shadowPaint);
					}
				}
			}
		}
		
		// Compose the shadow with the base bitmap
		Bitmap createBitmap;
		
		// DISC was already drawn and rotated on the working bitmap, so that bitmap is returned as
		// is.
		if (bitmapStyle == ShadowBitmapStyle.DISC) {
			createBitmap = bitmap2;
		} else {
			Paint imagePainter = new Paint(Paint.FILTER_BITMAP_FLAG);
			createBitmap = Bitmap.createBitmap(bitmap2.getWidth(), bitmap2.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas singleRotatedBitmap = new Canvas(createBitmap);
			singleRotatedBitmap.rotate(bitmapOrientation, bitmap2.getWidth()/2.0f, bitmap2.getHeight()/2.0f);
			// Paint bitmap at 0,0 and over write with shadow
			if (bitmapStyle != ShadowBitmapStyle.TRANSPARENT) {
				// The base is drawn unscaled. The scale that follows affects only the shadow drawn
				// next, enlarging it by 1% about the centre.
				singleRotatedBitmap.drawBitmap(bitmap, 0, 0, imagePainter);
				singleRotatedBitmap.scale(1.01f, 1.01f,
						(bitmap2.getWidth()) / 2.0f, (bitmap2.getHeight()) / 2.0f);
			}
			// FINAL keeps the shadow only where the base has pixels. Other styles lay it over
			// everything, and TRANSPARENT draws it over nothing.
			if (bitmapStyle == ShadowBitmapStyle.FINAL)
				imagePainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
			else
				imagePainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
			singleRotatedBitmap.drawBitmap(bitmap2, 0, 0, imagePainter);
		}

		return createBitmap;
	}
	

	/**
	 * A MapShadow is constructed once and can draw repeatedly. Equal map and image widths select
	 * the full-map mode; otherwise the image is one tile at the computed zoom.
	 */
	public static class MapShadow {

		/**
		 * This is static, so it is shared by all instances. It sets the twilight alpha ceiling and
		 * appears in every cache file name.
		 */
		public static int nightOpacity = 208;	// 81% black
		private int mapWidth;
		private int mapHeight;
		private int imageWidth;
		private int imageHeight;
		/**
		 * Pixels per degree for both axes. For example, 1024 px gives 2.844.
		 */
		private float pxPerLonDegree;
		public int zoom = 0;
		Location origin;
		public StringBuilder shadowName;
		/**
		 * The code tests for 'm' (mercator) and 'e'; any other value takes the non-mercator
		 * latitude path.
		 */
		char projection;

		public FileOperations fileOps;

		static private class MapTransition extends AstroCalc.Transition {

			private static final long serialVersionUID = -207659761689133017L;
			/**
			 * Holds ±Integer.MAX_VALUE when the sun never crosses this altitude on the current
			 * row.
			 */
			private int xCoord;

			MapTransition(String aTransition, double aAlt) {
				super(aTransition, aAlt);
				}
		}

		// Shadow parms
		final HashMap<String, MapTransition> transitions = new HashMap<String, MapTransition>(4, 1);
		/**
		 * rising[t] and setting[t] share an altitude and are filled together by findTwilight.
		 */
		final MapTransition[] rising = new MapTransition[2];
			// dawn, rise
		final MapTransition[] setting = new MapTransition[2];
			// dusk, set
		final AstroCalc.SunPosition sunPos = new AstroCalc.SunPosition();
		/**
		 * This is computed when the instance is created, so later changes to nightOpacity do not
		 * alter full-night colour.
		 */
		final int nightColor = Color.argb(nightOpacity, 0, 0, 0);
		final Paint nightPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		final Paint twilightPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

		// Map composition
		float[] cosLon, cosLat, sinLat;
		double twilightSpan;
		private Canvas shadowCanvas;
		/**
		 * Stays 0 when the first constructor is used; only the context-based constructor reads it
		 * from preferences.
		 */
		private int mapInterval;	// milliseconds


		public MapShadow(int width, int height, char projection, FileOperations fOps) {
			this.mapWidth = width;
			this.imageWidth = width;
			this.mapHeight = height;
			this.imageHeight = height;
			this.pxPerLonDegree = (float) mapWidth / 360;
			this.projection = projection;
			this.fileOps = fOps;
		}

		public MapShadow(int width, int height, int maxPixels, Context mainContext) {
			this(width, height, 'm', new FileOperations(mainContext, null));
			if (DOLOG.value) Log.d(TAG, "Constructor, width = " + width);
			this.imageHeight = maxPixels;	// actual image size is shrunk to this value
			this.imageWidth = maxPixels;
			// Integer ratio, then base-2 log: 1024 / 256 = 4 gives zoom 2. A size mismatch marks
			// tile mode throughout.
			if (mapWidth != imageWidth) zoom = (int) Math.round(Math.log(mapWidth / imageWidth) / Math.log(2));

			SharedPreferences settings = 
					mainContext.getApplicationContext().getSharedPreferences(
							mainContext.getPackageName() + "_preferences", 0);
			// The preference is stored in seconds. For example, "300" becomes 300000 ms.
			mapInterval = Integer.parseInt(settings.getString("interval",
					mainContext.getString(R.string.pref_interval_default))) * 1000;
		}


		public StringBuilder buildShadowName(Calendar now) {
			return buildShadowName(now, 0, 0);
		}

		public StringBuilder buildShadowName(Calendar now, int tileLat, int tileLon) {
			StringBuilder shadowNameB = new StringBuilder(MapUtility.basePrefix("shadow", projection, mapWidth, mapHeight));

			// Tile names carry tile position, zoom and a rounded time, for example
			// "…3_5_2_<ms>_208.png". Full maps use the 57-hour bucket.
			if (mapWidth != imageWidth) {
				// single tile case
				shadowNameB.append(tileLat).append('_').append(tileLon).append('_')
						.append(zoom).append('_')
						.append(Utility.roundToInterval(now.getTimeInMillis(), mapInterval));
			} else {
				// entire map case
				shadowNameB.append(SHADOW_INTERVAL * (now.getTimeInMillis() / 1000 / 60 / 60 / 57));
			}
			shadowNameB
			.append('_')
			.append(nightOpacity)
			.append(".png");
			return shadowNameB;
		}


		public Bitmap drawMapShadow(Calendar now) throws MapUtility.MapException {
			System.gc();
			return drawMapShadow(now, 0, 0);
			}


		public Bitmap drawMapShadow(Calendar now, int tileLat, int tileLon) throws MapUtility.MapException {
			Bitmap compShadow = null;
			shadowName = buildShadowName(now, tileLat, tileLon);
			Date shadowTestTime;	// reference time for shadow map

			// Midnight is taken in now's own calendar time zone.
			if (mapWidth == imageWidth) {
				// for full map, set reference time to midnight (beginning) of the day
				Calendar midnCal = (Calendar) now.clone();
				midnCal.set(Calendar.HOUR_OF_DAY, 0);
				midnCal.set(Calendar.MINUTE, 0);
				midnCal.set(Calendar.SECOND, 0);
				midnCal.set(Calendar.MILLISECOND, 0);
				shadowTestTime = new Date(midnCal.getTimeInMillis());
			} else {
				// for tiles, round the reference time to the map interval
				shadowTestTime = new Date(Utility.roundToInterval(now.getTimeInMillis(), mapInterval));
			}

	        // Try to load a cached shadow map
	        StringBuilder cachedShadowName = fileOps.findFile(shadowName);
	        // An empty result means no cache file matched.
	        if (cachedShadowName.length() != 0) {
	        	shadowName = cachedShadowName;	// replace with the name that was found
	        	compShadow = fileOps.loadBitmap(shadowName, now.getTimeInMillis() != shadowTestTime.getTime(), null);
	        	}

	        // Draws only when no cached bitmap was loaded.
	        if (compShadow == null) {
	        	// recreate the Shadow
	        	if (DOLOG.value) Log.d(TAG,"Drawing map shadow");
	        	compShadow = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
	        	shadowCanvas = new Canvas(compShadow);

	        	// Set up paints and twilight transitions
	        	nightPaint.setColor(nightColor);
	        	nightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	        	twilightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	        	// The map entries and the rising and setting arrays reference the same four
	        	// objects.
	        	transitions.clear();
	        	transitions.put("dawn", rising[0] =
	        			new MapTransition("dawn", AstroCalc.DAWN_DUSK_ALT));
	        	transitions.put("rise", rising[1] =
	        			new MapTransition("rise", AstroCalc.SUN_RISE_SET_ALT));
	        	transitions.put("set", setting[1] =
	        			new MapTransition("set", AstroCalc.SUN_RISE_SET_ALT));
	        	transitions.put("dusk", setting[0] =
	        			new MapTransition("dusk", AstroCalc.DAWN_DUSK_ALT));

	        	// find the top left corner of the (tile or) map
	        	if (mapWidth == imageWidth) {
	        		// full map: top edge at the projection's top latitude, left edge at -180
		        	float lat0 = projection == 'm' 
		        			? (float) MapUtility.rawLat(mapHeight / 2 / pxPerLonDegree) : 90; 
		        	// For mercator, the top latitude is derived from half the map height in
		        	// pixels.
		        	origin = Geo.newLocation(lat0, -180, "");
	        	} else {
	                origin = MapUtility.mapTileCorner(zoom, tileLat, tileLon);
	        	}

	        	// find latitude at top of framebuffer
	        	long pixelLat0 = projection == 'm'
	        			? Math.round(MapUtility.mercatorLat(origin.getLatitude()) * pxPerLonDegree) 
	        			: Math.round(origin.getLatitude() * pxPerLonDegree);

	        	// sin, cos of Latitude
	        	sinLat = new float[imageHeight];
	        	// cosLon has imageWidth+1 entries because drawGradient can pass x equal to
	        	// imageWidth.
	        	cosLat = new float[imageHeight];
	        	cosLon = new float[imageWidth+1];

	        	// Precalculate some sin/cos. Use the mercator math to calculate the exact latitude from
	        	// the pixel value.
				for (int y=0; y<imageHeight; y++) {
					float rawLat;
					if (projection == 'm') {
						rawLat = (float) Math.toRadians(MapUtility.rawLat((float) (pixelLat0-y)
	        			/ pxPerLonDegree));
					} else {
						// equirectangular
						rawLat = (float) Math.toRadians((float) (pixelLat0-y) / pxPerLonDegree);
						// keep slightly clear of the poles (just under pi/2)
						if (Math.abs(rawLat) >= 1.5697963267948967) rawLat -= 0.001 * Math.signum(rawLat);
					}
					// Each row's latitude is computed once here and reused for every pixel and
					// hour-angle lookup in that row.
					sinLat[y] = FloatMath.sin(rawLat);
					cosLat[y] = FloatMath.cos(rawLat);
				}

				// For full maps the sun is placed at midnight, not at now; the shift below then
				// moves the image to now.
				sunPos.calculate(shadowTestTime);
				float pixelLon;
				// Precalculate the longitude cosines [cos(λ-θ)]
				// imageWidth+1 entries: 1st position is left edge + 0, last is the right edge
				for (int x=0; x<=imageWidth; x++) {
					pixelLon = (float) Math.toRadians(origin.getLongitude() + (x / pxPerLonDegree));
					cosLon[x] = FloatMath.cos(sunPos.lon - pixelLon);
				}

				// Iterate through latitudes, calc longitudes, draw pixels
				for (int y=0; y<imageHeight; y++) {
					// Must precede drawShadowLine, which reads the x coordinates this call sets
					// for the same row.
					findTwilight(y);
					drawShadowLine(y);
					// check to break the loop
					if (y % 10 == 0 && Thread.currentThread().isInterrupted()) {
		                // The interruption check runs every 10 rows. The partly drawn bitmap is
		                // then neither saved nor returned.
		                throw new MapUtility.MapException(TAG, "drawMap interrupted");
		            	}
				}
				// free up some memory
				cosLon = null;
				sinLat = null;
				cosLat = null;
				shadowCanvas = null;
				shadowName = fileOps.saveBitmap(shadowName, compShadow);
	        }

	        if (mapWidth == imageWidth) {
		        String clearPrefix = MapUtility.basePrefix("shadow", projection, imageWidth, imageHeight);
				// Removes other cached full maps with this prefix, keeping only the current file.
				fileOps.clearCache(clearPrefix, shadowName.toString());

				if (now.getTimeInMillis() != shadowTestTime.getTime()) {
		        	// Compensate for the place we are in the overall image
		        	float dayPercent = ((float)((now.getTimeInMillis() - shadowTestTime.getTime()) % (24*60*60*1000)))/(float)(24*60*60*1000);
		        	// Example: 06:00 is 0.25 of a day, so a 1024-wide image shifts by -256 pixels.
		        	int dshift = -Math.round(imageWidth * dayPercent);
		        	MapUtility.shiftImage(compShadow, dshift);
		        }
	        }
	        
			return compShadow;
			}

		// find the x coordinates of the twilight transitions on row y
		final void findTwilight(int y) {
			// for each transition starting with dawn up to rise:
			for (int t=0; t<=1; t++) {
				// An infinite hour angle means the sun never crosses this altitude on the row.
				// POSITIVE_INFINITY marks it as never reached, which drawShadowLine reads as full
				// night when it applies to dawn.
				double h = sunPos.localHourAngle(rising[t].sinAlt, sinLat[y], cosLat[y]);
				if (h == Double.NEGATIVE_INFINITY) {
					rising[t].xCoord = -Integer.MAX_VALUE;
					setting[t].xCoord = Integer.MAX_VALUE;
				} else if (h == Double.POSITIVE_INFINITY) {
					rising[t].xCoord = Integer.MAX_VALUE;
					setting[t].xCoord = -Integer.MAX_VALUE;
				} else {
		    		// Example: with origin -180 and 2.844 px per degree, a rising longitude of -90
		    		// maps to x = 256. Tile values may fall outside the image, and drawGradient
		    		// clamps them.
		    		double risingLon = Utility.normalizeDegrees180(Math.toDegrees(sunPos.lon - h));
		    		double settingLon = Utility.normalizeDegrees180(Math.toDegrees(sunPos.lon + h));
					rising[t].xCoord = (int) Math.round((risingLon - origin.getLongitude()) * pxPerLonDegree);
					setting[t].xCoord = (int) Math.round((settingLon - origin.getLongitude()) * pxPerLonDegree);
				}
			}
			// altitude span of twilight, for the gradient
			twilightSpan = Math.abs(rising[0].alt - rising[1].alt);
		}

		// draw night and twilight across row y
		final void drawShadowLine(int y) {
			// The sun never reaches dawn altitude on this row, so the whole row is night. If
			// setting[1] is MAX, the sun never sets and nothing is drawn.
			if (rising[0].xCoord == Integer.MAX_VALUE) {
				shadowCanvas.drawLine(0, y, imageWidth, y, nightPaint);
				} else if (setting[1].xCoord != Integer.MAX_VALUE) {
				// draw the night from the image edges
					// to the dawn and from the dusk to the image right edge
				if (rising[0].xCoord >= 0) {
					// if dusk to dawn doesn't span the wrap point
					if (setting[0].xCoord < rising[0].xCoord) {
						// Dusk lies left of dawn, so night is the span between them.
						shadowCanvas.drawLine(setting[0].xCoord, y, rising[0].xCoord, y, nightPaint);
					} else {
						// Otherwise night runs from the left edge to dawn.
						shadowCanvas.drawLine(0, y, Math.min(imageWidth, rising[0].xCoord), y, nightPaint);
					}
				}
				// The rest of the night runs from dusk to the right edge.
				if (setting[0].xCoord < imageWidth && rising[0].xCoord < setting[0].xCoord) {
					shadowCanvas.drawLine(Math.max(0, setting[0].xCoord), y, imageWidth, y, nightPaint);
				}
				// Dawn at ±MAX means the row never gets fully dark, so only the band from sunset
				// to sunrise is shaded.
				if (Math.abs(rising[0].xCoord) == Integer.MAX_VALUE) {
					// no full night: gradient from sunset to sunrise
					drawGradient(setting[1].xCoord, rising[1].xCoord, y);
				} else if (Math.abs(setting[1].xCoord) == Integer.MAX_VALUE) {
					// no sunrise: gradient from dawn to dusk
					drawGradient(rising[0].xCoord, setting[0].xCoord, y);
				} else {
					// region from dawn to sunrise
					drawGradient(rising[0].xCoord, rising[1].xCoord, y);
					// region from sunset to dusk
					drawGradient(setting[1].xCoord, setting[0].xCoord, y);
				}
			}
		}

		// draw the twilight gradient between two x coordinates
		final void drawGradient(int pointA, int pointB, int y) {
			// A is left of B, so one clamped span is drawn.
			if (pointA < pointB) {
				// no wrap
				int pointB1 = Math.min(pointB, imageWidth);
				for (int x = Math.max(0, pointA); x <= pointB1; x++) {
					computeAndDrawPixel(x, y);
				}
			} else {
				// wraps, so draw both sides
				int pointAleft = pointA - mapWidth;
				int pointA1 = Math.max(0, pointAleft);
				int pointB1 = Math.min(pointB, imageWidth);
				for (int x = pointA1; x <= pointB1; x++) {
					computeAndDrawPixel(x, y);
					}
				pointA1 = Math.max(0, mapWidth + pointAleft);
				pointB1 = Math.min(mapWidth + pointB1, imageWidth);
				for (int x = pointA1; x <= pointB1; x++) {
					computeAndDrawPixel(x, y);
					}
			}
		}

		// draw each pixel by calculating its expected altitude
	    final void computeAndDrawPixel(int x, int y) {
	    	int darkFactor;
	    	// This is the solar altitude from sin(alt) = sinφ·sinδ + cosφ·cosδ·cos(hour angle).
	    	float alt = (float) Math.asin(sinLat[y] * sunPos.sinDecl + cosLat[y] * sunPos.cosDecl * cosLon[x]);
	    	if (alt < rising[0].alt) {
	    		darkFactor = nightOpacity;
	    	} else if (alt < rising[1].alt) {
	    		if (projection == 'e') {
	    			// Linear falloff: halfway through twilight gives 208*0.5 = 104.
	    			darkFactor = (int)(nightOpacity * ((rising[1].alt - alt) / twilightSpan));
				} else {
					// Mercator falloff uses the power 0.6, so halfway gives 208*0.66 = 137, darker
					// than linear.
					darkFactor = (int)(nightOpacity * Math.pow((rising[1].alt - alt) / twilightSpan, 0.6));
				}
	    	} else {
	    		darkFactor = 0;
	    		}
	        // Under SRC the alpha replaces whatever the pixel held, so 0 clears earlier night.
	        twilightPaint.setAlpha(darkFactor);
	        shadowCanvas.drawPoint(x, y, twilightPaint);
	    	}
	} // end MapShadow
}
