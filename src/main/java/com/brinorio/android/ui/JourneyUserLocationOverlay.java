package com.brinorio.android.ui;

import com.mapbox.mapboxsdk.overlay.GpsLocationProvider;
import com.mapbox.mapboxsdk.overlay.UserLocationOverlay;

/**
 * Draws the user's location on a CustomMapbox. The locations are passed in through
 * onLocationChanged by the owner of the map; the overlay's own provider is never started.
 */
public class JourneyUserLocationOverlay extends UserLocationOverlay {

	public JourneyUserLocationOverlay(CustomMapbox mapView) {
		super(new GpsLocationProvider(mapView.getContext()), mapView);
	}

	/**
	 * Always true, so the locations passed in are drawn without enableMyLocation, which would
	 * start the provider.
	 */
	@Override
	public boolean isMyLocationEnabled() {
		return true;
	}
}
