/*
 * Keeps one process-wide device location. It is seeded from SharedPreferences and the last known
 * network or GPS fix, then refined by LocationManager updates that arrive as broadcasts at
 * DeviceLocationReceiver, which passes them to receiveLocation. Static sets hold LocationListener
 * objects, BroadcastReceiver classes and ReverseGeocodeListener objects; startUpdates and
 * stopUpdates change these sets and turn provider listening on or off. A fix is adopted only when
 * isBetterLocation accepts it and Geo.isSameLocation calls it a different place. The fix is then
 * saved, broadcast and reverse geocoded, and the geocode completion saves and broadcasts the
 * placename.
 */
package name.raltelio.common;

import android.Manifest.permission;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import name.raltelio.common.BaseApp.LogFlag;
import name.raltelio.common.compat9.SharedPreferencesCompat;
import name.raltelio.common.spacetime.Geo;
import name.raltelio.common.spacetime.Geo.NamedLocation;
import name.raltelio.common.spacetime.Geo.ReverseGeocodeListener;
import name.raltelio.common.spacetime.R;

public class DeviceLocation extends NamedLocation implements ReverseGeocodeListener {
    final private static String TAG = "Common.DeviceLocation";
    final private static LogFlag DOLOG = BaseApp.DOLOG;

    /**
     * The single instance; it stays null until getInstance gets a non-null context, and clear
     * resets it.
     */
    static private DeviceLocation deviceLocation = null;

    /**
     * Each class here gets every adopted location as an explicit broadcast, in registration order;
     * adding the same class twice has no effect.
     */
    private static Set<Class<? extends BroadcastReceiver>> locationReceivers = new LinkedHashSet<Class<? extends BroadcastReceiver>>();
    /**
     * Besides receiving fixes, a non-empty set makes inForeground true, which shortens update
     * intervals and significance windows.
     */
    private static Set<LocationListener> locationListeners = new LinkedHashSet<LocationListener>();
    /**
     * Add, remove and broadcastName lock on the set itself.
     */
    private static Set<ReverseGeocodeListener> nameListeners = new LinkedHashSet<ReverseGeocodeListener>();

    // singleton, created and initialized on first request
    static public DeviceLocation getInstance(Context ctx) {
        // With no instance yet and a null context, null is returned, so the first caller must
        // supply a context.
        if (deviceLocation == null && ctx != null) {
            deviceLocation = new DeviceLocation(ctx);
            deviceLocation.init();
        }
        return deviceLocation;
    }
    
    /**
     * "Forget" any previously acquired location, then re-create the instance and
     * restart location updates.
     */
    static public void clear(Context ctx) {
        // Only acts if an instance exists. The new instance reloads the stored location in init,
        // then listening is stopped if nothing is registered and re-chosen by startUpdates.
        if (deviceLocation != null) {
            deviceLocation = null;
            DeviceLocation.getInstance(ctx).stopUpdatesIfEmpty();
            getInstance(ctx).startUpdates();
        }
    }

    static public void saveManualLocation(Context ctx, SharedPreferences settings, Address here) {
        // The location is saved with provider "manual" before clear runs, so the re-created
        // instance loads these coordinates in loadLocation.
        DeviceLocation.saveLocation(settings, Geo.newLocation(here.getLatitude(), here.getLongitude(), "manual"));
        DeviceLocation.saveName(settings, here);
        DeviceLocation dl = DeviceLocation.getInstance(ctx);
        Resources res = ctx.getResources();
        // Since && binds tighter than ||, this republishes when the current fix is already manual,
        // or when manual is enabled and neither network nor GPS is. Otherwise the stored manual
        // location is only picked up by a later init.
        if (dl.getProvider().equals("manual") 
                || Geo.isProviderEnabled(
                    "manual", settings, res)
                    && ! Geo.isProviderEnabled(LocationManager.NETWORK_PROVIDER, settings, res)
                    && ! Geo.isProviderEnabled(LocationManager.GPS_PROVIDER, settings, res)) {
            DeviceLocation.clear(ctx);
            dl = DeviceLocation.getInstance(ctx);
            dl.broadcastLocation();
            dl.broadcastName(ctx);
        }
    }
    
