/*
 * Computes Sun and Moon positions from simplified orbital elements, converts between epoch
 * milliseconds, a day number counted from zeroDate, and Julian dates, and derives Moon phase,
 * phase wording, apsis times and phase images. OrbitalPosition.calculate turns a day number into
 * right ascension, declination and a sub-body point. SunPosition and MoonPosition supply the
 * time-dependent elements and their own ecliptic-to-equatorial step, and a MoonPosition owns a
 * SunPosition whose GMST0 and theta0 feed its sidereal terms. calculate(Long, Location) must run
 * before altitude, azimuth, findRawTransit or transitionTime, because those read the observer
 * fields it sets. MoonPhase prefers tabulated phase times from a SQLite table filled from per-year
 * asset files, and falls back to a mean-cycle approximation when that data can't be used.
 */
package name.raltelio.common.spacetime;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.format.DateFormat;
import android.util.FloatMath;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.microedition.khronos.opengles.GL10;

import name.raltelio.common.BaseApp;
import name.raltelio.common.Utility;

public class AstroCalc {
	/**
	 * Static, but assigned only by the AstroCalc constructor, so the nested classes log under it
	 * only after some AstroCalc has been constructed; before that it is null.
	 */
	private static String TAG;
	private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG;

	/**
	 * The float cast happens before doubling, so TWO_PI carries float precision even where it is
	 * mixed into double arithmetic.
	 */
	public static final float TWO_PI = (float) Math.PI * 2;
	public static final double F_SECS_PER_DAY = 24.0 * 60 * 60;
	/**
	 * Held as double so that dividing a millisecond difference by it yields a fractional day, e.g.
	 * 129,600,000 ms / 86,400,000 = 1.5.
	 */
	public static final double F_DAY_IN_MILLIS = F_SECS_PER_DAY * 1000;
	public static final double ALT_LOWER_LIMB = // alt at sunrise/sunset
			Math.toRadians(-0.333);
	/**
	 * All altitude thresholds are radians; Transition keeps one and precomputes its sine for
	 * localHourAngle, and a more negative threshold means the crossing happens with the body
	 * further below the horizon.
	 */
	public static final double ALT_UPPER_LIMB = Math.toRadians(-0.833);
	public static final double ALT_CIVIL = Math.toRadians(-6.0);
	public static final double ALT_NAUTICAL = Math.toRadians(-12.0);
	/**
	 * If the sky isn't reasonably dark, it's useless for amateur (and to some extent, any) astronomical observations
	 */
	public static final double ALT_AMATEUR_ASTRO = Math.toRadians(-15.0);
	/** Level of twilight at which the sun no longer affects measurements */
	public static final double ALT_ASTRO = Math.toRadians(-18.0);
	/**
	 * Two alternative Moon horizon altitudes; MOON_RISE_SET_ALT below selects the second.
	 */
	public static final double ALT_MOON_AVERAGE = Math.toRadians(0.125);
	public static final double ALT_MOON_USNO = Math.toRadians(-0.8);

	/**
	 * Defaults picked from the thresholds above: the upper-limb altitude for Sun rise/set and
	 * civil twilight for dawn/dusk.
	 */
	public static final double SUN_RISE_SET_ALT = ALT_UPPER_LIMB;
	public static final double DAWN_DUSK_ALT = ALT_CIVIL;
	public static final double MOON_RISE_SET_ALT = ALT_MOON_USNO;

	/**
	 * Transition compares its name against NAME_RISE and NAME_DAWN to place the event before the
	 * transit; any other name, including set and dusk, places it after.
	 */
	public static final String NAME_DAWN = "dawn";
	public static final String NAME_RISE = "rise";
	public static final String NAME_SET = "set";
	public static final String NAME_DUSK = "dusk";

	/** The ms value for day number 0 */
	public static long zeroDate;

	static {
		// Day 0 of January is resolved by the lenient Calendar into the last day of December 1999
		// at 00:00 UTC, so day number 1 lands on 1 January 2000 UTC.
		Calendar zeroCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		zeroCal.set(2000, 0, 0, 0, 0, 0);
		zeroDate = zeroCal.getTimeInMillis();
	}

	public AstroCalc() {
		// Writes the shared static TAG; every construction overwrites it with the runtime class
		// name.
		TAG = getClass().getSimpleName();
	}

	/**
	 * Convert a Date to an astronomical day number, the fractional day since January 0.0, 2000 UTC
	 * 
	 * @param source
	 * @return the astronomical date
	 */
	public static double dateToDayNumber(Date source) {
		return AstroCalc.dateToDayNumber(source.getTime());
	}

	/**
	 * Convert a millisecond epoch value to an astronomical day number, the fractional day since January 0.0, 2000 UTC
	 * 
	 * @param source
	 * @return the astronomical date
	 */
	public static double dateToDayNumber(long source) {
		// Subtracts zeroDate and divides by milliseconds per day; times before zeroDate give
		// negative day numbers, and 36 hours after zeroDate gives 1.5.
		return (source - zeroDate) / F_DAY_IN_MILLIS;
	}

	/**
	 * Convert a day number to an epoch value
	 * 
	 * @param source
	 * @return the epoch value
	 */
	public static long dayNumberToMSec(double source) {
		// Inverse of dateToDayNumber; the cast truncates the sub-millisecond remainder toward
		// zero, so a round trip can lose up to a millisecond.
		return zeroDate + (long) (source * F_DAY_IN_MILLIS);
	}

	public static Date dayNumberToDate(double source) {
		return new Date(AstroCalc.dayNumberToMSec(source));
	}

	/**
	 * Convert a Julian date to an epoch value
	 * 
	 * @param source
	 * @return the epoch value
	 */
	public static long jdToMSec(double source) {
		// Julian date 2451543.5 maps to day number 0, i.e. zeroDate, so 2451545.0 becomes day
		// number 1.5 before conversion to epoch milliseconds.
		return AstroCalc.dayNumberToMSec(source - 2451543.5);
	}

	public static double dayFraction(double d) {
		// Floor keeps the result in [0, 1) even for negative inputs: -0.25 gives 0.75.
		return d - Math.floor(d);
	}

	public static double dayFraction(long msec) {
		// Because zeroDate sits at a UTC midnight, this is the elapsed fraction of the UTC day,
		// e.g. 18:00 UTC gives 0.75.
		return AstroCalc.dayFraction(AstroCalc.dateToDayNumber(msec));
	}

	/**
	 * Builds a Location for the point under the ecliptic pole, with latitude swinging between
	 * 66.5607° and 90° over a year and longitude driven by the UTC time of day.
	 */
	public static Location getEclipticPole(long when) {
		Location result = new Location("ecliptic");
		// Ecliptic pole's declination varies from 66.560707° to 90°, depending on time of year
		final double YEAR_LENGTH = 365.2504;
		final double SOLST_OFFSET = 9.2034;
		final double PERIOD = 0.25;
		// Days since the epoch, folded into one 365.2504-day year, shifted by SOLST_OFFSET and
		// divided by the year length; because the offset is added after the modulo, the result can
		// run slightly past 1, which the branch below treats as the last quarter.
		double yearFraction = ((when / F_DAY_IN_MILLIS % YEAR_LENGTH) + SOLST_OFFSET) / YEAR_LENGTH;
		// The absolute cosine makes latitude 90 - 23.4393 = 66.5607 at fractions 0 and 0.5, and 90
		// at 0.25 and 0.75.
		result.setLatitude(90.0 - (23.4393 * Math.abs(Math.cos(2 * (float) Math.PI * yearFraction))));
		double dayFraction = (when % F_DAY_IN_MILLIS) / F_DAY_IN_MILLIS;
		// In the outer quarters of the year the longitude is shifted by half a turn: at
		// dayFraction 0.25 this branch gives 90°, the other gives -90°.
		if ((yearFraction < PERIOD) || (yearFraction > 1 - PERIOD)) {
			result.setLongitude(Utility.normalizeDegrees180((0.5 - dayFraction) * 360));
		} else {
			result.setLongitude(Utility.normalizeDegrees180(-dayFraction * 360));
		}
		return result;
	}

	/**
	 * Moon phase for one instant: fraction runs from 0 at new moon through 0.5 at full back to 1,
	 * angle is the phase angle in radians (0 at full, π at new), and lastTime/nextTime bracket the
	 * instant with the adjacent new or full moon.
	 */
	public static class MoonPhase {
		/**
		 * Maximum distance between a stored phase and an approximated one for them to count as the same
		 */
		private static final long ERROR_TOLERANCE = 2L * 24 * 60 * 60 * 1000;

		public static final int DARK_SIDE_ALPHA = 235;
		public static final double MEAN_CYCLE_LENGTH = 29.530588853;
		/**
		 * A known new moon date
		 */
		public static long newMoon;

