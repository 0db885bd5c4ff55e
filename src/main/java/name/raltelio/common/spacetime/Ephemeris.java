package name.raltelio.common.spacetime;

import java.util.Calendar;
import java.util.TimeZone;

import name.raltelio.common.Utility;

/**
 * Routines for sun rise/set calculations
 */
public class Ephemeris {

    /**
     * Class for returning the results
     */
    public static class RiseSetData {
        /**
         * The time of sunrise, if found.
         * It is only valid if the risep flag is set (see below)
         */
        public long rise;
        /**
         * The azimuth at sunrise.
         * It is only valid if the risep flag is set (see below)
         */
        public double riseaz;
        /**
         * Did sunrise occur during the selected day?
         */
        public boolean risep;

        /**
         * The time of sunset, if found.
         * It is only valid if the setp flag is set (see below)
         */
        public long set;
        /**
         * The azimuth at sunset.
         * It is only valid if the setp flag is set (see below)
         */
        public double setaz;
        /**
         * Did sunset occur during the selected day?
         */
        public boolean setp;

        /**
         * allday starts at 0 and is changed only when no rise/set pair is found.
         */
        public RiseSetData() {
            allday = 0;
        }

        /* Meaning of this integer:
        *  1 - All day above horizon (permalight)
        *  0 - day with sunrise and sunset
        * -1 - All day below horizon (polar night)
        */
        public int allday;

    }

    private static class Position {
        /**
         * the right ascension
         */
        double A5;

        /**
         * the declination
         */
        double D5;
    }

    private static final double P2 = 2.0 * Math.PI;
    /**
     * Conversion from degrees to radians
     */
    private static final double DR = (2.0 * Math.PI) / 360.0;
    /**
     * Sidereal angle, in radians, covered in one hour
     */
    private static final double K1 = 0.26251616834300473;
    /**
     * Mean radius of the earth in metres
     */
    private static final double EARTH_RADIUS = 6371000.0;

    /**
     * Return the sun position at the current mean solar time
     */
    private static Position sunpos(double T, double TT) {
        Position result = new Position();
        double T0, S, L, V;

        L = 0.779072 + 0.00273790931 * T;
        T0 = 0.993126 + 0.0027377785 * T;
        // Keeps only the fractional turn. The int cast truncates toward zero, so for negative T
        // the fraction stays negative, which sin and cos tolerate.
        L -= (int) L;
        T0 -= (int) T0;
        L *= P2;
        T0 *= P2;

        V = (0.39785 * Math.sin(L));
        V -= 0.01 * Math.sin(L - T0);
        V += 0.00333 * Math.sin(L + T0);
        V -= 0.00021 * TT * Math.sin(L);
        double U = 1.0 - 0.03349 * Math.cos(T0);
        U -= 0.00014 * Math.cos(2 * L);
        U += 0.00008 * Math.cos(L);

        double W = -0.0001;
        W -= 0.04129 * Math.sin(2 * L);
        W += 0.03211 * Math.sin(T0);
        W += 0.00104 * Math.sin(2 * L - T0);
        W -= 0.00035 * Math.sin(2 * L + T0);
        W -= 0.00008 * TT * Math.sin(T0);

        // compute sun's right ascension
        S = W / Math.sqrt(U - V * V);
        // atan(S / sqrt(1 - S*S)) is arcsin(S), added as an offset to the longitude L.
        result.A5 = L + Math.atan(S / Math.sqrt(1 - S * S));

        // ...and declination
        S = V / Math.sqrt(U);
        // Again arcsin(S), giving the declination.
        result.D5 = Math.atan(S / Math.sqrt(1 - S * S));
        return result;
    }

