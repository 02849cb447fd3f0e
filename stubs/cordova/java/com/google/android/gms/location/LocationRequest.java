// A stand-in for Play services' LocationRequest (Play services cannot run here): the priority
// and interval that the stand-in FusedLocationApi asks of Android's LocationManager.
package com.google.android.gms.location;

public class LocationRequest {
  public static final int PRIORITY_HIGH_ACCURACY = 100;
  public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

  int priority = PRIORITY_BALANCED_POWER_ACCURACY;
  long interval = 3600000;

  public static LocationRequest create() {
    return new LocationRequest();
  }

  public LocationRequest setPriority(int priority) {
    this.priority = priority;
    return this;
  }

  public LocationRequest setInterval(long millis) {
    this.interval = millis;
    return this;
  }

  /** Fixes come from this device's provider alone, shared with no other app, so never faster than the interval. */
  public LocationRequest setFastestInterval(long millis) {
    return this;
  }
}