		/**
		 * MEAN_CYCLE_LENGTH expressed in milliseconds: 29.530588853 × 86,400,000 ≈
		 * 2,551,442,876.9.
		 */
		public final double fullCycleLength = 2.5514428768992E09;
		public double fraction;
		public int lastNameID;
		public long lastTime;
		public int nextNameID;
		public long nextTime;
		/**
		 * Boxed so that null can mean no elongation-based value was computed; the constructor then
		 * fills it from fraction.
		 */
		public Double angle;
		public Date when;

		/**
		 * Matches the fixed 16-character occurs_at strings; with no zone set, it parses them in
		 * the default time zone.
		 */
		private final SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

		static {
			// Seeds the shared reference new moon; each constructor run overwrites newMoon with
			// the new moon it finds, so later approximations in any instance, and in getPhases,
			// measure from that one.
			Calendar newMoonCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			newMoonCal.set(2009, 0, 26, 7, 55);
			newMoon = newMoonCal.getTimeInMillis();
		}

		public MoonPhase(Context context, Calendar targetCal) {
			// Defaults to the database-backed path, which still falls back to approximation when
			// context is null or the data is missing.
			this(context, targetCal, true);
		}

		public MoonPhase(Context context, Calendar targetCal, boolean highPrecision) {
			if (DOLOG.value) Log.v(TAG, "MoonPhase constructor, targetCal = " + new Date(targetCal.getTimeInMillis()));
			when = targetCal.getTime();
			// Without a Context neither the database nor the asset files can be reached, so only
			// the mean-cycle approximation runs.
			if (context == null) {
				highPrecision = false;
			}
			if (highPrecision) {
				MoonPosition position = new MoonPosition();
				position.calculate(when);
				// Elongation from the spherical law of cosines on the Moon's and Sun's ecliptic
				// coordinates, in [0, π]; π minus it is 0 at full moon and π at new moon.
				double elong = Math.acos(Math.cos(position.sun.lonEcl - position.lonEcl) * Math.cos(position.latEcl));
				angle = (Math.PI - elong);
			}
			TimeZone zone = targetCal.getTimeZone();
			SQLiteDatabase db = null;
			if (highPrecision) {
				this.initPhases(context, when);
				// If opening fails, the database file is deleted, the helper and year cache are
				// reset, and the table is rebuilt from assets once; a second failure switches to
				// approximation.
				try {
					db = dbHelper.getReadableDatabase();
				} catch (Exception e) {
					File corruptFile = new File(context.getApplicationInfo().dataDir + "/databases/" + DATABASE_NAME);
					if (corruptFile != null) {
						corruptFile.delete();
					}
					dbHelper = null;
					// Clearing the year cache lets the fresh database get its years reloaded
					// instead of skipping them as already initialized.
					initializedYears.clear();
					this.initPhases(context, when);
					try {
						db = dbHelper.getReadableDatabase();
					} catch (Exception e1) { // seriously busted database
						// or other error - use approximations instead
						highPrecision = false;
					}
				}
			}
			long msec = targetCal.getTimeInMillis();
			if (highPrecision && (db != null)) {
				Calendar sqlTarget = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				sqlTarget.setTimeInMillis(msec);
				// The target is formatted in UTC with the same fixed-width pattern the table uses,
				// so the string comparisons in the queries order times chronologically.
				String lastName = "", query, sqlWhen = (String) DateFormat.format("yyyy-MM-dd kk:mm", sqlTarget);
				// Latest new or full moon strictly before the target; a row at exactly the target
				// minute is matched by neither this query nor the following one.
				query = "select occurs_at, phase from moon_phase where (phase in ('new', 'full')) "
						+ "  and (occurs_at < '" + sqlWhen + "')"
						+ " order by occurs_at desc"
						+ " limit 1";
				Cursor lastCursor = db.rawQuery(query, null);
				try {
					if (lastCursor.moveToFirst()) {
						try {
							lastTime = dbFormat.parse(lastCursor.getString(0)).getTime();
							// The parsed instant is shifted by the target zone's offset at that
							// instant, the same adjustment applied to nextTime and in getPhases.
							lastTime += zone.getOffset(lastTime);
							lastName = lastCursor.getString(1);
						} catch (ParseException e) {
							highPrecision = false;
						} catch (IllegalArgumentException e) {
							highPrecision = false;
						}
					} else {
						// No earlier row means the table doesn't reach back far enough, so the
						// approximation takes over.
						highPrecision = false; // not likely if using full data
					}
				} catch (SQLiteException e) {
					highPrecision = false; // nerfed database?
				} finally {
					lastCursor.close();
				}
				// Searches forward only once a preceding phase was found and parsed.
				if (highPrecision) {
					query = "select occurs_at, phase from moon_phase where (phase in ('new', 'full')) "
							+ "  and (occurs_at > '" + sqlWhen + "')"
							+ " order by occurs_at asc"
							+ " limit 1";
					Cursor nextCursor = db.rawQuery(query, null);
					try {
						if (nextCursor.moveToFirst()) {
							nextTime = dbFormat.parse(nextCursor.getString(0)).getTime();
							nextTime += zone.getOffset(nextTime);
							String nextName = nextCursor.getString(1);
							if (lastName.equals(nextName)) {
								if (lastName.equals("new")) {
									this.fraction = 0.5;
									this.lastNameID = this.nextNameID = R.string.new_moon;
									this.newMoon = lastTime;
								} else {
									this.fraction = 0.0;
									this.lastNameID = this.nextNameID = R.string.full_moon;
									this.newMoon = msec;
								}
							} else {
								// Each new-to-full or full-to-new interval covers half a cycle:
								// with the last new moon at day 0, the next full at day 14.8 and
								// the target at day 7.4, fraction = 7.4 / 29.6 = 0.25; after a
								// full moon 0.5 is added, giving 0.75 at the same point.
								double msecSinceLast = msec - lastTime;
								this.fraction = msecSinceLast / (2 * (nextTime - lastTime));
								if (lastName.equals("new")) {
									this.lastNameID = R.string.new_moon;
									this.nextNameID = R.string.full_moon;
									// Stores the new moon that starts or ends this interval in the
									// shared static field.
									this.newMoon = lastTime;
								} else {
									this.fraction += 0.5;
									this.lastNameID = R.string.full_moon;
									this.nextNameID = R.string.new_moon;
									this.newMoon = nextTime;
								}
							}
						} else {
							highPrecision = false;
						}
					} catch (ParseException e) {
						highPrecision = false;
					} finally {
						nextCursor.close();
					}
				}
				db.close();
			}

			if (!highPrecision) { // use approximations
				// Java's % keeps the dividend's sign, so a target before newMoon gives a negative
				// fraction, which is lifted into [0, 1) below.
				this.fraction = ((msec - newMoon) / fullCycleLength) % 1.0;
				if (this.fraction < 0.0) {
					this.fraction += 1.0;
				}
				double lastDelta, nextDelta;
				// A fraction below 0.5 means the last event was a new moon: at 0.25 both lastDelta
				// and nextDelta are 0.25 × cycle, about 7.38 days.
				if (this.fraction < 0.5) {
					this.lastNameID = R.string.new_moon;
					this.nextNameID = R.string.full_moon;
					lastDelta = this.fraction * fullCycleLength;
					nextDelta = (0.5 - this.fraction) * fullCycleLength;
				} else {
					this.lastNameID = R.string.full_moon;
					this.nextNameID = R.string.new_moon;
					lastDelta = (this.fraction - 0.5) * fullCycleLength;
					nextDelta = (1 - this.fraction) * fullCycleLength;
				}
				this.lastTime = (long) (msec - lastDelta);
				this.nextTime = (long) (msec + nextDelta);
				// Keeps the shared reference new moon current: the last event when waxing, the
				// next one when waning.
				if (this.fraction < 0.5) {
					this.newMoon = this.lastTime;
				} else {
					this.newMoon = this.nextTime;
				}
			}
			// Without an elongation, angle comes from fraction: 0.25 gives |0.5 - 0.25| × 2π =
			// π/2.
			if (this.angle == null) {
				this.angle = Math.abs((0.5 - this.fraction) * AstroCalc.TWO_PI);
			} else { // recompute fraction from the angle, so any errors in fraction won't show
				if (this.fraction < 0.5) {
					// The half of the cycle is kept from fraction and only the distance from full
					// comes from the angle: angle π/2 gives 0.25 when waxing and 0.75 when waning.
					this.fraction = 0.5 - angle / AstroCalc.TWO_PI;
				} else {
					this.fraction = 0.5 + angle / AstroCalc.TWO_PI;
				}
			}
		}

