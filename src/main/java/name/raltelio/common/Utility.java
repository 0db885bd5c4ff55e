package name.raltelio.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Objects;

/**
 * Static utility and helper functions.
 */
public class Utility {
        private static final String TAG = "Utility";
        private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG;

        public static long DAY_IN_MINUTES = 24*60;
        public static long SECOND_IN_NANOSECONDS = 1000000000;
        public static long MILLISECOND_IN_NANOSECONDS = 1000000;
        public static double F_DAY_IN_SECONDS = 60*60*24;				// seconds in day
        public static double F_DAY_IN_MILLIS = F_DAY_IN_SECONDS*1000;	// milliseconds in day
        public static double TWO_PI = (2*Math.PI);
        public static float FLOAT_PI = (float)(Math.PI);
        public static char NBSP = '\u00A0';

		/** Return test, or ifNull if test is null. */
		public static Object ifNull(Object test, Object ifNull) {
			return test != null ? test : ifNull;
		}

		/** Clamp y to the range -limit..limit. */
		public static float limit(float y, float limit) {
			// Assumes a non-negative limit. limit(5, 3) is 3, and limit(-5, 3) is -3.
			return Math.max(Math.min(y, limit), -limit);
		}

		/** Clamp y to the range -limit..limit. */
		public static int limit(int y, int limit) {
			return Math.max(Math.min(y, limit), -limit);
		}
        
		/** Compare two bitmaps and return true if they're (nearly?) the same.
		 * The approach: simply (horrors!) buffer both and compare their hashcodes.
		 * But using them raw probably exceeds android's 16Mb limit, so we scale down (by the specified ratio).
		 * Obviously this isn't authoritative. */
		public static boolean compareBitmaps(Bitmap a, Bitmap b, int ratio) {
			boolean result = true;
			if ((a == null) !=  (b == null))
				result = false;
			else if (a != null) {
				int[] hashes = new int[2];
				for (int i = 0; i < 2; ++i) {
			        Bitmap src = i == 0 ? a : b, resize;
			        if (ratio == 1)
			        	resize = src;
			        else
			        	resize = Bitmap.createScaledBitmap(src, src.getWidth() / ratio, src.getHeight() / ratio, true);
			        // Byte count expected for the scaled copy, evaluated left to right in integer
			        // arithmetic: 400 row bytes, 100 rows, ratio 2 gives 400/2*100/2 = 10000.
			        int pc = src.getRowBytes() / ratio * src.getHeight() / ratio;
			        ByteBuffer b1 = ByteBuffer.allocate(pc);
			        byte[] bytes = new byte[pc];
			        resize.copyPixelsToBuffer(b1);
			        b1.rewind();
			        b1.get(bytes, 0, bytes.length);
			        // Only hash codes are compared, so equal results mean the pixels are very
			        // likely the same, not certainly the same.
			        hashes[i] = Arrays.hashCode(bytes);
			        // only recycle our own scaled copy, never the caller's bitmap
			        if (resize != src)
			        	resize.recycle();
				}
				// Both null also counts as equal, because result starts out true.
				result = hashes[0] == hashes[1];
			}
			return result;
		}

