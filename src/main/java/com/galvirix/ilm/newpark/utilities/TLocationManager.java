package com.galvirix.ilm.newpark.utilities;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.galvirix.ilm.newpark.fleet_driver.utilities.TLog;

/**
 * Current device location from the GPS or network provider of Android's LocationManager.
 */
public class TLocationManager {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private static TLocationManager instance;
    private Context context;
    private LocationManager locationManager;
    private boolean updatesRequested = false;

    /**
     * Receives nothing itself: requesting updates keeps the providers' last known fixes fresh.
     */
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private TLocationManager(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Made again only when the application context changes, otherwise one instance;
     * callers without a context (a fragment never attached) get the one made before.
     */
    public static TLocationManager getInstance(Context context) {
        if (context != null && (instance == null || instance.context != context.getApplicationContext())) {
            instance = new TLocationManager(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isLocationOn() {
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider))
                return true;
        }
        return false;
    }

    /**
     * The newer of the GPS and network last known fixes that location permission allows, or null
     * when there is none.
     */
    public Location getCurrentLocation() {
        Location best = null;
        boolean requested = false;
        for (String provider : PROVIDERS) {
            // Each provider is tried on its own: approximate permission allows the network
            // provider and refuses GPS.
            try {
                if (!updatesRequested && locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, 10000, 0, listener, Looper.getMainLooper());
                    requested = true;
                }
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            } catch (SecurityException e) {
                TLog.e("TLocationManager", "Location permission missing: " + e.getMessage());
            }
        }
        updatesRequested = updatesRequested || requested;
        return best;
    }
}