		/**
		 * Collects phase times between from and to, keyed by Utility.numericDate of their local
		 * date. Rows come first from the table (all four phases, up to limit rows); when fewer
		 * than expected are found, quarter-cycle approximations are added. Two phases on the same
		 * date key leave only the one written last.
		 */
		public SparseArray<Long> getPhases(Context context, Date from, Date to, TimeZone zone, int limit) {
			SparseArray<Long> result = new SparseArray<Long>();
			Calendar resultCal = Calendar.getInstance(zone);

			// Only the call that creates dbHelper loads assets, so on a fresh instance the years
			// around from are loaded and the second call returns at once.
			this.initPhases(context, from);
			this.initPhases(context, to);

			SQLiteDatabase db = dbHelper.getReadableDatabase();
			try {
				Calendar sqlCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				sqlCal.setTime(from);
				String query, sqlFrom = (String) DateFormat.format("yyyy-MM-dd kk:mm", sqlCal);
				sqlCal.setTime(to);
				String sqlTo = (String) DateFormat.format("yyyy-MM-dd kk:mm", sqlCal);
				// Both bounds are exclusive, and the fixed-width UTC strings keep the text
				// comparison chronological.
				query = "select occurs_at, phase from moon_phase where (occurs_at > '" + sqlFrom + "')"
						+ "   and (occurs_at < '" + sqlTo + "')"
						+ " order by occurs_at asc"
						+ " limit " + limit;
				Cursor phaseCursor = db.rawQuery(query, null);
				try {
					if (phaseCursor.moveToFirst()) {
						do {
							try {
								String rawDateTime = phaseCursor.getString(0);
								long resultValue = dbFormat.parse(rawDateTime).getTime();
								// Shifted by the requested zone's offset before keying, so the key
								// reflects the local calendar date.
								resultValue += zone.getOffset(resultValue);
								resultCal.setTimeInMillis(resultValue);
								int resultKey = Utility.numericDate(resultCal);

								result.put(resultKey, resultValue);
							} catch (ParseException e) { /* unparseable date, skip it */
							}
						} while (phaseCursor.moveToNext());
					}
				} catch (SQLiteException e) { /* database error, fall back to approximations */
				} finally {
					phaseCursor.close();
				}
			} finally {
				db.close();
			}
			// Supplement with approximations as necessary
			long expected = Math.min(limit, ((to.getTime() - from.getTime()) / (7 * 24 * 60 * 60 * 1000) - 1));
			if (result.size() < expected) {
				long msecFrom = from.getTime();
				long msecTo = to.getTime();
				long msecThis;
				long msecCycleLength = (long) (MoonPhase.MEAN_CYCLE_LENGTH * F_DAY_IN_MILLIS);
				// Distance back to the latest mean new moon at or before from, made non-negative
				// because % keeps the dividend's sign.
				msecThis = (msecFrom - MoonPhase.newMoon) % msecCycleLength;
				if (msecThis < 0) {
                    msecThis += msecCycleLength;
                }
				msecThis = msecFrom - msecThis;
				// Quarter-cycle steps of about 7.38 days visit new, first quarter, full and last
				// quarter in turn.
				msecCycleLength /= 4; // step off in quarters
				while (msecThis <= msecTo) {
					if (msecThis >= msecFrom) {
						boolean found = false;
						for (int i = result.size() - 1; i >= 0; i--) {
							// A stepped time within ERROR_TOLERANCE (two days) of any collected
							// time counts as the same phase and is not added again.
							if (Math.abs(result.get(result.keyAt(i)) - msecThis) < ERROR_TOLERANCE) {
								found = true;
								break;
							}
						}
						if (!found) {
							resultCal.setTimeInMillis(msecThis);
							int resultKey = Utility.numericDate(resultCal);
							result.put(resultKey, msecThis);
						}
					}
					msecThis += msecCycleLength;
				}
			}
			return result;
		}

		@SuppressLint("DefaultLocale")
		public static float defaultRotation(String hemi) {
			float result = 0;
			String matchLocation = hemi.toLowerCase();
			if (matchLocation.startsWith("north")) {
				result = -70;
			} else if (matchLocation.startsWith("south")) {
				result = 50;
			}
			return result;
		}

		public static double getPercent(double phaseFraction) {
			// Distance from full drives the illuminated fraction (1 + cos(2π·offset)) / 2, so 0.5
			// gives 1, 0.25 or 0.75 gives 0.5, and 0 gives 0.
			double offsetFraction = Math.abs(0.5 - phaseFraction);
			return (1 + Math.cos(2 * offsetFraction * Math.PI)) / 2;
		}

		public String description(Context context, PhaseDescriptionType descrType) {
			return MoonPhase.description(context, this.fraction, descrType);
		}

		/**
		 * Output shape depends on descrType: FULL_SENTENCE and MULTI_LINE put the phase name in
		 * parentheses after the sentence (MULTI_LINE adds a line break first), FULL_PERCENTAGE
		 * stops after the sentence, TEXT_AND_PERCENTAGE gives the percentage, the full string and
		 * the name in parentheses, JUST_PERCENTAGE returns early without a name, and TEXT_ONLY
		 * gives the bare name.
		 */
		public static String description(Context context, double phaseFraction, PhaseDescriptionType descrType) {
			double percent = MoonPhase.getPercent(phaseFraction);
			StringBuilder result;
			String percentage = String.format("%d%%", Math.round(percent * 100));
			switch (descrType) {
				case FULL_SENTENCE:
				case FULL_PERCENTAGE:
				case MULTI_LINE:
					result = new StringBuilder(context.getString(R.string.moon_sentence, percentage));
					if (descrType == PhaseDescriptionType.MULTI_LINE) {
						result.append("\n");
					}
					if (descrType != PhaseDescriptionType.FULL_PERCENTAGE) {
						result.append(" (");
					}
					break;
				case TEXT_AND_PERCENTAGE:
					result = new StringBuilder(percentage).append(' ').append(context.getString(R.string.full))
							.append(" (");
					break;
				case JUST_PERCENTAGE:
					return new StringBuilder(percentage).append(' ').append(context.getString(R.string.full)).toString();
				case TEXT_ONLY:
				default:
					result = new StringBuilder();
					break;
			}
			if (descrType != PhaseDescriptionType.FULL_PERCENTAGE) {
				// Bands on the illuminated fraction: below 0.5% new, below 48.5% crescent, below
				// 51.5% quarter, below 99.5% gibbous, otherwise full; waxing or waning depends on
				// which half of the cycle phaseFraction is in, so fraction 0.25 gives 50% and
				// first quarter.
				if (percent < 0.005) {
					result.append(context.getString(R.string.new_moon));
				} else if (percent < 0.485) {
					if (phaseFraction < 0.5) {
						result.append(context.getString(R.string.waxing_crescent));
					} else {
						result.append(context.getString(R.string.waning_crescent));
					}
				} else if (percent < 0.515) {
					if (phaseFraction < 0.5) {
						result.append(context.getString(R.string.first_quarter));
					} else {
						result.append(context.getString(R.string.last_quarter));
					}
				} else if (percent < 0.995) {
					if (phaseFraction < 0.5) {
						result.append(context.getString(R.string.waxing_gibbous));
					} else {
						result.append(context.getString(R.string.waning_gibbous));
					}
				} else {
					result.append(context.getString(R.string.full_moon));
				}
				// Every type reaching this point opened a parenthesis except TEXT_ONLY, because
				// FULL_PERCENTAGE skips the block.
				if (descrType != PhaseDescriptionType.TEXT_ONLY) {
					result.append(')');
				}
			}
			return result.toString();
		}