    /****************************************************************
     * Instance implementation
     ****************************************************************/
    private LocationManager locMgr;
    /**
     * Holds provider, latitude, longitude and the placename fields across instances.
     */
    private SharedPreferences settings;
    /**
     * Time and accuracy of the current fix, stamped onto every Location that getLocation returns.
     * The values 0 and Float.MAX_VALUE mean no fix, so any real reading counts as more accurate.
     */
    private long time = 0;
    private float accuracy = Float.MAX_VALUE;
    /**
     * Providers registered with the shared PendingIntent; used to skip duplicate registrations and
     * emptied by stopListening.
     */
    private ArrayList<String> listeningTo = new ArrayList<String>(3);
    private Context appContext;

    private DeviceLocation(Context ctx) {
        // The application context is kept rather than the caller's, because the instance lives in
        // a static field.
        appContext = ctx.getApplicationContext();
    }

    /**
     * Add a class or instance of an implementation of ReverseGeocodeListener or LocationListener.
     * 
     * If a Class is passed, it should be a BroadcastReceiver; it is sent location updates
     * as broadcasts carrying the new Location in the "location" extra.
     */
    static public void startUpdates(Context ctx, Object listener) {
        if (DOLOG.value) Log.d(TAG, "startUpdates: " + listener);
        // One object can be both kinds of listener and then joins both sets. A name-only listener
        // does not start location updates.
        if (listener instanceof ReverseGeocodeListener) {
            synchronized (nameListeners) {
                nameListeners.add((ReverseGeocodeListener) listener);
            }
        }
        if (listener instanceof LocationListener) {
            locationListeners.add((LocationListener) listener);
            getInstance(ctx.getApplicationContext()).startUpdates();            
        } else if (listener instanceof Class<?>
                && BroadcastReceiver.class.isAssignableFrom((Class<?>)listener)) {
            locationReceivers.add((Class<? extends BroadcastReceiver>) listener);
            getInstance(ctx.getApplicationContext()).startUpdates();
        }
    }
    
