package com.brinorio.android.impl;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;

import com.brinorio.log.Logger;

/**
 * Locations from Android's GPS and network providers, whichever are enabled, for one listener at
 * a time.
 */
public class BasicLocationSource {
    private static final Logger log = Logger.get("BasicLocationSource");

    private static final String[] PROVIDERS = new String[] { LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER };
    private static final long MIN_TIME = 1000L;

    private final LocationManager locationManager;
    private LocationListener listener;

    public BasicLocationSource(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Sends the listener every location update until deactivate. Must be called on a thread with
     * a looper, such as the main thread.
     */
    public void activate(LocationListener listener) {
        deactivate();
        this.listener = listener;
        try {
            for (String provider : PROVIDERS) {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, MIN_TIME, 0, listener);
                }
            }
        } catch (SecurityException e) {
            log.warn("No permission to read the location", e);
        }
    }

    /** Stops the updates to the listener. */
    public void deactivate() {
        if (listener != null) {
            locationManager.removeUpdates(listener);
            listener = null;
        }
    }
}