		/**
		 * Calculate the time of the moon's apogee or perigee, the furthest and closest points in
		 * its orbit from the Earth, near a given date.
		 *
		 * @param type
		 *            One of {@link OrbitalLimitType#APOGEE} or {@link OrbitalLimitType#PERIGEE}
		 * @param targetCal
		 *            The date to check
		 * @return The desired apsis time, as a millisecond epoch value
		 */
		public static long getOrbitalLimit(OrbitalLimitType type, Calendar targetCal) {
			// Fractional year times 13.2555 counts perigee-to-perigee cycles from 1999.97; e.g.
			// 2010.5 gives k = 10.53 × 13.2555 ≈ 139.58.
			float year = targetCal.get(Calendar.YEAR) + targetCal.get(Calendar.DAY_OF_YEAR) / 365f;
			double k = (year - 1999.97) * 13.2555;
			// Perigees sit at whole k and apogees halfway between: k ≈ 139.58 becomes 140 for
			// perigee (round) and 139.5 for apogee (floor + 0.5), so the apogee chosen may lie
			// before or after the target.
			if (type == OrbitalLimitType.APOGEE) {
				k = Math.floor(k) + 0.5;
			} else {
				k = Math.round(k);
			}
			// T counts centuries, since 1325.55 is 100 × 13.2555 cycles; the mean JDE is then
			// corrected by periodic terms in D, M and F.
			double T = k / 1325.55;
			double T2 = T * T;
			double T3 = T2 * T;
			double T4 = T3 * T;
			double JDE = 2451534.6698 + 27.55454989 * k - 0.0006691 * T2 - 0.000001098 * T3 + 0.0000000052 * T4;
			double D = 171.9179 + 335.9106046 * k - 0.0100383 * T2 - 0.00001156 * T3 + 0.000000055 * T4;
			double M = 347.3477 + 27.1577721 * k - 0.0008130 * T2 - 0.0000010 * T3;
			double F = 316.6109 + 364.5287911 * k - 0.0125053 * T2 - 0.0000148 * T3;
			// Only D is normalized before conversion to radians; M and F enter only through sines,
			// which are periodic.
			D = Math.toRadians(Utility.normalizeDegrees(D));
			M = Math.toRadians(M);
			F = Math.toRadians(F);
			if (type == OrbitalLimitType.APOGEE) {
				JDE += 0.4392 * Math.sin(2 * D)
						+ 0.0684 * Math.sin(4 * D)
						+ (0.0456 - 0.00011 * T) * Math.sin(M)
						+ (0.0426 - 0.00011 * T) * Math.sin(2 * D - M)
						+ 0.0212 * Math.sin(2 * F)
						- 0.0189 * Math.sin(D)
						+ 0.0144 * Math.sin(6 * D)
						+ 0.0113 * Math.sin(4 * D - M)
						+ 0.0047 * Math.sin(2 * D + 2 * F)
						+ 0.0036 * Math.sin(D + M)
						+ 0.0035 * Math.sin(8 * D)
						+ 0.0034 * Math.sin(6 * D - M)
						- 0.0034 * Math.sin(2 * D - 2 * F)
						+ 0.0022 * Math.sin(2 * D - 2 * M)
						- 0.0017 * Math.sin(3 * D)
						+ 0.0013 * Math.sin(4 * D + 2 * F)
						+ 0.0011 * Math.sin(8 * D - M)
						+ 0.0010 * Math.sin(4 * D - 2 * M)
						+ 0.0009 * Math.sin(10 * D)
						+ 0.0007 * Math.sin(3 * D + M)
						+ 0.0006 * Math.sin(M * 2)
						+ 0.0005 * Math.sin(2 * D + M)
						+ 0.0005 * Math.sin(2 * D + 2 * M)
						+ 0.0004 * Math.sin(6 * D + 2 * F)
						+ 0.0004 * Math.sin(6 * D - 2 * M)
						+ 0.0004 * Math.sin(10 * D - M)
						- 0.0004 * Math.sin(5 * D)
						- 0.0004 * Math.sin(4 * D - 2 * F)
						+ 0.0003 * Math.sin(2 * F + M)
						+ 0.0003 * Math.sin(12 * D)
						+ 0.0003 * Math.sin(2 * D + 2 * F - M)
						- 0.0003 * Math.sin(D - M);
			} else {
				JDE += -1.6769 * Math.sin(2 * D)
						+ 0.4589 * Math.sin(4 * D)
						- 0.1856 * Math.sin(6 * D)
						+ 0.0883 * Math.sin(8 * D)
						- 0.0773 * Math.sin(2 * D - M)
						+ 0.00019 * T * Math.sin(2 * D - M)
						+ 0.0502 * Math.sin(M)
						- 0.00013 * T * Math.sin(M)
						- 0.0460 * Math.sin(10 * D)
						+ 0.0422 * Math.sin(4 * D - M)
						- 0.00011 * T * Math.sin(4 * D - M)
						- 0.0256 * Math.sin(6 * D - M)
						+ 0.0253 * Math.sin(12 * D)
						+ 0.0237 * Math.sin(D)
						+ 0.0162 * Math.sin(8 * D - M)
						- 0.0145 * Math.sin(14 * D)
						+ 0.0129 * Math.sin(2 * F)
						- 0.0112 * Math.sin(3 * D)
						- 0.0104 * Math.sin(10 * D - M)
						+ 0.0086 * Math.sin(16 * D)
						+ 0.0069 * Math.sin(12 * D - M)
						+ 0.0066 * Math.sin(5 * D)
						- 0.0053 * Math.sin(2 * D + 2 * F)
						- 0.0052 * Math.sin(18 * D)
						- 0.0046 * Math.sin(14 * D - M)
						- 0.0041 * Math.sin(7 * D)
						+ 0.0040 * Math.sin(2 * D + M)
						+ 0.0032 * Math.sin(20 * D)
						- 0.0032 * Math.sin(D + M)
						+ 0.0031 * Math.sin(16 * D - M)
						- 0.0029 * Math.sin(4 * D + M)
						+ 0.0027 * Math.sin(9 * D)
						+ 0.0027 * Math.sin(4 * D + 2 * F)
						- 0.0027 * Math.sin(2 * D - 2 * M)
						+ 0.0024 * Math.sin(4 * D - 2 * M)
						- 0.0021 * Math.sin(6 * D - 2 * M)
						- 0.0021 * Math.sin(22 * D)
						- 0.0021 * Math.sin(18 * D - M)
						+ 0.0019 * Math.sin(6 * D + M)
						- 0.0018 * Math.sin(11 * D)
						- 0.0014 * Math.sin(8 * D + M)
						- 0.0014 * Math.sin(4 * D - 2 * F)
						- 0.0014 * Math.sin(6 * D + 2 * F)
						+ 0.0014 * Math.sin(3 * D + M)
						- 0.0014 * Math.sin(5 * D + M)
						+ 0.0013 * Math.sin(13 * D)
						+ 0.0013 * Math.sin(20 * D - M)
						+ 0.0011 * Math.sin(3 * D + 2 * M)
						- 0.0011 * Math.sin(4 * D + 2 * F - 2 * M)
						- 0.0010 * Math.sin(2 * M + D)
						- 0.0009 * Math.sin(22 * D - M)
						- 0.0008 * Math.sin(4 * F)
						+ 0.0008 * Math.sin(6 * D - 2 * F)
						+ 0.0008 * Math.sin(2 * D - 2 * F + M)
						+ 0.0007 * Math.sin(M * 2)
						+ 0.0007 * Math.sin(2 * F - M)
						+ 0.0007 * Math.sin(2 * D + 4 * F)
						- 0.0006 * Math.sin(2 * F - 2 * M)
						- 0.0006 * Math.sin(2 * D - 2 * F + 2 * M)
						+ 0.0006 * Math.sin(24 * D)
						+ 0.0005 * Math.sin(4 * D - 4 * F)
						+ 0.0005 * Math.sin(2 * D + 2 * M)
						- 0.0004 * Math.sin(D - M);
			}
			// The corrected JDE is a Julian date, converted to epoch milliseconds through day
			// number 0 at 2451543.5.
			return AstroCalc.jdToMSec(JDE);
		}

		/**
		 * Clamped cosine of the phase: 1 at new moon, 0 from first quarter through last quarter;
		 * the draw methods turn it into a dark-side alpha of 255 - 25 × earthlight, i.e. 230 at
		 * new and 255 near full.
		 */
		public static float earthlight(float phaseFraction) {
			return Math.max(0, FloatMath.cos(TWO_PI * phaseFraction));
		}

		/**
		 * @see MoonPhase#drawTransparent(Bitmap, float, float)
		 */
		public Bitmap draw(float radius, float rotation) {
			ShadowGraphics.ShadowGradientType gradient = ShadowGraphics.ShadowGradientType.NONE;
			// Gradient only for discs with a radius above 32 px; this variant starts from no
			// bitmap and uses a fixed dark-side alpha of 35.
			if (radius > 32) {
				gradient = ShadowGraphics.ShadowGradientType.LIGHT_SIDE;
			}
			return ShadowGraphics.drawSphericalShadow(null, radius, gradient,
					ShadowGraphics.ShadowBitmapStyle.DISC, rotation,
					(float) this.fraction, 35);
		}

		public Bitmap draw(Bitmap full, boolean useGradient, float rotation, float radius) {
			// A zero radius means fit the bitmap: a 200 × 300 bitmap gets radius 150.
			if (radius == 0) {
				radius = Math.max(full.getHeight(), full.getWidth()) / 2f;
			}
			int darkSideAlpha = (int) (255f - 25f * earthlight((float) fraction));
			ShadowGraphics.ShadowGradientType gradient = ShadowGraphics.ShadowGradientType.NONE;
			if (useGradient) {
				gradient = ShadowGraphics.ShadowGradientType.LIGHT_SIDE;
			}
			// 300 / 2 is integer 150, so radii above 150 px request a garbage collection before
			// drawing.
			if (radius > 300 / 2) {
				System.gc();
			}
			return ShadowGraphics.drawSphericalShadow(full, radius, gradient,
					ShadowGraphics.ShadowBitmapStyle.FINAL, rotation,
					(float) this.fraction, darkSideAlpha);
		}

		/**
		 * Same radius and alpha rules as draw(Bitmap, …), but always with the lit-side gradient
		 * and the TRANSPARENT style.
		 */
		public Bitmap drawTransparent(Bitmap destination, float rotation, float radius) {
			if (radius == 0) {
				radius = Math.max(destination.getHeight(), destination.getWidth()) / 2f;
			}
			int darkSideAlpha = (int) (255f - 25f * earthlight((float) fraction));
			if (radius > 300 / 2) {
				System.gc();
			}
			return ShadowGraphics.drawSphericalShadow(destination, radius,
					ShadowGraphics.ShadowGradientType.LIGHT_SIDE, ShadowGraphics.ShadowBitmapStyle.TRANSPARENT,
					rotation, (float) fraction, darkSideAlpha);
		}
		
