/*
 * Holds two mutable static integer settings, a refresh distance and a decimal-place count.
 */
package name.raltelio.common;

public class GeoConstants {
	public static int REFRESH_DISTANCE = 16000;
	public static int DECIMAL_PLACES = 2;
}