		/**
		 * The list must not be empty. Each icon is drawn at its own pixel size, so icons are
		 * expected to be destSize square. One icon is drawn unscaled, and any icons past the
		 * fourth are ignored.
		 */
		public static Bitmap compositIcons(ArrayList<Bitmap> icons, int destSize) {
			//TODO: if destSize is small, istead of scaling shrink images by dropping pixels?
			Bitmap dest = Bitmap.createBitmap(destSize, destSize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(dest);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            switch(icons.size()) {
            case 1:
                canvas.drawBitmap(icons.get(0), 0, 0, paint);
                break;
            case 2:
                final float f2 = .583f;
                canvas.scale(f2, f2);
                // The offset is in scaled coordinates. .715 * .583 ≈ .417 of destSize, and .417 +
                // .583 = 1, so each of the two icons reaches the opposite edge.
                canvas.drawBitmap(icons.get(0), destSize * (f2 + .132f), 0, paint);
                canvas.drawBitmap(icons.get(1), 0, destSize * (f2 + .132f), paint);
                break;
            case 3:
                final float f3 = .5f, f3y = .27f;
                canvas.scale(f3, f3);
                canvas.drawBitmap(icons.get(0), 0, 0, paint);
                // At scale .5, an offset of destSize lands at half of destSize on screen, and f3y
                // lands at .135 of destSize.
                canvas.drawBitmap(icons.get(1), destSize * f3y, destSize, paint);
                canvas.drawBitmap(icons.get(2), destSize, destSize * f3y, paint);
                break;
 	        default:
                final float f4 = .5f;
                canvas.scale(f4, f4);
                canvas.drawBitmap(icons.get(0), 0, 0, paint);
                canvas.drawBitmap(icons.get(1), destSize, 0, paint);
                canvas.drawBitmap(icons.get(2), 0, destSize, paint);
                canvas.drawBitmap(icons.get(3), destSize, destSize, paint);
                break;
            }
			return dest;
		}

		/** Compare version components, left to right, starting at position,
		 * and return a negative, zero, or positive value according to whether a is before, equal to, or after b. */
		public static int versionCompare(String[] a, String[] b, int position) {
			int result;
			if (a.length > position && b.length > position) {
				try {
					// Numeric parts compare by value, so "10" comes after "9". Non-numeric parts
					// compare as strings.
					result = Integer.parseInt(a[position]) - Integer.parseInt(b[position]);
				} catch (NumberFormatException e) {
					result = a[position].compareTo(b[position]);
				}
				if (result == 0)
					result = versionCompare(a, b, position + 1);
			} else
				result = a.length - b.length;
			return result;
		}

		@SuppressLint("DefaultLocale") // basic String function
		public static String capitalize(String s) {
			// Null and empty strings are returned unchanged. The first character is upper-cased in
			// the default locale.
			if (!TextUtils.isEmpty(s))
				s = String.valueOf(s.charAt(0)).toUpperCase() + s.substring(1);
			return s;
		}

		public static String fromASCII(int c) {
			return String.valueOf((char)c);
		}

		public static String join(Iterable<? extends Object> s, CharSequence delim) {
			return join(s.iterator(), delim);
		}
        public static String join(Iterator<? extends Object> iterator, CharSequence delim) {
            String result;
            if (!iterator.hasNext())
                result = "";
            else {
                // Elements must be non-null, because toString is called on each one. An empty
                // iterator gives "".
                StringBuilder buffer = new StringBuilder(iterator.next().toString());
                while (iterator.hasNext())
                    buffer.append(delim).append(iterator.next().toString());
                result = buffer.toString();
            }
            return result;
        }

        /** Join an array of strings with a delimiter, eg. for logging. */
        public static String join(String[] s, char delim) {
        	return Utility.join(s, String.valueOf(delim));
        }

        /** Join an array of strings with a delimiter, eg. for logging. */
        public static String join(String[] s, CharSequence delim) {
        	String result;
        	// The array must hold at least one element, because s[0] is read without a check.
        	if (s.length == 1)
        		result = s[0];
        	else
        		result = s[0] + delim + join(Arrays.copyOfRange(s, 1, s.length), delim);
        	return result;
        }

		/** Return true if the string contains only hex digits (no # or 0x prefix). */
		public static boolean isHex(String s) {
			// An empty string does not match, because + needs at least one digit.
			return s.matches("^[0-9a-fA-F]+$");
		}

		/** Return the boolean exclusive-OR of its inputs. */
		public static boolean xor(boolean a, boolean b) {
			return (a || b) && !(a && b);
		}

		/** Return an angle in degrees normalized to the range 0 <= angle < 360. */
		public static double normalizeDegrees(double degrees) {
			// Java % keeps the sign of the dividend, so -30 stays -30 and becomes 330 here.
			degrees %= 360;
			if (degrees < 0)
				degrees += 360;
			return degrees;
		}

		/** Return an angle in degrees normalized to the range -180 < angle <= 180. */
		public static double normalizeDegrees180(double degrees) {
			degrees %= 360;
			// 190 becomes -170, and -190 becomes 170.
			if (Math.abs(degrees) > 180)
				degrees -= 360 * Math.signum(degrees);
			return degrees;
		}

		/** Return an angle in radians normalized to the range 0 <= r < 2PI. */
		public static double normalizeRadians(double r) {
			r %= TWO_PI;
			if (r < 0)
				r += TWO_PI;
			return r;
		}

		/** Return an angle in radians normalized to the range -PI < r <= PI. */
		public static double normalizeRadiansPi(double r) {
			r %= TWO_PI;
			if (Math.abs(r) > Math.PI)
				r -= TWO_PI * Math.signum(r);
			return r;
		}

		/** Return an angle in radians normalized to the range -PI < r <= PI. */
		public static float normalizeRadiansPi(float r) {
			// The compound assignment below computes in double and narrows the result back to
			// float.
			r %= (float) TWO_PI;
			if (Math.abs(r) > Math.PI)
				r -= TWO_PI * Math.signum(r);
			return r;
		}

		/** Truncate a Date to nearest preceding interval, specified in seconds. */
		public static long truncateToInterval(Date when, long secInterval) {
			// Integer division truncates toward zero. With a 60 s interval, 125000 ms becomes
			// 120000, and -30000 becomes 0.
			return 1000*secInterval * (when.getTime() / (1000*secInterval));
		}

		/** Truncate a timestamp to nearest preceding interval, specified in seconds. */
		public static long truncateToInterval(long when, long secInterval) {
			return 1000*secInterval * (when / (1000*secInterval));
		}

		/** Round a Date to nearest interval, specified in seconds. */
		public static long roundToInterval(Date when, long secInterval) {
			// 150000 ms with 60 s gives 2.5, which rounds to 3, so the result is 180000.
			return 1000*secInterval * Math.round((double)when.getTime() / (1000*secInterval));
		}

		/** Round a timestamp to nearest interval, specified in seconds. */
		public static long roundToInterval(long when, long secInterval) {
			return 1000*secInterval * Math.round((double)when / (1000*secInterval));
		}

		/** Round down if upDown is negative, otherwise up. */
		public static int roundTowards(int upDown, float xD) {
			return upDown < 0 ? 	(int)Math.floor(xD) : (int)Math.ceil(xD);
		}
		
		public static double log2(double x) {
			// log2(8) = 3. Zero gives -Infinity and negative values give NaN.
			return Math.log(x) / Math.log(2);
		}

		/** Greatest common divisor (using Euclid's algorithm). */
		public static long gcd(long n, long d) {
			// gcd(12, 18) → gcd(18, 12) → gcd(12, 6) → gcd(6, 0) = 6. A d of 0 returns n
			// unchanged.
			return d != 0 ? gcd(d, n % d) : n;
		}

		/** Round towards zero. */
		public static double trunc(double x) {
			// -2.7 gives -2, so frac(-2.7) is -0.7, keeping the sign.
			return Math.signum(x) * Math.floor(Math.abs(x));
		}

		/** Fractional part of a floating-point number. */
		public static double frac(double x) {
			return x - trunc(x);
		}

		/** Distance from x to the nearest integer. */
		public static double fracNearest(double x) {
			// 2.7 gives 0.3.
			return Math.abs(x - Math.round(x));
		}

		/** Return rounded to the nearest multiple of the specified interval. */
		public static double roundTo(double num, double roundToInterval) {
			// 7.3 rounded to 0.5 gives round(14.6) = 15, so the result is 7.5.
			return Math.round(num/roundToInterval)*roundToInterval;
		}

		/** Round to the given number of decimal places; NaN stays NaN. */
		public static double roundTo(double unrounded, int precision) {
			double rounded;
			// Math.round(NaN) returns 0, so NaN has to be handled before rounding.
			if (Double.isNaN(unrounded))
				rounded = Double.NaN;
			else {
		        double multiplier = Math.pow(10.0, precision);
		        // 3.14159 with precision 2 gives round(314.159) = 314, so the result is 3.14.
		        rounded = Math.round(unrounded * multiplier) / multiplier;
			}
			return rounded;
		}

		/** Compute the brightness of a color. 255: white..0: black. */
		public static int getBrightness(int color) {
			int brightness = 0;
			// The value 0, which is transparent black, short-circuits to 0. The weights add up to
			// 1, so white gives sqrt(255² * 1) = 255. Alpha is ignored.
			if (color != 0) {
				int[] c = { Color.red(color), Color.green(color), Color.blue(color) };
				brightness = (int)Math.sqrt(	c[0]*c[0]*0.241 +
												c[1]*c[1]*0.691 +
												c[2]*c[2]*0.068);
			}
			return brightness;
		}

		public static byte[] hexStringToByteArray(String s) {
		    int len = s.length();
		    // The input must have an even length and contain only hex digits. "1F" gives (1 << 4)
		    // + 15 = 31.
		    byte[] data = new byte[len / 2];
		    for (int i = 0; i < len; i += 2) {
		        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16));
		    }
		    return data;
		}

		/** XOR each byte with the repeating key and return the result as a string. */
		public static String stringXOR(byte[] s, String key) {
			StringBuilder sb = new StringBuilder();
			for (int k = 0; k < s.length; k++) {
				// The key must not be empty, because k % 0 throws. Bytes are sign-extended before
				// the XOR, so input bytes of 0x80 and above give chars above 0xFF00.
				sb.append((char)(s[k] ^ key.charAt(k % key.length())));
			}
			return sb.toString();
		}
		
		/** Compute a format-independent month given a timestamp.
		 * Precision is one month.
		 * @param when in ms since epoch
		 * @return a synthesized number indicating year and month
		 */
		public static int numericMonth(long when) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(when);
			return numericMonth(c);
		}
		public static int numericMonth(Calendar when) {
			// Months are 0-based and counted from year zero, so December of year Y, 12Y + 11, is
			// followed by January at 12Y + 12.
			return when.get(Calendar.YEAR)*12 + when.get(Calendar.MONTH);
		}
		public static int numericDate(Calendar when) {
			// Calendar.MONTH is 0-based, and the +1 gives a YYYYMMDD integer whose order matches
			// date order.
			return numericDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH)+1, when.get(Calendar.DATE));
		}
		public static int numericDate(int year, int month, int day) {
			return year*10000 + month*100 + day;
		}
		
		public static CharSequence formatCalendar(Calendar cal, int style) {
			DateFormat formatter = DateFormat.getDateInstance(style);
			// The date is formatted in the calendar's own time zone rather than the device
			// default.
			formatter.setTimeZone(cal.getTimeZone());
			return formatter.format(cal.getTime());
		}

		/** Substitute for Objects.equals, which is API version 19+ only.
		 * It allows nulls. */
		public static boolean equals(Object a, Object b) {
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
					? Objects.equals(a, b)
					: a == b || (a != null && a.equals(b));
		}
		
		/** Adjust alpha channel of a color. */
		public static Integer setOpacity(int opaqueColor, double pctOpacity) {
			// pctOpacity is a fraction: 0.5 gives alpha (int)127.5 = 127.
			return Color.argb((int)(255*pctOpacity), Color.red(opaqueColor), Color.green(opaqueColor), Color.blue(opaqueColor));
		}

		/** Description of timespan returned by formatDuration.
		 */
		public enum AbbreviationType {
			ABBREV_NONE, ABBREV_MINUTES, ABBREV_ALL
		};
		/** Format a timespan to a descriptive string of form DD hr, HH min, or MM min.
		 * @param msec timespan in milliseconds
		 * @param resources to access localized formatting string
		 * @param abbreviate how thoroughly to abbreviate
		 * @return localized description of timespan
		 */
		public static String formatDuration(long msec, Resources resources, AbbreviationType abbreviate, boolean presentTense) {
			StringBuilder result = new StringBuilder();
			msec = Math.abs(msec);

			// The sign is dropped and the span is rounded to the nearest minute, so 89.6 minutes
			// gives min = 90, hr = 1.
			long min = Math.round(msec / (60.0 * 1000));
			long hr = min / 60;
			long day = hr / 24;
			// Day and hour units are either fully abbreviated or not abbreviated. ABBREV_MINUTES
			// only changes how the minute unit is written.
			final AbbreviationType abbrev = abbreviate == AbbreviationType.ABBREV_ALL ? AbbreviationType.ABBREV_ALL : AbbreviationType.ABBREV_NONE;
			// Days appear only from 25 hours, so 24.5 hours shows as hours and minutes. At 25
			// hours or more, minutes are dropped.
			if (msec >= 25*60*60*1000) {
				appendUnit(result, (int)day, abbrev, resources, R.string.day_abbrev, presentTense ? R.plurals.day_present : R.plurals.day);
				result.append(", ");
				hr %= 24;
			}
			if (min >= 60)
				appendUnit(result, (int)hr, abbrev, resources, R.string.hour_abbrev, R.plurals.hour);
			if (msec < 25*60*60*1000) {
				min %= 60;
				// A zero minute count is still shown when there are no hours, or when nothing is
				// abbreviated. 90 minutes gives "1 hr, 30 min".
				if (min != 0 || (hr == 0) || abbreviate == AbbreviationType.ABBREV_NONE) {
					if (hr > 0)
						result.append(", ");
					appendUnit(result, (int)min, abbreviate, resources, R.string.minute_abbrev, R.plurals.minute);
				}
			}
			return result.toString();
		}

		public static CharSequence formatShortDuration(long sec, Resources res) {
			StringBuilder result = new StringBuilder();
			if (sec < 0)
				sec *= -1;
			// Minutes appear from 60 seconds. 125 gives "2 min 5 sec" in the resource
			// strings.
			if (sec >= 60)
				result.append(sec / 60).append(' ').append(res.getString(R.string.minute_abbrev)).append(' ');
			result.append(sec % 60).append(' ').append(res.getString(R.string.second_abbrev));
			return result;
		}

		private static void appendUnit(StringBuilder result, int amount, AbbreviationType abbreviate, Resources resources, int abbrevID, int localeID) {
			switch (abbreviate) {
			case ABBREV_ALL:
				result.append(amount).append(resources.getString(abbrevID));
				break;
			case ABBREV_MINUTES:
				// The non-breaking space keeps the number and its unit together on one line.
				result.append(amount).append(NBSP).append(resources.getString(abbrevID));
				break;
			default:
				// amount serves both as the plural selector and as the format argument.
				result.append(resources.getQuantityString(localeID, amount, amount));
			}
		}

		/** Get a suitable locale for resource display.
		 * This is the default locale iff it matches available translations,
		 * otherwise English. Saves a lot of missing-translation glitches. */
		public static Locale getLocalizedLocale(Resources res) {
			final Locale defaultLocale = Locale.getDefault();
			String lang = defaultLocale.getLanguage();
			String[] langs = res.getStringArray(R.array.localized_languages);
			boolean isLocalized = false;
			for (int i = 0; i < langs.length; ++i)
				if (lang.startsWith(langs[i])) {
					isLocalized = true;
					break;
				}
			return isLocalized ? defaultLocale : Locale.ENGLISH;
		}

		/** Check a bitmap and return true if it hasn't been recycled.
		 * image may be null.
		 */
		public static boolean isValid(Bitmap image) {
			return image != null && !image.isRecycled();
		}

		/** Recycle a bitmap and return null. */
		public static Bitmap recycle(Bitmap image) {
			if (isValid(image))
				image.recycle();
			return null;
		}

		/** Set density on Bitmap via reflection; failures are ignored. */
	    public static void setDensity(Bitmap bitmap, int density) {
	    	try {
	            // Exceptions from the reflective lookup and call are swallowed, so a failure
	            // leaves the bitmap unchanged.
	            Method setDensity = Bitmap.class.getDeclaredMethod("setDensity", int.class);
	            setDensity.invoke(bitmap, density);
	        } catch (Exception e) { }
	    }
		@TargetApi(Build.VERSION_CODES.DONUT)
	    public static void setDensity(Bitmap bitmap, BitmapFactory.Options opts) {
	    	try {
	            Method setDensity = Bitmap.class.getDeclaredMethod("setDensity", int.class);
	            setDensity.invoke(bitmap, opts.inDensity);
	        } catch (Exception e) { }
	    }
	    public static void setDensity(BitmapFactory.Options opts, int density) {
	    	try {
	            Field inScreenDensity = BitmapFactory.Options.class.getDeclaredField("inScreenDensity");
	            inScreenDensity.setInt(opts, density);
	            Field inDensity = BitmapFactory.Options.class.getDeclaredField("inDensity");
	            inDensity.setInt(opts, density);
	        } catch (Exception e) { }
	    }
        
        /**  
         * Convert a Drawable to a Bitmap by recreating it.  
         * @param myDrawable drawable to convert
         * @return A Bitmap object.  
         */  
        public static Bitmap drawableToBitmap (Drawable myDrawable) {  
                return drawableToBitmap(myDrawable, 0, 0);
        }
        /**  
         * Convert a Drawable to a Bitmap by recreating it.  
         * @param myDrawable drawable to convert
         * @param width typically target size in dp
         * @param height typically target size in dp
         * @return A Bitmap object.  
         */  
        public static Bitmap drawableToBitmap (Drawable myDrawable, int width, int height) {
        	// intrinsic size may be missing (negative); fall back to 1
        	int drawableWidth = myDrawable.getIntrinsicWidth();  
        	int drawableHeight = myDrawable.getIntrinsicHeight();
        	if (drawableWidth <= 0)
        		drawableWidth = 1;
        	if (drawableHeight <= 0)
        		drawableHeight = 1;
        	if (width <= 0)
        		width = drawableWidth;  
        	if (height <= 0)
        		height = drawableHeight;  
        	final Bitmap myBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);  
        	final Canvas myCanvas = new Canvas(myBitmap);
        	// The scale comes from the width alone. For an intrinsic width of 48 and a width of
        	// 96, it is 2, and any rows beyond the scaled height stay transparent.
        	final float scale = (float)width / drawableWidth;
        	myCanvas.scale(scale, scale);	// probably not the best approach ...
        	myDrawable.setBounds(0, 0, drawableWidth, drawableHeight);  
        	myDrawable.draw(myCanvas);  
        	return myBitmap;  
        }

		public static boolean getBoolean(Cursor rs, String column) {
			Integer field = Utility.getInt(rs, column);
			// NULL and 0 are false, and any other value is true.
			return field != null && field != 0;
		}
		
		public static byte[] getBlob(Cursor rs, String column) {
			byte[] field = null;
			// getColumnIndex returns -1 for an unknown column. The assert only fires when
			// assertions are enabled.
			final int index = rs.getColumnIndex(column);
			assert index >= 0 : "Column not found: " + column;
			if (!rs.isNull(index))
				field = rs.getBlob(index);
			return field;
		}
		
		public static int getInt(Cursor rs, String column, int ifNull) {
			int field;
			try {
				// A NULL column unboxes to null and throws here. The catch also covers a missing
				// column, so both cases return ifNull.
				field = Utility.getInt(rs, column);
			} catch (@SuppressWarnings("unused") Throwable t) {
				field = ifNull;
			}
			return field;
		}

		public static Integer getInt(Cursor rs, String column) {
			Integer field = null;
			final int index = rs.getColumnIndex(column);
			assert index >= 0 : "Column not found: " + column;
			if (!rs.isNull(index))
				field = rs.getInt(index);
			return field;
		}

		public static long getLong(Cursor rs, String column, long ifNull) {
			long field;
			try {
				field = Utility.getLong(rs, column);
			} catch (@SuppressWarnings("unused") Throwable t) {
				field = ifNull;
			}
			return field;
		}

		public static Long getLong(Cursor rs, String column) {
			Long field = null;
			final int index = rs.getColumnIndex(column);
			assert index >= 0 : "Column not found: " + column;
			if (!rs.isNull(index))
				field = rs.getLong(index);
			return field;
		}

		public static float getFloat(Cursor rs, String column, float ifNull) {
			float field;
			try {
				field = Utility.getFloat(rs, column);
			} catch (@SuppressWarnings("unused") Throwable t) {
				field = ifNull;
			}
			return field;
		}

		public static Float getFloat(Cursor rs, String column) {
			Float field = null;
			final int index = rs.getColumnIndex(column);
			assert index >= 0 : "Column not found: " + column;
			if (!rs.isNull(index))
				field = rs.getFloat(index);
			return field;
		}
		
		public static String getString(Cursor rs, String column) {
			String field = null;
			final int index = rs.getColumnIndex(column);
			assert index >= 0 : "Column not found: " + column;
			if (!rs.isNull(index))
				field = rs.getString(index);
			return field;
		}
		
		/** Whether the platform is older than Android N */
		public static boolean isPreN() {
			return BaseApp.PLATFORM_VERSION < Build.VERSION_CODES.N;
		}

		public static boolean isLandscape(Resources res) {
			return res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		}

		public static boolean isDeviceOnline() {
			return isDeviceOnline("http://www.google.com");
		}

		/** A synchronous check for internet connectivity.
		 * You probably don't want to call this! */
		public static boolean isDeviceOnline(String url_str) {
			boolean result = false;
			URL url = null;
			try {
				url = new URL(url_str);
			} catch (MalformedURLException e) {
				return result;
			}
			HttpURLConnection conn;
			try {
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				conn.disconnect();
				result = true;
			} catch (IOException e) {
			}
			return result;
		}
		
        /** Handler holding a weak reference to its context; messages are dropped once the context is gone.
         * Subclass implements handle to do the actual work. */
        public abstract static class ContextualHandler<MyContext> extends Handler {
        	final WeakReference<MyContext> myContext;

        	public ContextualHandler(MyContext context) {
        		// A weak reference lets a Handler with queued messages avoid keeping the context
        		// alive.
        		myContext = new WeakReference<MyContext>(context);
        	}

        	protected boolean validate() {	// derived classes override this if necessary
        		return true;
        	}

			@Override
			public void handleMessage(Message msg) {
				final MyContext context = myContext.get();
				if (context == null) {	// if activity is zombie, abandon
					if (DOLOG.value) Log.i(TAG, "Bailing out of handleMessage for " + getClass().getName());
					return;
				}
				try {
					if (validate())
						handle(context, msg);
				} catch (NullPointerException e) {
					// Only rethrown when logging is on; otherwise the NPE is swallowed.
					if (DOLOG.value)	{
						if (DOLOG.value) Log.i(TAG, "NPE in of handleMessage for " + getClass().getName());
						if (DOLOG.value && context != null)
							throw e;
					}
				}
			}
			
			// Subclass overrides this to do actual work.
			protected abstract void handle(MyContext context, Message msg);
		}

        /** Handler to wait for views to be laid out and ready to use. */
        public static class PostLayoutHandler<MyContext extends Activity> extends ContextualHandler<MyContext> {
        	public PostLayoutHandler(MyContext context) {
        		super(context);
        	}

        	// we're good to go if activity isn't dying and decorView has been laid out.
        	// Otherwise re-check in 100 ms.
			@Override
			protected boolean validate() {
				boolean result = false;
				Activity activity = myContext.get();
				// A finishing or collected activity returns false without a retry, which ends the
				// polling.
				if (activity != null && !activity.isFinishing()){
        			// A decor view width above zero means layout has happened. Otherwise message 0
        			// is sent again, and each retry goes back through handleMessage and validate.
        			if (activity.getWindow().getDecorView().getWidth() > 0)
        				result = true;
        			else {
        				if (DOLOG.value) Log.v(TAG, "PostLayoutHandler: waiting for layout...");
        				sendEmptyMessageDelayed(0, 100);
        			}
        		}
        		return result;
        	}

			@Override
			protected void handle(MyContext context, Message msg) {
			}
        	
        }

        /** A FIFO that keeps only the most recent limit elements, dropping the oldest.
         * Can be used for containing recent messages.
         */
        public static class LimitedQueue<E> extends LinkedList<E> {
    		private static final long serialVersionUID = -9188067355622820836L;
    		private int limit;

    		public LimitedQueue(int limit) {
		        this.limit = limit;
		    }

		    @Override
		    public boolean add(E o) {
		        super.add(o);
		        // Only add trims the list, dropping the head, which is the oldest entry. With
		        // limit 3, adding a fourth element removes the first.
		        while (size() > limit) {
		            super.remove();
		        }
		        return true;
		    }
		 }

		/** Minimal AsyncTask workalike running doInBackground on its own thread,
		 * and posting progress and results to the parent activity's UI thread when there is one.
		 */
		public static abstract class ParallelTask<Params, Progress, Result> implements Runnable {
			private volatile boolean isCancelled = false;
			protected Activity parent;
			private Thread thread;
			private Params[] myParams;
			private Result myResult;
			
			public ParallelTask(Activity parent) {
			   this.parent = parent;
			   // execute can run only once, because a Thread cannot be started twice.
			   this.thread = new Thread(this);	// have to create thread before instance is published.
			}
			    
			protected void onPreExecute() { };
			protected abstract Result doInBackground(Params... p);
			protected void onProgressUpdate(Progress... values) { };
			protected void onPostExecute(Result r) { };
			    
			public void execute(Params... p) {
				myParams = p;
				onPreExecute();
			    thread.start();
			}

			@Override
			public final void run() {
			    // onPreExecute has already run on the thread that called execute.
			    myResult = doInBackground(myParams);
			    if (!isCancelled)
			    	if (parent == null)
			    		onPostExecute(myResult);
			    	else
			    		parent.runOnUiThread(new ReturnTask());
			    // Clearing parent lets the task stop holding the Activity once it is done.
			    parent = null;
			}

			public boolean cancel(boolean mayInterruptIfRunning) {
				boolean result = false;
				// This returns false if the task was never started or has already finished.
				if (!isCancelled && thread.isAlive()) {	// if it's running, cancel it
					isCancelled = result = true;
					if (mayInterruptIfRunning) {
					    thread.interrupt();
					    parent = null;
					}
				}
			    return result;
			}

			public boolean isCancelled() {
			    return isCancelled;
			}
			    
			/** Provided for completeness: shouldn't be needed if the calling thread handles its own UI.
			 */
			public final void publishProgress (Progress... values) {
			    if (!isCancelled)
			        new ProgressTask(values);
			}
				
			private class ReturnTask implements Runnable {
			    @Override
			    public void run() {
			        if (!isCancelled)
			            onPostExecute(myResult);
			    }
			}
				    
			private class ProgressTask implements Runnable {
			    Progress[] myProgress;
				
			    public ProgressTask(Progress... p) {
			        myProgress = p;
			        // Without a parent, each update gets its own thread, so updates may run at the
			        // same time and arrive out of order.
			        if (parent == null)
			        	new Thread(this).start();
			        else
			        	parent.runOnUiThread(this);
			    }
					
			    @Override
			    public void run() {
			    	onProgressUpdate(myProgress);
			    }
			}
		}
}