		/**
		 * @param context
		 *            The activity
		 * @param target
		 *            The date whose year (and neighbouring years) should be loaded
		 */
		public void initPhases(Context context, Date target) {
			// Loading runs only when this instance has no helper yet; once dbHelper exists, later
			// calls return immediately, so the years loaded are those around the first target
			// passed.
			if (dbHelper == null) {
				dbHelper = new DatabaseHelper(context);
				SQLiteDatabase db;
				try {
					db = dbHelper.getWritableDatabase();
				} catch (Exception e) {
					return; // database unusable
				}
				TimeZone zone = TimeZone.getTimeZone("UTC");
				Calendar targetCal = Calendar.getInstance(zone);
				targetCal.setTime(target);
				int year = targetCal.get(Calendar.YEAR);
				int n;
				for (n = -1; n <= 1; n++) { // load previous, current and next year
					// first, check if necessary
					String name, query;
					name = String.valueOf(year + n);
					// Years are marked before loading, so this instance does not retry a year
					// whose asset is missing or fails to load.
					if (initializedYears.contains(name)) {
						continue;
					}
					initializedYears.add(name);
					// Any row whose occurs_at starts with the year string means that year is
					// already stored.
					query = "select 1 from moon_phase where occurs_at like '" + name + "%'";
					Cursor initCursor;
					try {
						initCursor = db.rawQuery(query, new String[] {});
					} catch (SQLiteException e) {
						return; // database unusable
					}
					if (initCursor.getCount() == 0) {
						Calendar when = Calendar.getInstance(zone);
						ContentValues rowData = new ContentValues();
						// Column start of each phase within an asset line, and month abbreviations
						// mapped to Calendar month numbers, both filled once per instance.
						if (phaseOffsets.isEmpty()) {
							phaseOffsets.put("new", 4);
							phaseOffsets.put("first", 20);
							phaseOffsets.put("full", 36);
							phaseOffsets.put("last", 52);
						}
						if (monthNumbers.isEmpty()) {
							monthNumbers.put("Jan", 0);
							monthNumbers.put("Feb", 1);
							monthNumbers.put("Mar", 2);
							monthNumbers.put("Apr", 3);
							monthNumbers.put("May", 4);
							monthNumbers.put("Jun", 5);
							monthNumbers.put("Jul", 6);
							monthNumbers.put("Aug", 7);
							monthNumbers.put("Sep", 8);
							monthNumbers.put("Oct", 9);
							monthNumbers.put("Nov", 10);
							monthNumbers.put("Dec", 11);
						}
						// A whole year's inserts share one transaction; an IOException skips
						// setTransactionSuccessful, so endTransaction rolls that year back.
						db.beginTransaction();
						AssetManager assetMgr = context.getAssets();
						try {
							String[] assets = assetMgr.list("");
							// Assets are matched by the exact name phases_YYYY.txt in the asset
							// root; substring(7, 11) below reads the year after the 7-character
							// "phases_" prefix.
							name = "^phases_" + name + "\\.txt$"; // one asset file per year
							boolean found = false;
							for (int i = 0; i < assets.length; i++) {
								if (assets[i].matches(name)) {
									found = true;
									InputStream is = assetMgr.open(assets[i]);
									int size = is.available();
									byte[] buffer = new byte[size];
									is.read(buffer);
									is.close();
									when.set(Calendar.YEAR, Integer.valueOf(assets[i].substring(7, 11)));
									String phaseData = new String(buffer);
									String[] lines = phaseData.split("\n");
									for (int j = 0; j < lines.length; j++) {
										// Each line may hold up to four phases in fixed columns;
										// loadPhase skips blank columns.
										this.loadPhase(db, "new", when, lines[j], rowData);
										this.loadPhase(db, "first", when, lines[j], rowData);
										this.loadPhase(db, "full", when, lines[j], rowData);
										this.loadPhase(db, "last", when, lines[j], rowData);
									}
								}
							}
							if (!found) {
								Log.w(TAG, "Unable to load precise moon phase data for "+name);
							}
							db.setTransactionSuccessful();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							db.endTransaction();
						}
					}
					initCursor.close();
				}
				db.close();
			}
		}

		@SuppressLint("DefaultLocale")
		private void loadPhase(SQLiteDatabase db, String phaseName, Calendar when, String line, ContentValues rowData) {
			int offset = phaseOffsets.get(phaseName);
			if ((offset + 12) > line.length() || line.substring(offset, offset + 12).trim().equals("")) {
				return;
			}
			// The month is read from the original line, so the letters are untouched by the space
			// replacement.
			when.set(Calendar.MONTH, monthNumbers.get(line.substring(offset, offset + 3)));
			String s = line.replace(' ', '0');
			when.set(Calendar.DAY_OF_MONTH, Integer.valueOf(s.substring(offset + 4, offset + 6)));
			when.set(Calendar.HOUR_OF_DAY, Integer.valueOf(s.substring(offset + 7, offset + 9)));
			when.set(Calendar.MINUTE, Integer.valueOf(s.substring(offset + 10, offset + 12)));
			// rowData is reused across calls; both keys are overwritten each time.
			rowData.put("phase", phaseName);
			// Formatted from the calendar's UTC fields in the table's fixed-width pattern; since
			// occurs_at is the primary key, insert rejects a second phase at the same minute.
			rowData.put("occurs_at", (String) DateFormat.format("yyyy-MM-dd kk:mm", when));
			db.insert("moon_phase", "", rowData);
		}
		
		static private final String DATABASE_NAME = "astrocalc.db";
		/**
		 * Raising this makes SQLiteOpenHelper call onUpgrade, which drops and recreates the table;
		 * initPhases then refills it from the assets.
		 */
		static private final int DATABASE_VERSION = 3;
		/**
		 * Per instance; the constructor nulls it to force a rebuild after deleting a damaged
		 * database file.
		 */
		private DatabaseHelper dbHelper = null;
		private Map<String, Integer> phaseOffsets = new HashMap<String, Integer>(4, 1f);
		private Map<String, Integer> monthNumbers = new HashMap<String, Integer>(12, 1f);
		private Set<String> initializedYears = new HashSet<String>();
		
		private class DatabaseHelper extends SQLiteOpenHelper {

			DatabaseHelper(Context context) {
				super(context, DATABASE_NAME, null, DATABASE_VERSION);
			}

			@Override
			public void onCreate(SQLiteDatabase db) {
				// One row per phase event: phase is new, first, full or last, and occurs_at is a
				// 16-character UTC time that sorts chronologically as text.
				String sql = "create table moon_phase (phase       char(5) not null,"
						+ "occurs_at   char(16) not null," // yyyy-MM-dd kk:mm
						+ "primary key (occurs_at));";
				db.execSQL(sql);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
				// All rows are discarded rather than migrated; initPhases regenerates them from
				// the asset files.
				db.execSQL("DROP TABLE IF EXISTS moon_phase");
				this.onCreate(db);
			}
		}
		
		public enum OrbitalLimitType {
			APOGEE, PERIGEE
		}

		public enum PhaseDescriptionType {
			TEXT_ONLY, TEXT_AND_PERCENTAGE, JUST_PERCENTAGE, FULL_PERCENTAGE, FULL_SENTENCE, MULTI_LINE;
		}
	}

	public static class MoonPosition extends OrbitalPosition {
		/**
		 * Fixed Moon elements: inclination in degrees, eccentricity, and a in Earth radii, which
		 * is why par becomes asin(1 / r); Kepler's equation is iterated, and transitionTime
		 * refines up to 5 times.
		 */
		public MoonPosition() {
			this.elements = new OrbitalElements();
			this.elements.i = 5.1454;
			this.elements.a = 60.2666;
			this.elements.e = 0.0549;
			this.iterateE = true;
			this.sun = new SunPosition();
			this.iterationLimit = 5;
		}

		@Override
		public void calculate(double d) {
			// Node, perigee argument and mean anomaly advance linearly with the day number and are
			// normalized to degrees before the shared calculation uses them.
			this.elements.N = Utility.normalizeDegrees(125.1228 - 0.0529538083 * d);
			this.elements.w = Utility.normalizeDegrees(318.0634 + 0.1643573223 * d);
			this.elements.M = Utility.normalizeDegrees(115.3654 + 13.0649929509 * d);
			super.calculate(d);
		}

		/**
		 * @param when
		 *            The time to check
		 * @return The relevant transit time
		 */
		public long findTransit(long when, Location where) {
			// Searches a window of 12 hours (43,200,000 ms) either side of when.
			return this.findTransit(when - 43200000L, when + 43200000L, where);
		}

		@Override
		public long findTransit(long from, long to, Location where) {
			// The first pass evaluates the Moon at the window's midpoint; passing the result as
			// both bounds re-evaluates at that transit, because the Moon's motion shifts the
			// estimate, and leaves the position fields at the refined time.
			long transit = super.findTransit(from, to, where);
			return super.findTransit(transit, transit, where);
		}