    /**
     * The network provider is registered as a side effect of this condition. GPS or passive
     * listening is added only when something is registered, GPS is enabled, and network is
     * disabled, fails to register or has no last known fix. The resources assignment inside the
     * first || operand always runs before the last clause reads it.
     */
    private void startUpdates() {
        Resources resources;
        if ((! locationListeners.isEmpty() || ! locationReceivers.isEmpty()) 
                && ( ! Geo.isProviderEnabled(LocationManager.NETWORK_PROVIDER, settings, (resources = appContext.getResources()))
                        || ! startListening(LocationManager.NETWORK_PROVIDER)
                        || locMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) == null
                    ) 
                && Geo.isProviderEnabled(LocationManager.GPS_PROVIDER, settings, resources)) {
            // With only receiver classes registered, a real device uses the passive provider,
            // which gets fixes other apps request. GPS is requested directly when a
            // LocationListener exists or on an emulator.
            if (! inForeground() && ! BaseApp.IS_EMULATOR) {
                startListening(LocationManager.PASSIVE_PROVIDER);
            } else {
                startListening(LocationManager.GPS_PROVIDER);
            }
        }

    }

    /**
     * Clears receiver classes and name listeners but keeps locationListeners, then removes every
     * provider registration.
     */
    static public void stopUpdates(Context ctx) {
        locationReceivers.clear();
        nameListeners.clear();
        getInstance(ctx.getApplicationContext()).stopListening();
    }
    static public void stopUpdates(Context ctx, Object listener) {
        if (DOLOG.value) Log.d(TAG, "stopUpdates: " + listener );
        if (listener instanceof LocationListener) {
            locationListeners.remove((LocationListener)listener);
            getInstance(ctx.getApplicationContext()).stopUpdatesIfEmpty();
        } else if (listener instanceof Class<?>
                && BroadcastReceiver.class.isAssignableFrom((Class<?>)listener)) {
            locationReceivers.remove((Class<? extends BroadcastReceiver>) listener);
            getInstance(ctx.getApplicationContext()).stopUpdatesIfEmpty();
        }
        if (listener instanceof ReverseGeocodeListener) {
            synchronized (nameListeners) {
                nameListeners.remove((ReverseGeocodeListener) listener);
            }
        }
    }
    /**
     * Nothing changes while LocationListeners remain. With only receivers left, an active GPS
     * registration is dropped and startUpdates chooses again, which then picks passive listening
     * and the 15-minute interval. With neither left, all updates stop.
     */
    private void stopUpdatesIfEmpty() {
        if (locationListeners.isEmpty()) {
            if (locationReceivers.isEmpty()) {
                stopListening();
            } else
            if (listeningTo.contains(LocationManager.GPS_PROVIDER)) {
                stopListening();
                startUpdates();
            }
        }
    }

    public static SharedPreferences getPrivateSharedPrefs(Context ctx) {
        return BaseApp.getSharedPrefs(ctx);
    }
    
    /**
     * Must run after the constructor, because it needs appContext and registers this as the base
     * class's name listener before any geocoding.
     */
    private void init() {
        locMgr = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        super.setNameListener(this);
        settings = getPrivateSharedPrefs(appContext);
        // The stored fix is loaded first, so isBetterLocation compares the system's last known
        // fixes against it.
        loadLocation(appContext, settings, this);
        if (hasLocation()) {
            loadName(); // loads cached name
        }

        // providers in preference order, each with the permission it needs
        String[] loc_providers = { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };
        // Network needs coarse permission and GPS needs fine; a provider without its permission is
        // skipped.
        String[] loc_permissions = { permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION };
        Resources res = appContext.getResources();
        Location loc = null;
        PackageManager packageManager = appContext.getPackageManager();
        for (int i = 0; i < loc_providers.length; i++) {
            if (Geo.isProviderEnabled(loc_providers[i], settings, res)) {
                if (DOLOG.value) Log.d(TAG, "Location provider: " + loc_providers[i]);
                if (packageManager.checkPermission(loc_permissions[i], appContext.getPackageName()) == PackageManager.PERMISSION_DENIED) {
                    if (DOLOG.value) Log.w(TAG, "App doesn't have permission " + loc_permissions[i]);
                    continue;
                }
                try {
                    loc =  locMgr.getLastKnownLocation(loc_providers[i]);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "System does not support provider: " + loc_providers[i]);
                    continue;
                }
                // Providers are tried in order and the loop stops at the first fix better than the
                // stored one. For example, if the network fix is not better, loc is reset to null
                // and the GPS fix is tried; if both qualify, network wins.
                if (loc == null) {
                    Log.w(TAG, "Unable to acquire location from " + loc_providers[i]);
                }
                else if (isBetterLocation(loc)) {
                    if (DOLOG.value) Log.d(TAG, "Location acquired from "+loc_providers[i]+": "+loc.getLatitude()+ ","+loc.getLongitude() );
                    break;
                }
                loc = null;
            }
        }
        if (loc != null) {
            // For a new place, the cached name is cleared and saved empty before the fix is set.
            // Resetting geocodingFailed lets getName try again.
            if ( ! Geo.isSameLocation(this, loc)) {
                if (DOLOG.value) Log.i(TAG, "Significant location change detected in DeviceLocation.init()");
                super.clearName();
                super.geocodingFailed = false;
                DeviceLocation.saveName(settings, this);
            }
            setLocation(loc);
            broadcastLocation();
        }
        // Reverse geocoding runs only when no cached name was loaded.
        if (hasLocation() && ! hasName()) {
            getName(appContext);
        }
    }

    @Override
    public void onReverseGeocodeCompletion(Context ctx, String placename) {
        if (DOLOG.value) Log.d(TAG, "onReverseGeocodeCompletion: " + placename);
        // After a failed geocode the name fields are cleared, so the saved and broadcast name is
        // empty rather than partial.
        if (super.geocodingFailed) {
            super.clearName();
        }
        DeviceLocation.saveName(settings, this);
        broadcastName(ctx);
    }

    private void stopListening() {
        if (DOLOG.value) Log.d(TAG, "stopListening");
        // This Intent must match the one in startListening (same component, action and request
        // code 0). Only then does PendingIntent.getBroadcast return the registered PendingIntent
        // for removeUpdates to cancel. Exceptions are ignored so that listeningTo is still
        // cleared.
        Intent intent = new Intent(appContext, DeviceLocationReceiver.class);
        intent.setAction(appContext.getPackageName() + ".action.GEO_LOCATION_CHANGE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, 0);
        try {
            locMgr.removeUpdates(pendingIntent);
        } catch (Exception e) {
        }
        listeningTo.clear();
    }

    /**
     * Returns false only when registration throws; a provider already listened to counts as
     * success.
     */
    private boolean startListening(String provider) {
        boolean retval = true;
        try {
            if ( ! listeningTo.contains(provider)) {
                if (DOLOG.value) Log.i(TAG, "startListening enabling BroadcastReceiver for " + provider);
                long refresh_time;
                // less frequent location updates in the background
                if (inForeground()) {
                    refresh_time = 60000;
                } else {
                    refresh_time = 900000;
                }
                Intent intent = new Intent(appContext, DeviceLocationReceiver.class);
                intent.setAction(appContext.getPackageName() + ".action.GEO_LOCATION_CHANGE");
                PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, 0);
                locMgr.requestLocationUpdates(provider, refresh_time, Geo.REFRESH_DISTANCE, pendingIntent);
                listeningTo.add(provider);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            retval = false;
            // Removing the provider lets a later call try registering it again.
            listeningTo.remove(provider);
        }
        return retval;
    }

    /**
     * Called by DeviceLocationReceiver. setLocation persists the coordinates before the name is
     * cleared and saved. Listeners get the new coordinates at once; the placename follows later
     * through onReverseGeocodeCompletion.
     */
    void receiveLocation(Location loc) {
        if (isBetterLocation(loc) && ! Geo.isSameLocation(this, loc)) {
            if (DOLOG.value) Log.i(TAG, "Significant location change detected in DeviceLocation.receiveLocation()");
            setLocation(loc);
            super.clearName();
            super.geocodingFailed = false;
            DeviceLocation.saveName(settings, this);
            broadcastLocation();
            getName(appContext);
        } else {
            if (DOLOG.value) Log.d(TAG, "receiveLocation declined change");
        }
    }

    private void broadcastLocation() {
        if (DOLOG.value) Log.d(TAG, "broadcastLocation: " + (hasLocation() ?
                String.format("%f, %f", getLatitude(), getLongitude()) : "null"));
        // A copy is iterated so that a listener that throws can be removed from the set mid-loop;
        // such a listener is dropped for good.
        for (Iterator<LocationListener> it = new ArrayList<LocationListener>(locationListeners).iterator(); it.hasNext();) {
            LocationListener ll = it.next();
            try {
                ll.onLocationChanged(getLocation());
            } catch (Exception e) {
                e.printStackTrace();
                locationListeners.remove(ll);
            }
        }
        String changeAction = appContext.getPackageName() + ".action.GEO_LOCATION_CHANGE";
        for (Iterator<Class<? extends BroadcastReceiver>> it = locationReceivers.iterator(); it.hasNext();) {
            Class<? extends BroadcastReceiver> brc = it.next();
            Intent intent = new Intent(changeAction, null, appContext, brc);
            intent.putExtra("location", getLocation());
            try {
                // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent,
                // so each receiver gets the current location. A receiver whose send is canceled is
                // removed through the iterator.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                pendingIntent.send();
            } catch (CanceledException e) {
                e.printStackTrace();
                it.remove();
            }
        }
    }

    // pass the current placename to all name listeners
    public void broadcastName(Context ctx) {
        if (DOLOG.value) Log.d(TAG, "broadcastLocation: " + (hasLocation() ?
                String.format("%f, %f", getLatitude(), getLongitude()) : "null"));
        // Sends the inherited placename; a listener that throws is logged and kept, unlike
        // location listeners.
        synchronized (nameListeners) {
            for (Iterator<ReverseGeocodeListener> it = nameListeners.iterator(); it.hasNext();) {
                ReverseGeocodeListener nl = it.next();
                try {
                    nl.onReverseGeocodeCompletion(ctx, placename);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }    
        }
    }
    
    // disallow use of base class listener
    @Override
    public final void setNameListener(ReverseGeocodeListener ll) {
        // A final no-op, so the only name listener stays the one init set through
        // super.setNameListener.
        ;
    }

    @Override
    public Location getLocation() {
        // Time and accuracy come from this class's fields, so the returned fix carries the values
        // recorded by setLocation.
        Location ret = super.getLocation();
        if (ret != null) {
            ret.setAccuracy(accuracy);
            ret.setTime(time);
        }
        return ret;
    }

    @Override
    public void setLocation(Location loc) {
        super.setLocation(loc);
        // Each non-null fix is written to preferences at once. A null clears the fix in memory but
        // leaves the stored values.
        if (loc != null) {
            time = loc.getTime();
            accuracy = loc.getAccuracy();
            saveLocation(settings, loc);
        } else {
            clearLocation();
        }
    }

    @Override
    public void clearLocation() {
        super.clearLocation();
        time = 0;
        accuracy = Float.MAX_VALUE;
    }

    /**
     * Load a location from SharedPreferences in the form of a provider and 
     * a decimal latitude/longitude.
     * 
     * @param settings      The place to find the location settings
     * @param here          The Geo.NamedLocation that the loaded location should 
     *                      be copied into
     */
    static public void loadLocation(Context ctx, SharedPreferences settings,
            NamedLocation here) {
        // 999 stands for a missing or unparsable coordinate and is outside any valid latitude or
        // longitude.
        double lat = 999;
        try { lat = Double.parseDouble(settings.getString("latitude", "999")); } catch (Exception ex) { }
        double lng = 999;
        try { lng = Double.parseDouble(settings.getString("longitude", "999")); } catch (Exception ex) { }
        String provider = null;
        if (lat != 999 && lng != 999) {
            if (DOLOG.value) Log.v(TAG, "loaded location from preference: " + lat + ", " + lng);
            provider = settings.getString("provider", "prefs");
            Resources res = ctx.getResources();
           // If the stored provider is enabled, "manual" is kept and anything else becomes
           // "prefs". If it is disabled but manual is enabled, the fix is labeled "manual".
           // Otherwise it is dropped. For example, "gps" with GPS disabled and manual enabled
           // loads as "manual".
           if (Geo.isProviderEnabled(provider, settings, res)) {
               if ( ! provider.equals("manual")) provider = "prefs";
            } else
            if (Geo.isProviderEnabled("manual", settings, res)) {
                provider = "manual";
            } else {
                lat = lng = 999;
            }
        }
        try {
            if (lat != 999 && lng != 999) {
                here.setLocation(Geo.newLocation(lat, lng, provider));
            }
        } catch (NullPointerException ne) {
            lat = lng = 999;
        }
        if (lat == 999 || lng == 999) here.clearLocation();
        if (DOLOG.value) Log.d(TAG, "loadLocation: " + (here.hasLocation() ? 
                String.format("%f, %f", here.getLatitude(), here.getLongitude()) : "null"));
    }

    /**
     * Uses the older single "placename" string when present, otherwise the separate fields written
     * by saveName.
     */
    private void loadName() {
        if (DOLOG.value) Log.d(TAG, "loadName");
        clearName();
        if ( ! settings.contains("placename")) {
            setLocality(settings.getString("locality", null));
            setAdminArea(settings.getString("adminArea", null));
            setCountryCode(settings.getString("countryCode", null));
            setCountryName(settings.getString("countryName", null));
        } else {
            // The string is split on comma plus space. For example, "Springfield, IL, USA" gives
            // locality Springfield, admin area IL and country code US.
            String[] tmp = settings.getString("placename", "").split(", ");
            switch (tmp.length) {
            case 1:
                setLocality(tmp[0]);
                break;
            case 2:
                // Handle compatibility with older format:
                // locality, lat/lon in decimal degrees
                Resources res = appContext.getResources();
                // Two parts that both end in a degree sign plus a hemisphere abbreviation are
                // coordinates, and the name is left empty. Otherwise the second part is a
                // two-letter country code, "USA" (mapped to US) or an admin area; for example,
                // "Paris, FR" gives country code FR.
                if ( ! (tmp[0].endsWith(Geo.DEGREE_SYMBOL + res.getString(R.string.north_abbrev)) 
                            || tmp[0].endsWith(Geo.DEGREE_SYMBOL + res.getString(R.string.south_abbrev)))
                        || ! (tmp[1].endsWith(Geo.DEGREE_SYMBOL + res.getString(R.string.east_abbrev)) 
                                || tmp[1].endsWith(Geo.DEGREE_SYMBOL + res.getString(R.string.west_abbrev)))) {
                    setLocality(tmp[0]);
                    if (tmp[1].length() == 2) {
                        setAdminArea(null);
                        setCountryCode(tmp[1]);
                        setCountryName(null);
                    } else if (tmp[1].equals("USA")) {
                        setAdminArea(null);
                        setCountryCode("US");
                        setCountryName(null);
                    } else {
                        setAdminArea(tmp[1]);
                        setCountryCode(null);
                        setCountryName(null);
                    }
                }
                break;
            // Parts beyond the third are ignored.
            case 3: default:
                setLocality(tmp[0]);
                setAdminArea(tmp[1]);
                if (tmp[2].length() == 2) {
                    setCountryCode(tmp[2]);
                    setCountryName(null);
                } else if (tmp[2].equals("USA")) {
                    setCountryCode("US");
                    setCountryName(null);
                } else {
                    setCountryCode(null);
                    setCountryName(tmp[2]);
                }
            }
        }
        if (DOLOG.value) Log.d(TAG, "loadName completed: " + super.getName(null));        
    }
    
    /**
     * Delete a stored location
     * 
     * @param settings      The place to find the location settings
     */
    static public void deleteLocation(SharedPreferences settings) {
        if (DOLOG.value) Log.d(TAG, "deleteLocation" );
        // The placename fields are left in place.
        Editor editor = settings.edit()
            .remove("provider")
            .remove("latitude")
            .remove("longitude");
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * Save a location to SharedPreferences in the form of a provider and 
     * a decimal latitude/longitude.
     * 
     * @param settings      The place to write the location settings
     * @param where         The Location object to save
     */
    static private void saveLocation(SharedPreferences settings,
            Location where) {
        if (DOLOG.value) Log.d(TAG, "saveLocation: "+where.getLatitude()+", "+where.getLongitude());

        Editor editor = settings.edit();
        editor.putString("provider", where.getProvider());
        editor.putString("latitude", String.valueOf(where.getLatitude()));
        editor.putString("longitude", String.valueOf(where.getLongitude()));
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * Stores the placename fields of an Address, replacing any legacy placename.
     * 
     * @param settings      The place to write the location settings
     * @param where         The Address object to save
     */
    static private void saveName(SharedPreferences settings, Address where) {
        if (DOLOG.value) Log.d(TAG, "saveName: " + where.getLocality());
        // Removing "placename" makes loadName read the separate fields from then on.
        Editor editor = settings.edit()
            .putString("locality", where.getLocality())
            .putString("adminArea", where.getAdminArea())
            .putString("countryCode", where.getCountryCode())
            .putString("countryName", where.getCountryName())
            .remove("placename");
        SharedPreferencesCompat.apply(editor);
    }

    private boolean inForeground() {
        // Only LocationListeners count; registered receiver classes alone are treated as
        // background.
        return ! locationListeners.isEmpty();
    }
    
    /**
     * Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @return          true if this Location is better than the current location, otherwise false
     */
    private boolean isBetterLocation(Location location) {
        if (location == null) {
            // A null location is never better than any location
            return false;
        } else if ( ! hasLocation()) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta;
        int accDelta;
        // A new fix is significantly newer or older outside a window of 200 ms when logging is on,
        // 120000 ms (2 minutes) with a LocationListener, and 900000 ms otherwise.
        long significantTimeDelta = DOLOG.value ? 20*10 : inForeground() ? 120000 : 900000;
        boolean isSignificantlyNewer = (location.getTime() - time) > significantTimeDelta;
        boolean isSignificantlyOlder = (timeDelta = (location.getTime() - time)) < -significantTimeDelta;
        boolean isNewer = timeDelta > 0;

        // If the new location is significantly newer than the current one, use it
        if (isSignificantlyNewer) {
            return true;
        }
        // If the new location is significantly older, it must be worse
        else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        boolean isMoreAccurate = (accDelta = (int) (location.getAccuracy() - accuracy)) < 0;
        boolean isLessAccurate = accDelta > 0;
        boolean isSignificantlyLessAccurate = accDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = Geo.isSameProvider(location.getProvider(), getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        boolean isBetterLocation = 
               isMoreAccurate
            || isNewer && ! isLessAccurate
            || isNewer && ! isSignificantlyLessAccurate && isFromSameProvider;
        return isBetterLocation;
    }
}
