// A stand-in for Play services' LocationServices (Play services cannot run here): the fused location API
// hands each request on to Android's LocationManager, on the provider that suits the request's priority.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
  public static final Object API = new Object();

  public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

  public static class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> requests =
        new HashMap<LocationListener, android.location.LocationListener>();

    /**
     * Does not check that the client is connected, unlike Play services, which throws when it is
     * not; updates come from the one LocationManager provider that best matches the criteria,
     * whether or not it is enabled.
     */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                    final LocationListener listener) {
      removeLocationUpdates(client, listener);
      Criteria criteria = new Criteria();
      if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
      } else {
        criteria.setPowerRequirement(Criteria.POWER_LOW);
      }
      android.location.LocationListener updates = listener::onLocationChanged;
      requests.put(listener, updates);
      LocationManager manager = locationManager(client);
      manager.requestLocationUpdates(manager.getBestProvider(criteria, false), request.interval, 0,
          updates, Looper.getMainLooper());
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
      android.location.LocationListener updates = requests.remove(listener);
      if (updates != null) {
        locationManager(client).removeUpdates(updates);
      }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
      return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
  }
}