		@Override
		protected void computeEquatorials(double v) {
			// Geocentric rectangular ecliptic coordinates from node N, argument w + v and
			// inclination i; lonEcl and latEcl follow from them.
			double N = Math.toRadians(this.elements.N);
			double w = v + Math.toRadians(this.elements.w);
			double i = Math.toRadians(this.elements.i);
			double ecl = Math.toRadians(this.ecl);

			double xh = this.r * (Math.cos(N) * Math.cos(w) - Math.sin(N) * Math.sin(w) * Math.cos(i));
			double yh = this.r * (Math.sin(N) * Math.cos(w) + Math.cos(N) * Math.sin(w) * Math.cos(i));
			double zh = this.r * (Math.sin(w) * Math.sin(i));

			this.lonEcl = Utility.normalizeRadians(Math.atan2(yh, xh));
			this.latEcl = Math.atan2(zh, Math.sqrt(xh * xh + yh * yh));

			// The perturbations need the Sun's elements, so they apply only when a SunPosition is
			// attached; the constructor always attaches one.
			if (this.sun != null) {
				// Ls and Lm are the Sun's and Moon's mean longitudes, D their difference and F the
				// Moon's mean argument of latitude, all in radians.
				double Ls = Math.toRadians(this.sun.elements.w + this.sun.elements.M);
				double Lm = Math.toRadians(this.elements.N + this.elements.w + this.elements.M);
				double Ms = Math.toRadians(this.sun.elements.M);
				double Mm = Math.toRadians(this.elements.M);
				double D = Lm - Ls;
				double F = Lm - Math.toRadians(this.elements.N);

				// Periodic perturbations in longitude, latitude and distance
				this.lonEcl += Math.toRadians(-1.2739 * Math.sin(Mm - 2 * D) + 0.6583 * Math.sin(2 * D)
						- 0.1858 * Math.sin(Ms) - 0.059 * Math.sin(2 * Mm - 2 * D)
						- 0.057 * Math.sin(Mm - 2 * D + Ms) + 0.053 * Math.sin(2 * D + Mm)
						+ 0.046 * Math.sin(2 * D - Ms) + 0.041 * Math.sin(Mm - Ms) - 0.035 * Math.sin(D)
						- 0.031 * Math.sin(Mm + Ms) - 0.015 * Math.sin(2 * F - 2 * D)
						+ 0.011 * Math.sin(Mm - 4 * D));
				this.latEcl += Math.toRadians(-0.173 * Math.sin(F - 2 * D) - 0.055 * Math.sin(Mm - F - 2 * D)
						- 0.046 * Math.sin(Mm + F - 2 * D) + 0.033 * Math.sin(2 * D + F)
						+ 0.017 * Math.sin(2 * Mm + F));
				this.r += -0.58 * Math.cos(Mm - 2 * D) - 0.46 * Math.cos(2 * D);
				// Rectangular coordinates are rebuilt from the perturbed longitude, latitude and
				// distance, so the equatorial rotation below sees the corrections.
				xh = this.r * Math.cos(this.lonEcl) * Math.cos(this.latEcl);
				yh = this.r * Math.sin(this.lonEcl) * Math.cos(this.latEcl);
				zh = this.r * Math.sin(this.latEcl);
			}
			this.xe = xh;
			// Rotates about the x axis by the obliquity ecl (degrees, converted above) to get
			// equatorial coordinates.
			this.ye = Math.cos(ecl) * yh - Math.sin(ecl) * zh;
			this.ze = Math.sin(ecl) * yh + Math.cos(ecl) * zh;
			super.computeEquatorials(v);
			// Set after super.computeEquatorials, which writes the small default parallax; this
			// overwrites it with the Moon's value from r in Earth radii.
			this.par = Math.asin(1 / this.r);
		}

		public float rotation(double phaseFraction) {
			// Uses the location stored by calculate(Long, Location); after a calculate without a
			// location it is null and the result is 0.
			return this.rotation(phaseFraction, this.observerLocation);
		}

		public float rotation(double phaseFraction, Location where) {
			double result;
			if (where == null) {
				result =  0;
			} else {
				// altitude and azimuth read the observer fields, so this needs a prior
				// calculate(Long, Location); day is the days since the epoch folded into one
				// 365.2504-day year.
				double altitude = this.altitude(),
						azimuth = this.azimuth(altitude),
						// Day of the year
						day = (this.observerTime / AstroCalc.F_DAY_IN_MILLIS) % 365.2504;

				// A base of -90° plus a seasonal swing of up to ecl degrees, whose phase depends
				// on the moon phase and the day of year.
				double away = -90.0 - this.ecl
						* Math.sin(AstroCalc.TWO_PI * (phaseFraction - 0.5 + (10 + day) / 365.2504));
				// Northern observers add sin(azimuth) × (lat - 90): with the Moon due south
				// (azimuth π) that term is 0 and the result is just away; southern observers
				// mirror this about 180°.
				if (where.getLatitude() > 0) {
					result = (Math.sin(azimuth) * (where.getLatitude() - 90) + away);
				} else {
					result = (180 + Math.sin(azimuth - Math.PI) * (-where.getLatitude() - 90) + away);
				}
				result = Utility.normalizeDegrees(result);
			}
			return (float) result;
		}
	}

	public static class SunPosition extends OrbitalPosition {
		/**
		 * Circular ecliptic orbit (N = 0, i = 0, a = 1); sun points to itself, so calculate does
		 * not recurse and sun.GMST0 is this body's own value.
		 */
		public SunPosition() {
			this.elements = new OrbitalElements();
			this.elements.N = 0;
			this.elements.i = 0;
			this.elements.a = 1;
			this.sun = this;
			// Scales hour angle into time in transitionTime; the base value is 1.
			this.dayCorrection = 0.9972695756288857;
		}

		@Override
		public void calculate(double d) {
			this.elements.w = Utility.normalizeDegrees(282.9404 +  4.70935e-5 * d);
			this.elements.e = Utility.normalizeDegrees(0.016709 -  1.151e-9 * d);
			this.elements.M = Utility.normalizeDegrees(356.0470 + 0.9856002585 * d);
			super.calculate(d);
		}

		@Override
		protected void computeEquatorials(double v) {
			// Ecliptic latitude is zero and longitude is the perihelion argument plus the true
			// anomaly, so only y and z change under the obliquity rotation.
			this.latEcl = 0;
			this.lonEcl = Utility.normalizeRadians(Math.toRadians(this.elements.w) + v);
			double xs = this.r * Math.cos(this.lonEcl);
			double ys = this.r * Math.sin(this.lonEcl);
			this.xe = xs;
			this.ye = ys * Math.cos(Math.toRadians(this.ecl));
			this.ze = ys * Math.sin(Math.toRadians(this.ecl));
			super.computeEquatorials(v);
		}

		public long findTransit(Calendar when, Location where) {
			// The calendar is truncated to midnight in its own zone to search that local day, then
			// restored, so callers see it unchanged.
			long saveTime = when.getTimeInMillis();
			when.set(Calendar.HOUR_OF_DAY, 0);
			when.set(Calendar.MINUTE, 0);
			when.set(Calendar.SECOND, 0);
			when.set(Calendar.MILLISECOND, 0);
			long result = super.findTransit(
					when.getTimeInMillis(),
					86400000L + when.getTimeInMillis(),
					where);
			when.setTimeInMillis(saveTime);
			return result;
		}
	}

	/**
	 * A Date that transitionTime sets to the moment a body crosses alt; sign is -1 for rise and
	 * dawn (before the transit) and 1 otherwise.
	 */
	public static class Transition extends Date {
		private static final long serialVersionUID = 265976408237790081L;
		public double alt;
		public String name = null;
		protected int sign;
		public double sinAlt;

		/**
		 * Leaves name null and sign and sinAlt at 0, so transitionTime places it exactly at the
		 * transit.
		 */
		public Transition(long milliseconds) {
			super(milliseconds);
		}

		/**
		 * The implicit no-argument Date constructor runs first, so the time starts at construction
		 * time until transitionTime sets it.
		 */
		public Transition(String initName, double initAlt) {
			this.name = initName;
			this.alt = initAlt;
			this.sinAlt = Math.sin(this.alt);
			// Rising transitions come before the transit, setting ones after it
			if (this.name.equals(NAME_RISE) || this.name.equals(NAME_DAWN)) {
				this.sign = -1;
			} else {
				this.sign = 1;
			}
		}
	}

	/**
	 * Base for a GL mesh: subclasses fill the buffers and draw with them, and mapped and the
	 * texture scales record whether and how texture coordinates are produced.
	 */
	public static abstract class Polyhedron {
		public int faces;
		public ShortBuffer indexBuffer;
		public FloatBuffer normalBuffer;
		public FloatBuffer textureBuffer;
		public FloatBuffer vertexBuffer;
		public int winding = GL10.GL_CW;
		protected int mDepth;
		protected float textureScaleX = 1.0f, textureScaleY = 1.0f;
		protected boolean mapped = false;

