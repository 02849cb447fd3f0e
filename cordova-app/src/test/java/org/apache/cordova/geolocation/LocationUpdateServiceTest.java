/*
 * Robolectric tests of LocationUpdateService. Started with configuration extras, it runs in the
 * foreground with a notification and sends GPS fixes as local broadcasts no more often than the
 * configured interval, beeping once per fix in debug mode. The helpers register a receiver that
 * collects the broadcast locations and feed simulated fixes to the shadow LocationManager. They
 * drain the main looper so each fix reaches the service before the next check.
 */
package org.apache.cordova.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class LocationUpdateServiceTest {
  final Context context = RuntimeEnvironment.getApplication();
  final ShadowLocationManager gps = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
  final List<Location> broadcast = new ArrayList<>();

  void listen() {
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        broadcast.add(intent.getParcelableExtra(LocationUpdateService.LOCATION_CHANGED_BROADCAST_LOCATION_KEY));
      }
    }, new IntentFilter(LocationUpdateService.LOCATION_CHANGED_BROADCAST_ACTION));
  }

  void fix(double lat, double lon, long seconds) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(lon);
    // The fix's time is set on the elapsed-realtime clock in nanoseconds, so 100 becomes
    // 100,000,000,000.
    location.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(seconds));
    gps.simulateLocation(location);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void broadcastsEachFixAtTheIntervalWhileInForeground() {
    listen();
    Intent config = new Intent(context, LocationUpdateService.class)
        .putExtra(LocationUpdateService.CONFIGURATION_UPDATE_INTERVAL_MS, 10000)
        .putExtra(LocationUpdateService.CONFIGURATION_ENABLE_HIGH_ACCURACY, true)
        .putExtra(LocationUpdateService.CONFIGURATION_DEBUG_MODE_KEY, true)
        .putExtra(LocationUpdateService.CONFIGURATION_NOTIFICATION_TITLE, "Tracking");
    // Creates the service and delivers the configuration through onStartCommand with flags 0 and
    // start id 1.
    ServiceController<LocationUpdateService> service =
        Robolectric.buildService(LocationUpdateService.class, config).create().startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idle();

    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals("Tracking", shadowOf(notification).getContentTitle());
    // The title comes from the configuration, while the body text is fixed.
    assertEquals("Background GPS tracking is running.", shadowOf(notification).getContentText());

    fix(-33.9, 18.4, 100);
    fix(-33.8, 18.5, 105); // sooner than the interval
    fix(-33.7, 18.6, 110);
    // The fixes come at 100, 105 and 110 s with a 10 s interval. The fix at 105 is only 5 s after
    // the broadcast one and is dropped, while 110 is 10 s after it and passes. So the gap is
    // counted from the last broadcast fix, not the last received one.
    assertEquals(2, broadcast.size());
    assertEquals(-33.9, broadcast.get(0).getLatitude(), 1e-9);
    assertEquals(18.6, broadcast.get(1).getLongitude(), 1e-9);
    assertEquals(2, ShadowToneGenerator.getPlayedTones().size()); // the debug beep, once per fix

    service.destroy();
    // After destroy the service no longer listens, so this later fix adds no broadcast.
    fix(-33.6, 18.7, 200);
    assertEquals(2, broadcast.size());
    assertTrue(shadowOf(service.get()).isForegroundStopped());
  }

  @Test
  public void stickyRestartWithoutIntentUsesTheDefaults() {
    LocationUpdateService service = Robolectric.buildService(LocationUpdateService.class).create().get();
    // A null intent is what a system restart of a sticky service delivers, and with no extras the
    // default title is used.
    assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("GPS Tracking", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
  }
}
