package name.raltelio.common.spacetime;

import android.location.Location;

/**
 * Geographic helpers.
 */
public class Geo {

	/**
	 * Builds a Location from the named provider at the given coordinates.
	 *
	 * @param latitude  degrees north
	 * @param longitude degrees east
	 * @param provider  provider name, may be empty
	 * @return the new Location
	 */
	public static Location newLocation(double latitude, double longitude, String provider) {
		final Location result = new Location(provider);
		result.setLatitude(latitude);
		result.setLongitude(longitude);
		return result;
	}
}