		/**
		 * A non-positive scale disables mapping; any scale other than 1 is doubled on X, e.g. 0.5
		 * gives X 1.0 and Y 0.5.
		 */
		Polyhedron(float textureScale) {
			if (textureScale <= 0) {
				this.mapped = false;
			} else {
				this.mapped = true;
				if (textureScale != 1) {
					this.textureScaleX = textureScale * 2;
					this.textureScaleY = textureScale;
				}
			}
		}

		public abstract void draw(GL10 gl);

		/** Normalized cross-product of two vectors */
		public static final void normalizedCrossProduct(float[] v1, float[] v2, float[] out) {
			// out must be a separate array: writing out[0] first would corrupt v1 or v2 if they
			// shared storage.
			out[0] = v1[1] * v2[2] - v1[2] * v2[1];
			out[1] = v1[2] * v2[0] - v1[0] * v2[2];
			out[2] = v1[0] * v2[1] - v1[1] * v2[0];
			Polyhedron.normalize3(out);
		}

		/** Normalize a 3 element vector */
		public static final void normalize3(float[] v) {
			float d = FloatMath.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
			// A zero-length vector is left unchanged instead of producing NaN.
			if (d != 0.0f) {
				v[0] /= d;
				v[1] /= d;
				v[2] /= d;
			}
		}

		public int getDepth() {
			return this.mDepth;
		}
	}

	/** Position of an object in orbit. */
	public static abstract class OrbitalPosition {
		/**
		 * ra and decl are radians and ecl is degrees; lat and lon hold the sub-body point in
		 * radians as floats.
		 */
		public double cosDecl;
		public OrbitalElements elements;
		public double decl;
		public double ecl;
		public double ra;
		public double r;
		public float lat;
		public float lon;
		public double sinDecl;
		/**
		 * GMST0 is in degrees and theta0 in radians; only the Sun's copies feed sidereal time,
		 * through the sun field, for every body.
		 */
		protected double GMST0;
		protected double HA;
		/**
		 * UT is the UTC day fraction; HA, radObsLat and radObsLon are set only by calculate(Long,
		 * Location).
		 */
		protected double UT;
		protected double latEcl;
		protected SunPosition sun;
		protected double lonEcl;
		protected double par;
		protected double radObsLat;
		protected float theta0;
		protected double xe;
		protected double ye;
		protected double ze;
		protected Location observerLocation;
		/**
		 * Epoch milliseconds of the last calculation, read by midnightGMT and
		 * MoonPosition.rotation.
		 */
		public long observerTime = 0;
		protected double radObsLon;
		protected boolean iterateE = false;
		protected double dayCorrection = 1;
		/**
		 * When true, findRawTransit folds the sidereal offset into one turn so the transit falls
		 * within the day after baseMSec.
		 */
		public boolean normalizeTransit = true;
		/**
		 * Refinement passes transitionTime uses when high precision is off.
		 */
		protected int iterationLimit = 2;

		@SuppressWarnings("unused")
		protected void calculate(double dayNumber) {
			// Clears the observer, so location-dependent methods need calculate(Long, Location)
			// afterwards; the Sun is calculated first so its GMST0 and theta0 are current for this
			// body.
			this.observerTime = AstroCalc.dayNumberToMSec(dayNumber);
			this.observerLocation = null;
			if (this.sun != this) {
				this.sun.calculate(dayNumber);
			}
			// Obliquity of the ecliptic
			this.ecl = 23.4393 - 0.0000003563 * dayNumber;
			// Mean longitude plus 180°; only the Sun's value is read later, as the sidereal angle
			// at UTC midnight.
			this.GMST0 = Utility.normalizeDegrees(this.elements.M + this.elements.N + this.elements.w + 180);
			this.theta0 = (float) Math.toRadians(this.GMST0);
			this.UT = AstroCalc.dayFraction(dayNumber);
			// Eccentric anomaly, in degrees
			double E = this.elements.M + (180 / Math.PI) * this.elements.e
					* Math.sin(Math.toRadians(this.elements.M))
					* (1.0 + this.elements.e * Math.cos(Math.toRadians(this.elements.M)));
			double E0 = E;
			// Starts from the first-order E above; when iterateE is set, Newton steps on E - e·sin
			// E = M (in degrees) repeat until a step changes E by at most 0.005°.
			if (this.iterateE) {
				while (true) {
					E0 = E;
					E -= (E - (180 / Math.PI) * this.elements.e
							* Math.sin(Math.toRadians(E)) - this.elements.M)
									/ (1.0 - this.elements.e * Math.cos(Math.toRadians(E)));
					if (Math.abs(E - E0) <= 0.005) {
						break;
					}
				}
			}
			// Find r and v, location in its orbital plane
			double xv = this.elements.a * (Math.cos(Math.toRadians(E)) - this.elements.e);
			double yv = this.elements.a * Math.sqrt(1.0 - this.elements.e * this.elements.e)
					* Math.sin(Math.toRadians(E));
			double v = Math.atan2(yv, xv);
			this.r = Math.hypot(xv, yv);
			// Subclasses must set xe, ye and ze here, because ra and decl are read from them next.
			this.computeEquatorials(v);
			// Main body elements
			this.ra = Utility.normalizeRadians(Math.atan2(this.ye, this.xe));
			this.decl = Math.atan2(this.ze, Math.hypot(this.xe, this.ye));
			// Precompute trig
			this.sinDecl = Math.sin(this.decl);
			this.cosDecl = Math.cos(this.decl);
			// Float copies of the sub-body point
			this.lat = (float) this.decl;
			// Sub-body longitude is RA minus the Greenwich sidereal angle, theta0 plus UT in
			// turns, normalized by normalizeRadiansPi.
			this.lon = (float) Utility.normalizeRadiansPi(this.ra - (this.sun.theta0 + this.UT * AstroCalc.TWO_PI));
		}

		public void calculate(long msec) {
			this.calculate(AstroCalc.dateToDayNumber(msec));
			// Restores the exact millisecond value lost in the double round trip inside
			// calculate(double).
			this.observerTime = msec;
		}

		public void calculate(Date when) {
			this.calculate(when.getTime());
		}

		/**
		 * Calculate Sun, or, subject to parallax correction, Moon position.
		 *
		 * @param when
		 *            The time to check
		 * @param where
		 *            The location to check; if <code>null</code>, do not apply parallax
		 */
		public void calculate(Long when, Location where) {
			this.calculate(when.longValue());
			if (where != null) {
				// The new Location is a copy, so later changes to the caller's object don't alter
				// the stored observer.
				observerLocation = new Location(where);
				radObsLat = Math.toRadians(where.getLatitude());
				radObsLon = Math.toRadians(where.getLongitude());
				// Local hour angle
				HA = Math.toRadians(this.sun.GMST0 + this.UT * 360 + where.getLongitude()) - this.ra;
				if (this.sun != this) {
					// Correct RA and Dec for observer parallax
					double gclat = radObsLat - Math.toRadians(0.1924) * Math.sin(2 * radObsLat);
					double rho = 0.99833 + 0.00167 * Math.cos(2 * radObsLat);
					double g = Math.atan(Math.tan(gclat) / Math.cos(HA));
	    			ra = Utility.normalizeRadians(ra
		    				- par * rho * Math.cos(gclat)
		    				* Math.sin(HA) / Math.cos(decl));
		    		// For |g| ≤ 0.001 radian the general formula would divide by nearly zero, so a
		    		// form without sin(g) is used.
		    		if (Math.abs(g) > 0.001) {
		    			decl -= par * rho * Math.sin(gclat)
		    					* Math.sin(g - decl) / Math.sin(g);
		    		} else { // avoid dividing by sin(g) near zero
		    			decl -= par * rho * Math.sin(-decl) * Math.cos(HA);
		    		}
	    			sinDecl = Math.sin(decl);
	    			cosDecl = Math.cos(decl);
				}
			}
		}

		/**
		 * @return the body's altitude, in radians
		 */
		public double altitude() {
			// Spherical law of cosines on the observer's longitude against the sub-body longitude,
			// both in radians.
			return Math.asin(Math.sin(this.radObsLat) * this.sinDecl + Math.cos(this.radObsLat)
					* this.cosDecl * Math.cos(this.radObsLon - this.lon));
		}

		/**
		 * Convenience method for {@link #azimuth(double altitude)}
		 *
		 * @return azimuth
		 */
		public double azimuth() {
			return this.azimuth(this.altitude());
		}

		/**
		 * Calculate the body's azimuth, measured from 0 to 2π.
		 *
		 * @param altitude
		 *            Altitude angle in radians
		 * @return azimuth in radians
		 */
		public double azimuth(double altitude) {
			double cosAz = (this.sinDecl - Math.sin(this.radObsLat) * Math.sin(altitude))
					/ (Math.cos(this.radObsLat) * Math.cos(altitude));
			// Rounding can push |cosAz| slightly past 1; clamping to ±1 gives azimuth 0 or π
			// instead of NaN.
			if (Math.abs(cosAz) > 1) { // acos would return NaN
				cosAz = Math.signum(cosAz);
			}
			double result = Math.acos(cosAz);
			// acos only spans 0 to π; a positive sin(HA) puts the body west of the meridian, so
			// the azimuth is mirrored to 2π - result.
			if (Math.sin(this.HA) > 0) {
				result = AstroCalc.TWO_PI - result;
			}
			return result;
		}

