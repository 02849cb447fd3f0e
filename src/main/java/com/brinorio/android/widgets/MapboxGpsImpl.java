/*
 * Shows the device's position on a map whose touch input is turned off, and keeps the best recent
 * GPS fix as the widget's value. Fixes come from a BasicLocationSource that is activated in the
 * constructor and on resume and deactivated on pause. Each fix is converted to the scripting
 * Location type and kept only if it beats the current one and is under two minutes old; it is then
 * written to the item's binding through update and reported to the onChange script through the
 * environment's queue. The map centres on the first better fix and animates to later ones, and two
 * buttons zoom in and out through the map controller.
 */
package com.brinorio.android.widgets;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brinorio.Evaluable;
import com.brinorio.TypeConversionException;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.impl.BasicLocationSource;
import com.brinorio.android.ui.CustomMapbox;
import com.brinorio.android.ui.JourneyUserLocationOverlay;
import com.brinorio.log.Logger;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.ui.GpsItem;
import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Simple widget that displays a GPS location on a map.
 */
public class MapboxGpsImpl extends InputWidget<GpsItem> {
  public static final Logger log = Logger.get("MapboxGpsImpl");

  private CustomMapbox map;
  private JourneyUserLocationOverlay overlay;
  /**
   * True until the map has been centred once; afterwards it animates to new fixes instead of
   * jumping.
   */
  private boolean firstLocation = true;

  /**
   * The most recent best location
   */
  private com.brinorio.data.Location currentLocation;

  /**
   * The listener to add and remove from the location source
   */
  private LocationListener listener = new LocationListener() {
    @Override
    public void onLocationChanged(Location location) {
      // Each fix from the location source goes through the same filtering in updateLocation.
      updateLocation(location);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }
  };

  /**
   * The source of location information
   */
  private BasicLocationSource source;

  /**
   * Construct a new widget and start listening for locations
   */
  public MapboxGpsImpl(WidgetEnvironment environment, GpsItem item) {
    super(environment, item);
    this.source = new BasicLocationSource(getContext());
    // Listening starts before any view exists, which is why updateLocation checks map and overlay
    // for null.
    source.activate(listener);
  }

  @Override
  public void constructView(ViewGroup container) {
    super.constructView(container);
    setView(inflateFormComponent(container, R.layout.form_mapbox));
  }

  @Override
  public void setView(View view) {
    super.setView(view);

    map = (CustomMapbox) view.findViewById(R.id.mapview);
    // Set our start zoom
    map.setZoom(14f);
    map.setTouchEnabled(false);
    // The overlay draws the user's position and is fed raw Android locations in updateLocation.
    overlay = new JourneyUserLocationOverlay(map);
    map.addOverlay(overlay);


    Button buttonZoomIn = (Button) view.findViewById(R.id.button_zoom_in);
    Button buttonZoomOut = (Button) view.findViewById(R.id.button_zoom_out);

    buttonZoomIn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        map.getController().zoomIn(true);
      }
    });

    buttonZoomOut.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        map.getController().zoomOut(true);
      }
    });

  }

  /**
   * Update the location displayed and stored
   */
  private void updateLocation(Location location) {
    com.brinorio.data.Location newLocation = fromAndroidLocation(location);
    if (newLocation.isBetterThan(currentLocation)) {
      // For example, a fix taken three minutes ago can beat the current one yet is neither stored
      // nor reported, although the map still moves to it below.
      if (isRecentEnough(newLocation)) {
        currentLocation = newLocation;
        updateAndValidate();

        if (map != null && overlay != null) {
          // The overlay receives the raw Android location, not the converted one.
          overlay.onLocationChanged(location, null);
        }

        notifyListeners(newLocation);
      }

      if (map != null) {
        // The first better fix snaps the map centre there; later ones animate.
        if (firstLocation) {

          map.setCenter(new LatLng(location.getLatitude(), location.getLongitude()));
          firstLocation = false;

        } else {
          map.getController().animateTo(new LatLng(location.getLatitude(), location.getLongitude()));
        }
      }
    }
  }

  @Override
  public boolean update(Evaluable scope) throws TypeConversionException {
    // Only notify the system if the input can change
    if (isWritable()) {
      // The binding receives currentLocation, which stays null until a fix has been accepted.
      scope.evaluate(item.getBinding(), currentLocation);
      return true;
    }
    return false;
  }

  private void notifyListeners(com.brinorio.data.Location location) {
    String onChange = item.getOnChange();
    if (onChange != null) {
      // Each update is queued under the key "gps" with the new location as the call's argument.
      environment.queueOne("gps", new FunctionCall(onChange, location));
    }
  }

  @Override
  public void refresh(Evaluable scope) {
    super.refresh(scope);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stops location updates while paused; onResume activates the same listener again.
    source.deactivate();
  }

  @Override
  public void onResume() {
    super.onResume();
    source.activate(listener);
  }

  /**
   * Returns true if the time stamp is within two minutes of the current time
   */
  private static boolean isRecentEnough(com.brinorio.data.Location location) {
    // 120000 ms is two minutes; a fix 90 seconds old gives 90000 and passes, and a timestamp ahead
    // of the clock gives a negative difference and also passes.
    return (System.currentTimeMillis() - location.getTimestamp()) < 120000;
  }

  /**
   * Convert an Android location object into a simpler form suitable for scripts.
   */
  private static com.brinorio.data.Location fromAndroidLocation(android.location.Location location) {
    // Missing altitude or accuracy becomes NaN, and the fifth value is always NaN.
    return location == null ? null : new com.brinorio.data.Location(
        location.getLatitude(),
        location.getLongitude(),
        location.hasAltitude() ? (float)location.getAltitude() : Float.NaN,
        location.hasAccuracy() ? (float)location.getAccuracy() : Float.NaN,
        Float.NaN,
        location.getTime());
  }
}
