/*
 * Builds a preference screen where the user picks how the device location is found (GPS, network
 * or manual) and can type a place name or coordinates by hand. onCreate loads the subclass's XML
 * resource, wires the place-name and coordinate preferences to this fragment, and hides provider
 * checkboxes the device cannot back. Manual coordinates and geocoding results are saved through
 * DeviceLocation into the private preferences, shown as summaries, and passed to the subclass via
 * newLocationEntered. Live fixes arrive between onStart and onStop. onStop calls newLocationSaved
 * when the stored location has moved more than significantDistance since onCreate.
 */
package name.raltelio.common.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v4.preference.PreferenceFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.regex.Pattern;

import junit.framework.Assert;

import name.raltelio.common.BaseApp;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.preference.CoordinatePreference;
import name.raltelio.common.preference.GeonamePreference;
import name.raltelio.common.spacetime.Geo;

public abstract class GeoSettingsFragment extends PreferenceFragment
	implements Geo.GeocodeListener,         Geo.ReverseGeocodeListener,        LocationListener,      Preference.OnPreferenceChangeListener {

	static String TAG = GeoSettingsFragment.class.getSimpleName();
	private static final BaseApp.LogFlag DOLOG = BaseApp.DOLOG;
	public static final String 
		PREF_LATITUDE = "latitude",
		PREF_LONGITUDE = "longitude";

	/**
	 * onStop compares with a strict greater-than: with a threshold of 100 m, a move of 150 m
	 * triggers newLocationSaved and a move of exactly 100 m does not.
	 */
	protected static int significantDistance =
			Geo.REFRESH_DISTANCE; // distance in meters beyond which location is considered to have changed appreciably
	/**
	 * Greedy, so it spans from the first "(" to the last ")". It strips that part from the
	 * remaining checkbox title once the other provider's checkbox is removed.
	 */
	private static final Pattern parentheses = Pattern.compile("\\(.+\\)");

	protected SharedPreferences sharedSettings,	privateSettings;

	/**
	 * A subclass must set this before onCreate runs, or the assertion there fails.
	 */
	protected int settingsXMLResource = 0;
	protected CoordinatePreference latPref, lonPref;
	protected boolean supportsGeolocation;
	protected Location prevLocation = null;

	/**
	 * It is read in onCreate so that a recreated fragment rejoins a running geocode task. Being
	 * static, it outlives any single fragment instance.
	 */
	private static Geo.GeocodeTask savedTask;
	
	protected CheckBoxPreference finePref, coarsePref, manualPref;
	protected GeonamePreference placenamePref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (DOLOG.value) Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		Assert.assertTrue("settingsXMLResource not set in GeoSettingsActivity", settingsXMLResource != 0);
		addPreferencesFromResource(settingsXMLResource);
		
        PreferenceManager prefMgr = getPreferenceManager();
        prefMgr.setSharedPreferencesMode(Context.MODE_PRIVATE);
		sharedSettings = BaseApp.getSharedPrefs(getActivity());
		privateSettings = DeviceLocation.getPrivateSharedPrefs(getActivity());
		
		finePref = (CheckBoxPreference)findPreference("location_fine");
		coarsePref = (CheckBoxPreference)findPreference("location_coarse");
		manualPref = (CheckBoxPreference)findPreference("location_manual");

		placenamePref = (GeonamePreference)findPreference("placename");
		// When a task already exists, it is pointed at the new activity and this fragment is added
		// to its listeners under the task's lock. Otherwise the fragment registers on the
		// preference so a later task reports here.
		placenamePref.geocodeTask = savedTask;
        if (placenamePref.geocodeTask != null)
        	synchronized(savedTask) {
        		placenamePref.geocodeTask.activity = getActivity();
        		placenamePref.geocodeTask.listeners.add(this);
        }
        else placenamePref.addListener(this);
		
		latPref = (CoordinatePreference) findPreference(PREF_LATITUDE);
		latPref.axis = 0;
		// onPreferenceChange tells latitude from longitude by object identity, not by axis.
		latPref.setOnPreferenceChangeListener(this);

		lonPref = (CoordinatePreference) findPreference(PREF_LONGITUDE);
		lonPref.axis = 1;
		lonPref.setOnPreferenceChangeListener(this);

		// Baseline for the distance check in onStop.
		prevLocation = DeviceLocation.getInstance(getActivity()).getLocation();

		supportsGeolocation = false;

		
		PreferenceCategory locCategory = (PreferenceCategory) findPreference("location_category");
		if (locCategory != null) {

			// A missing GPS provider removes and unchecks the fine option. A missing network
			// provider does the same to the coarse option.
			if (Geo.isProviderSupported(getActivity(), LocationManager.GPS_PROVIDER))
				supportsGeolocation = true;
			else {
				if (finePref != null) {
					finePref.setChecked(false);
					locCategory.removePreference(finePref);
				}
				if (coarsePref != null) {
					coarsePref.setTitle(parentheses.matcher(coarsePref.getTitle()).replaceFirst(""));
					coarsePref.setSummary("");
				}
			}
			
			if (Geo.isProviderSupported(getActivity(), LocationManager.NETWORK_PROVIDER))
				supportsGeolocation = true;
			else				{
				if (coarsePref != null) {
					coarsePref.setChecked(false);
					locCategory.removePreference(coarsePref);
				}
				if (finePref != null) {
					finePref.setTitle(parentheses.matcher(finePref.getTitle()).replaceFirst(""));
					finePref.setSummary("");
				}
			}
			
			// With neither provider, manual entry is the only mode. The dependencies of the three
			// input fields are reset before manualPref is removed from the category.
			if (!supportsGeolocation) {
				Preference locPref = findPreference("location");
				if (locPref != null)  locPref.setSummary(null);
				locCategory.setTitle(R.string.pref_location_manual_summary);
				placenamePref.setDependency("");
				latPref.setDependency("");
				lonPref.setDependency("");
				locCategory.removePreference(manualPref);
			}
			// Makes the activity refresh after preferences were removed or retitled.
			this.getActivity().onContentChanged();
		}
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// Either button may be absent from the layout, hence the null checks.
    	View btn = getActivity().findViewById(R.id.positive_button);
    	if (btn != null)
    	btn.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View view) {
				getActivity().finish();
			}
		});
    	btn = getActivity().findViewById(R.id.negative_button);
    	if (btn != null) btn.setVisibility(View.GONE);
    }

	@Override
	public void onResume() {
		if (DOLOG.value) Log.d(TAG, "onResume");
		super.onResume();
		
		// Rechecked on every resume because the user may have changed the system location setting,
		// for example in the settings screen opened from onPreferenceTreeClick.
		if (placenamePref != null) {
			Geo.NamedLocation where = DeviceLocation.getInstance(this.getActivity());
			placenamePref.setSummary(where.getName(null));
			placenamePref.setText(where.getLocality());
		}

		LocationManager locMgr = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		if (coarsePref != null) {
			if (locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				coarsePref.setSummary(R.string.pref_location_coarse_summary);
			else
				coarsePref.setSummary(R.string.pref_disabled_in_system);
		}
		if (finePref != null) {
			if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER))
				finePref.setSummary(R.string.pref_location_fine_summary);
			else
				finePref.setSummary(R.string.pref_disabled_in_system);
		}
	}
		

	@Override
	public void onStart() {
		if (DOLOG.value) Log.d(TAG, "onStart");
		super.onStart();		
		// Paired with stopUpdates in onStop, so fixes reach onLocationChanged only while the
		// fragment is started.
		DeviceLocation.startUpdates(getActivity(), this);
	}

	@Override
	public void onStop() {
		if (DOLOG.value) Log.d(TAG, "onStop");
		super.onStop();
		DeviceLocation.stopUpdates(getActivity(), this);

		DeviceLocation devLoc = DeviceLocation.getInstance(this.getActivity());
		// Any NullPointerException during the comparison is swallowed, and newLocationSaved is
		// then skipped.
		try {
			if (devLoc.distanceTo(prevLocation) > significantDistance)
				newLocationSaved(devLoc);
		} catch (NullPointerException ex) {}
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if (DOLOG.value) Log.d(TAG, "onPreferenceTreeClick: " + preference);
		
		Intent action = null;
		LocationManager locMgr = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		
		// By the time this runs, the checkbox has already toggled. With the provider on, the
		// cached location is cleared. With it off and the box just checked, the system location
		// settings are opened instead.
		if (preference.equals(coarsePref))  {
			if (locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				DeviceLocation.clear(getActivity());
			else if (((CheckBoxPreference)preference).isChecked())
				action = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		}
		else if (preference.equals(finePref)) {
			if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER))
				DeviceLocation.clear(getActivity());
			else if (((CheckBoxPreference)preference).isChecked())
				action = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		}
		else if (preference.equals(manualPref)) {
			DeviceLocation.clear(getActivity());
		}
		
		// Returns true only if the settings activity starts. If no activity handles the intent, a
		// toast names the preference and the click falls through to super.
		if (action != null)
			try{
				action.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(action);
				return true;
			}
			catch (ActivityNotFoundException ex) {
				Toast.makeText(getActivity(), getString(R.string.action_na, preference.getTitle()), Toast.LENGTH_LONG).show();
			}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		
		// Always true when reached. Returning false after a parse error rejects the new value.
		boolean handled = true;

		String lat, lon;
		// Any preference other than latPref is treated as longitude; the listener is only set on
		// the two coordinate preferences.
		if (pref == latPref) {
			lat = (String) newValue;
			lon = privateSettings.getString(PREF_LONGITUDE, "");
		}
		else {
			lat = privateSettings.getString(PREF_LATITUDE, "");
			lon = (String) newValue;
		}

		// A missing stored counterpart becomes zero: entering latitude "45.5" with no saved
		// longitude gives the point (45.5, 0).
		if (lat.length() == 0 ) lat = "0";
		if (lon.length() == 0 ) lon = "0";

		Geo.NamedLocation where;
		try {
			where = new Geo.NamedLocation(Geo.newLocation(Float.parseFloat(lat), Float.parseFloat(lon), "manual"));
			where.useShortForm(sharedSettings.getBoolean("geo_settings_use_short_form", false));		
		}
		catch (NumberFormatException e) {
			Toast.makeText(getActivity(), R.string.invalid_coords, Toast.LENGTH_LONG).show();
			return false;
		}
		// Summaries are updated and the location saved before the subclass is notified, so
		// newLocationEntered sees the stored value.
		setManualFields(where);
		DeviceLocation.saveManualLocation(getActivity(), privateSettings, where);

		newLocationEntered(where, null);
		return handled;
	}

	/**
	 * The null call resolves to the String overload, since a double cannot be null, and blanks all
	 * three fields.
	 */
	private void setManualFields(Geo.NamedLocation where) {
		if (where == null) setManualFields(null, null, null);
		else {
			double lat = where.getLatitude();
			double lon = where.getLongitude();
			where.setNameListener(this);
			setManualFields(lat, lon, where.getName(getActivity()));
		}
	}

	private void setManualFields(double lat, double lon, String name) {
		setManualFields(String.format(CoordinatePreference.COORD_FORMAT, lat), String.format(CoordinatePreference.COORD_FORMAT, lon), name);
	}
	
	/**
	 * Coordinates are shown only as summaries; the place name sets both the summary and the edit
	 * text.
	 */
	private void setManualFields(String lat, String lon, String name) {
		if (placenamePref != null) {
			placenamePref.setSummary(name);
			placenamePref.setText(name);
		}
		latPref.setSummary(lat);
		lonPref.setSummary(lon);
	}	
	
	@Override
	public void beforeGeocodeStart(String placeName) {
		// progress dialog id
		placenamePref.geocodeTask.showDialog(1909575706);
		// Unchecking both providers stops onLocationChanged from overwriting the geocoded result
		// with live fixes.
		if (!TextUtils.isEmpty(placeName)) {
			finePref.setChecked(false);
			coarsePref.setChecked(false);
		}
	}
	
	@Override
	public void onGeocodeCompletion(Address address) {
		// Only an address with both coordinates is accepted. The progress dialog is closed in
		// every case.
		if (address != null && address.hasLatitude() && address.hasLongitude()) {
			setManualFields(address.getLatitude(), address.getLongitude(), Geo.describeAddress(address, false));
			DeviceLocation.saveManualLocation(getActivity(), privateSettings, address);
			Geo.NamedLocation foundLoc = new Geo.NamedLocation("manual", address);
			newLocationEntered(foundLoc, address);
    	}
    	Geo.GeocodeTask.closeProgress(getActivity());
	}
	
	
	@Override
	public void onReverseGeocodeCompletion(Context context, String name) {
		if (placenamePref != null) {
			placenamePref.setSummary(name);
			placenamePref.setText(name);
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// A fix is shown only when its provider's checkbox is checked. The name is passed as null,
		// so the place-name field is cleared.
		if ((
				(location.getProvider().equals(LocationManager.GPS_PROVIDER)  && finePref.isChecked())
			|| (location.getProvider().equals(LocationManager.NETWORK_PROVIDER) && coarsePref.isChecked())))
				setManualFields(location.getLatitude(), location.getLongitude(), null);
		
    }
	@Override public void onProviderDisabled(String provider) {}
	@Override public void onProviderEnabled(String provider) {}
	@Override public void onStatusChanged(String provider, int status,	Bundle extras) {}

	/**
	 * A missing value reads as "0" and gives 0.0; a stored value that fails to parse gives NaN.
	 */
	protected double getLatitude() {
		double value = Double.NaN;
		try { value = Double.parseDouble(privateSettings.getString(GeoSettingsFragment.PREF_LATITUDE, "0")); }
		catch (NumberFormatException e) {};
		return value;
	}

	protected double getLongitude() {
		double value = Double.NaN;
		try { value = Double.parseDouble(privateSettings.getString(GeoSettingsFragment.PREF_LONGITUDE, "0")); }
		catch (NumberFormatException e) {};
		return value;
	}
	
	/**
	 * Called from onStop when the device location has moved beyond significantDistance.
	 */
	protected abstract void newLocationSaved(Geo.NamedLocation where);
	/**
	 * Called after each accepted manual entry. address is null for typed coordinates and set for a
	 * geocoded place name.
	 */
	protected abstract void newLocationEntered(Geo.NamedLocation where, Address address);

}