    /**
     * Calculates sunrise and sunset positions for the specified time
     *
     * @param targetLat  latitude of target location
     * @param targetLon  longitude of target location
     * @param targetDate date of interest
     * @param targetAlt  altitude of target, in metres above sea level
     */
    public static RiseSetData riseset(
            double targetLat, double targetLon,
            Calendar targetDate, double targetAlt // altitude (0 for
            // sea-level)
    ) {
        Calendar day;

        int y, m, d, g, j, j3;
        double f, z0, T, TT, T0, S, C, Z, Aa[] = new double[2], Da[] = new double[2], VHz, A0, A2, D0, D2, DA, DD,
                P, L0, L2, H0, H1, H2, D1, V0, V1, V2, a, b, d1, E, N, D7, AZ;

        RiseSetData retval = new RiseSetData();
        int risen = 0, sinkn = 0;

        // longitude as a fraction of a full turn
        double lonFraction = targetLon / 360.0;

        TimeZone time = targetDate.getTimeZone();
        y = targetDate.get(Calendar.YEAR);
        m = targetDate.get(Calendar.MONTH) + 1;
        d = targetDate.get(Calendar.DATE);
        day = Calendar.getInstance(time);
        day.set(y, m - 1, d, 0, 0, 0);
        // The UTC offset in hours, daylight saving included, at local midnight of the target date.
        double jlg = time.getOffset(day.getTimeInMillis())
                / (3600.0f * 1000.0f);

        // Converts the offset to days with the opposite sign, so UTC-5 gives z0 = 5/24 ≈ 0.208.
        z0 = -jlg / 24;
        // The Gregorian correction applies only from 1583 on.
        g = (y < 1583) ? 0 : 1;

        // Julian day number, with the Gregorian correction when g is set
        j = -((((m + 9) / 12 + y) * 7) / 4);
        j3 = 0;
        if (g != 0) {
            double sign = Math.signum(m - 9);
            double months = sign * (m - 9);
            j3 = (int) (y + (int) (months / 7.0) * sign);
            j3 = -((j3 / 100 + 1) * 3 / 4);
        }
        j = 275 * m / 9 + j + d + g * j3;
        // 1721027 moves the day count onto the Julian day scale.
        j = 1721027 + j + g * 2 + 367 * y;

        // the Julian day starts at noon
        f = -0.5;
        // f is always -0.5, so this always runs, leaving f = 0.5 and j one lower.
        if (f < 0) {
            f++;
            j--;
        }

        // Number of days from J2000.0.
        T = j - 2451545 + f;
        // Julian centuries since J2000 plus one.
        TT = T / 36525 + 1;

        // Compute Mean Sidereal Time
        T0 = T / 36525;
        // Greenwich mean sidereal time at 0h, in seconds.
        S = 24110.5 + 8640184.813 * T0;
        // 86636.6 is sidereal seconds per solar day. Adding the zone and longitude shifts, then
        // dividing by 86400, gives turns.
        S = (86636.6 * z0 + S + 86400 * lonFraction) / 86400;
        S = S - (int) S;

        // Mean Sidereal Time
        T0 = 360 * S * DR;

        // Shift to local midnight
        T = T + z0;

        // Sun positions at local midnight and 24 hours later. Each hour is interpolated linearly
        // between them.
        Position sunpos_value = sunpos(T, TT);
        Aa[0] = sunpos_value.A5;
        Da[0] = sunpos_value.D5;
        T += 1;
        sunpos_value = sunpos(T, TT);
        Aa[1] = sunpos_value.A5;
        Da[1] = sunpos_value.D5;
        // Unwraps right ascension across 2π so the interpolation doesn't jump backward.
        if (Aa[1] < Aa[0])
            Aa[1] += P2;

        // Zenith distance of the horizon, which lies lower by its dip as seen from above sea
        // level. Below sea level it is taken as level.
        VHz = Math.PI / 2 + Math.acos(EARTH_RADIUS / (EARTH_RADIUS + Math.max(0, targetAlt)));

        S = Math.sin(DR * targetLat);
        C = Math.cos(DR * targetLat);
        // Z is minus the sine of the dip. With targetAlt 0 it is about zero, and refraction is
        // not applied.
        Z = Math.cos(VHz);

        A0 = Aa[0];
        D0 = Da[0];
        DA = Aa[1] - Aa[0];
        DD = Da[1] - Da[0];
        V0 = 0;

        // Step through the day hour by hour, looking for horizon crossings
        for (double hour = 0; hour <= 23; hour += 1) {
            P = (1 + hour) / 24;
            A2 = Aa[0] + P * DA;
            D2 = Da[0] + P * DD;
            L0 = T0 + K1 * hour;
            L2 = L0 + K1;
            H0 = L0 - A0;
            H2 = L2 - A2;
            H1 = (H2 + H0) / 2;
            D1 = (D2 + D0) / 2;

            // Only the first hour computes V0. After that it carries over from the previous V2.
            if (hour <= 0)
                V0 = Math.sin(D0) * S + Math.cos(D0) * C * Math.cos(H0) - Z;
            V2 = Math.sin(D2) * S + Math.cos(D2) * C * Math.cos(H2) - Z;
            // A sign change means a horizon crossing within this hour. An exact 0 also counts as a
            // change.
            if (Math.signum(V0) != Math.signum(V2)) {
                // fit a parabola through the start, middle and end of the hour
                V1 = Math.sin(D1) * S + Math.cos(D1) * C * Math.cos(H1) - Z;
                // Quadratic through V0 at 0, V1 at 0.5 and V2 at 1 of the hour.
                a = 2 * V2 - 4 * V1 + 2 * V0;
                b = 4 * V1 - 3 * V0 - V2;
                d1 = b * b - 4 * a * V0;
                if (d1 >= 0) {
                    boolean rising = false;
                    d1 = Math.sqrt(d1);
                    if (V0 < 0 && V2 > 0) {
                        rising = true;
                        risen = 1;
                    }
                    if (V0 > 0 && V2 < 0) {
                        rising = false;
                        sinkn = 1;
                    }
                    // Prefers the root inside [0, 1], otherwise takes the other one.
                    E = (-b + d1) / (2 * a);
                    if (E > 1 || E < 0) {
                        E = (-b - d1) / (2 * a);
                    }
                    // Hours after local midnight: hour 6 with E = 0.25 gives 6.25, which is 06:15.
                    // A later crossing of the same kind overwrites an earlier one.
                    double crossing = hour + E + 0;

                    long timeInMillis = day.getTimeInMillis();
                    if (rising) {
                        retval.rise = (long) (timeInMillis + 60 * 60 * 1000 * crossing);
                        retval.rise = Utility.roundToInterval(retval.rise, 60L); // minute resolution
                    } else {
                        retval.set = (long) (timeInMillis + 60 * 60 * 1000 * crossing);
                        retval.set = Utility.roundToInterval(retval.set, 60L); // minute resolution
                    }
                    double H7 = H0 + (H2 - H0) * E;
                    double dec = D0 + (D2 - D0) * E;
                    N = -Math.cos(dec) * Math.sin(H7);
                    D7 = Math.sin(dec) * C - Math.cos(dec) * S * Math.cos(H7);
                    AZ = Math.atan(N / D7) / DR;
                    if (D7 < 0)
                        AZ = AZ + 180;
                    if (AZ < 0)
                        AZ = AZ + 360;
                    if (AZ > 360)
                        AZ = AZ - 360;

                    if (rising) {
                        retval.riseaz = AZ;
                    } else {
                        retval.setaz = AZ;
                    }

                }
            }
            A0 = A2;
            D0 = D2;
            V0 = V2;
        }

        // The flags are set when a rise or a set was found. A day with no crossing is
        // classified by which side the sun ends the day on.
        if (risen != 0 || sinkn != 0) {
            if (risen == 0) {
                retval.risep = false;
            } else {
                retval.risep = true;
            }
            if (sinkn == 0) {
                retval.setp = false;
            } else {
                retval.setp = true;
            }
        } else {
            // V0 now holds the value at the end of the last hour.
            if (V0 < 0) {
                // Sun stays below the horizon
                retval.risep = false;
                retval.setp = false;
                retval.allday = -1;
            } else if (V0 > 0) {
                // Sun stays above the horizon
                retval.risep = false;
                retval.setp = false;
                retval.allday = 1;
            }
        }
        return retval;
    }

    /**
     * convert a double representing time of day in the range [0.0,24.0] to
     * today's date at that hour and minute
     *
     * @return a Calendar set to that time
     */
    public static Calendar hourToCalendar(Double time) {
        Calendar day = Calendar.getInstance();
        // Uses today's date, with seconds and milliseconds left as they are. 6.5 gives 06:30, and
        // 6.999 rounds to minute 60, which a lenient Calendar rolls to 07:00.
        int hour = (int) Math.floor(time);
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, (int) Math.round((time - hour) * 60.0));

        return day;
    }
}