		/**
		 * Find Greenwich midnight as a millisecond epoch value
		 *
		 * @return The epoch value
		 */
		public long midnightGMT() {
			// UTC midnight of the day containing observerTime.
			Calendar midnight = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			midnight.setTimeInMillis(this.observerTime);
			midnight.set(Calendar.HOUR_OF_DAY, 0);
			midnight.set(Calendar.MINUTE, 0);
			midnight.set(Calendar.SECOND, 0);
			midnight.set(Calendar.MILLISECOND, 0);
			return midnight.getTimeInMillis();
		}

		/**
		 * @param alt
		 *            Altitude at which to calculate
		 * @param observerLat
		 *            Observer latitude, in degrees
		 * @return The local hour angle in radians
		 */
		public double localHourAngle(double alt, double observerLat) {
			return this.localHourAngle(Math.sin(alt), Math.sin(Math.toRadians(observerLat)),
					Math.cos(Math.toRadians(observerLat)));
		}

		public double localHourAngle(double sinAlt, double sinLat, double cosLat) {
			// Returns +∞ when the body never gets as high as the target altitude and -∞ when it
			// never gets as low; otherwise acos in [0, π]. E.g. altitude 0 and declination 0 give
			// π/2, six hours from transit.
			double cosLHA = (sinAlt - this.sinDecl * sinLat) / (this.cosDecl * cosLat);
			if (cosLHA > 1) {
				return Double.POSITIVE_INFINITY;
			} else if (cosLHA < -1) {
				return Double.NEGATIVE_INFINITY;
			} else {
				return Math.acos(cosLHA);
			}
		}

		public void transitionTime(Transition transition, Location where,
				long when) {
			// The result is carried in transition itself, so the returned value is discarded.
			this.transitionTime(transition, where, when, false);
		}

		/**
		 * Finds the transit nearest when, offsets it by the hour angle converted to time, then
		 * recomputes the position at that time and repeats. It stops once successive estimates
		 * agree within 5 minutes or the pass limit runs out: iterationLimit, or 365 with
		 * highPrecision.
		 */
		public long transitionTime(Transition transition, Location where,
				long when, boolean highPrecision) {
			this.calculate(when, where);
			double sinLat = Math.sin(Math.toRadians(where.getLatitude())),
					cosLat = Math.cos(Math.toRadians(where.getLatitude())), 
					h = this.localHourAngle(transition.sinAlt, sinLat, cosLat);
			long baseMSec = this.midnightGMT(),
					transit = findRawTransit(baseMSec), offset = transit - when;
			// If the transit found from this UTC midnight is more than 12 hours from when, the
			// base moves a day so the transit is the one nearest when.
			if (offset < -43200000) {
				if (DOLOG.value) Log.v(TAG, "Pre-moving transition forward");
				baseMSec += AstroCalc.F_DAY_IN_MILLIS;
				transit = this.findRawTransit(baseMSec);
			} else if (offset > 43200000) {
				if (DOLOG.value) Log.v(TAG, "Pre-moving transition backward");
				baseMSec -= AstroCalc.F_DAY_IN_MILLIS;
				transit = this.findRawTransit(baseMSec);
			}
			// Disallow circumpolarity/occultation (for now?)
			if ((h != Double.NEGATIVE_INFINITY) && (h != Double.POSITIVE_INFINITY)) {
				// Hour angle as a share of a day: h = π/2 gives 21,600,000 ms (6 h) times
				// dayCorrection, placed before the transit for rise/dawn and after it otherwise.
				long hs = Math.round(h
						/ AstroCalc.TWO_PI
						* AstroCalc.F_DAY_IN_MILLIS * this.dayCorrection);
				transition.setTime(transition.sign * hs + transit);
			} else {
				// Without a crossing the transit stands in; if the body's declination and the
				// observer's latitude differ in sign, the direction used for day stepping below is
				// flipped.
				transition.setTime(transit);
				// Correction for moon pole areas inverts, so make sure we catch that
				if (Math.signum(decl) != Math.signum(where.getLatitude())) {
					transition.sign = -transition.sign;
				}
			}
			int iteration;
			long prevTransit;
			boolean doTheLoop = true;
			int sign = 0;
			if (highPrecision) {
				iteration = 365;
			} else {
				iteration = this.iterationLimit;
			}
			prevTransit = transit;
			while (iteration != 0) {
				// Shift by a whole day if the transit jumped too far, or the altitude is never crossed
				if (sign == 0 && Math.abs(transit - prevTransit) > 7.776E07
						|| h == Double.NEGATIVE_INFINITY || h == Double.POSITIVE_INFINITY) {
					if ((h != Double.NEGATIVE_INFINITY) && (h != Double.POSITIVE_INFINITY)) {
						sign = (int) Math.signum(transit - when);
					} else {
						sign = transition.sign;
					}
					if (DOLOG.value) Log.v(TAG, "Moving transition, direction = " + (-sign));
					transition.setTime(transition.getTime() - sign * 86400000L);
					transit = (long) (transit - sign * AstroCalc.F_DAY_IN_MILLIS);
					baseMSec = (long) (baseMSec - sign * AstroCalc.F_DAY_IN_MILLIS);
				}
				iteration--;
				this.calculate(transition.getTime(), where);
				prevTransit = transit;
				transit = this.findRawTransit(baseMSec);
				h = this.localHourAngle(transition.sinAlt, sinLat, cosLat);
				if ((h != Double.NEGATIVE_INFINITY) && (h != Double.POSITIVE_INFINITY)) {
					long hs = Math.round(h / AstroCalc.TWO_PI
							* AstroCalc.F_DAY_IN_MILLIS * this.dayCorrection);
					long prevTransition = transition.getTime();
					transition.setTime(transition.sign * hs + transit);
					// Convergence: stop once a pass moves the transition by 300,000 ms (5 minutes)
					// or less; while h is infinite, doTheLoop keeps its last value.
					if (Math.abs(prevTransition - transition.getTime()) > 300000L) {
						doTheLoop = true;
					} else {
						doTheLoop = false;
					}
				}
				if (!doTheLoop) {
					break;
				}
			}
			return transition.getTime();
		}

		/**
		 * Calculate the body's transit (more-or-less the time it's highest in the sky)
		 * within a time range
		 *
		 * @param from
		 *            start of time range to check
		 * @param to
		 *            end of time range to check
		 * @param where
		 *            The observer location
		 * @return The relevant transit time
		 */
		public long findTransit(long from, long to, Location where) {
			// Evaluated at the midpoint of [from, to]; the base is UTC midnight of that day plus
			// longitude/360 × 60,000 ms, and the final calculate leaves the position fields at the
			// transit time.
			this.calculate(from + (to - from) / 2, where);
			long transit = this.findRawTransit(this.midnightGMT()
					+ (long) (where.getLongitude() / 360.0 * 60000.0));
			this.calculate(transit, where);
			return transit;
		}

		public long findRawTransit(long baseMSec) {
			// 0 selects UTC midnight of observerTime as the base.
			if (baseMSec == 0) {
				baseMSec = this.midnightGMT();
			}
			// Needs observerLocation, which only calculate(Long, Location) sets. Degrees become
			// time at 15° per hour, so sidtime 90 gives 21,600,000 ms after baseMSec.
			double sidtime =  (Math.toDegrees(this.ra) - this.sun.GMST0 - this.observerLocation.getLongitude());
			if (normalizeTransit) {
						sidtime = Utility.normalizeDegrees(sidtime);	
			}
			return Math.round(sidtime / 15 * 60 * 60 * 1000) + baseMSec;
		}

		/**
		 * Get an object representation of the body's position.
		 *
		 * @return the sub-body point
		 */
		public Location getLocation() {
			return Geo.newLocation(Math.toDegrees(this.lat), Math.toDegrees(this.lon), "");
		}

		/** Find the equatorial coordinates, with obliquity considered */
		protected void computeEquatorials(double v) {
			// Default parallax for a body at distance r, with the constant in degrees;
			// MoonPosition replaces it after calling this.
			this.par = Math.toRadians(0.002442777777777778) / this.r;
		}
	} // OrbitalPosition

	/**
	 * The classical orbital elements. Used by {@link OrbitalPosition} and its subclasses.
	 *
	 */
	private static class OrbitalElements {
		/** Longitude of the ascending node, degrees */
		double N;
		/** Inclination to the ecliptic, degrees */
		double i;
		/** Argument of perihelion, degrees */
		double w;
		/** Semimajor axis */
		double a;
		/** Eccentricity of the orbit */
		double e;
		/** Mean anomaly, degrees */
		double M;
	}
}
