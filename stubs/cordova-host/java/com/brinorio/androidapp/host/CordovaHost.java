package com.brinorio.androidapp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import com.brinorio.androidapp.MainActivity;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.geolocation.LocationUpdateService;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Cordova app's start command: starts its launcher activity under Robolectric, prints the page it shows,
 * then takes commands from standard input (not a test: surefire does not pick this name up).
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHost {
  public static void main(String[] args) {
    Result result = new JUnitCore().run(CordovaHost.class);
    for (Failure failure : result.getFailures()) {
      System.out.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1); // Robolectric leaves non-daemon threads behind
  }

  private final Context context = RuntimeEnvironment.getApplication();
  private ActivityController<MainActivity> app;
  private ServiceController<LocationUpdateService> location;
  private int startId;
  private int broadcasts;

  @Test
  public void run() throws Exception {
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        Location l = intent.getParcelableExtra(LocationUpdateService.LOCATION_CHANGED_BROADCAST_LOCATION_KEY);
        broadcasts++;
        System.out.println("location broadcast: " + l.getLatitude() + " " + l.getLongitude());
      }
    }, new IntentFilter(LocationUpdateService.LOCATION_CHANGED_BROADCAST_ACTION));
    start();
    System.out.println("commands: setActive <path|null>, loadActive, restart, reinstall, "
        + "location start [interval ms], fix <lat> <lon>, location stop, quit");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
      try {
        command(line.trim().split("\\s+"));
      } catch (RuntimeException e) {
        System.out.println("error: " + e);
      }
    }
  }

  private void command(String[] words) throws Exception {
    String name = words[0] + (words[0].equals("location") && words.length > 1 ? " " + words[1] : "");
    if (name.equals("setActive")) {
      plugin("setActive", words[1].equals("null") ? "[null]" : new JSONArray().put(words[1]).toString());
    } else if (name.equals("loadActive")) {
      plugin("loadActive", "[]");
      shows();
    } else if (name.equals("restart")) {
      app.pause().stop().destroy();
      start();
    } else if (name.equals("reinstall")) {
      shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
          .lastUpdateTime = System.currentTimeMillis();
      app.pause().stop().destroy();
      start();
    } else if (name.equals("location start")) {
      Intent config = new Intent(context, LocationUpdateService.class)
          .putExtra(LocationUpdateService.CONFIGURATION_ENABLE_HIGH_ACCURACY, true);
      if (words.length > 2) {
        config.putExtra(LocationUpdateService.CONFIGURATION_UPDATE_INTERVAL_MS, Integer.parseInt(words[2]));
      }
      location = Robolectric.buildService(LocationUpdateService.class, config).create().startCommand(0, ++startId);
      idle();
      Notification n = shadowOf(location.get()).getLastForegroundNotification();
      System.out.println("notification: " + shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
    } else if (name.equals("fix")) {
      Location l = new Location(LocationManager.GPS_PROVIDER);
      l.setLatitude(Double.parseDouble(words[1]));
      l.setLongitude(Double.parseDouble(words[2]));
      l.setTime(System.currentTimeMillis());
      l.setElapsedRealtimeNanos(System.nanoTime());
      int before = broadcasts;
      shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
      idle();
      if (broadcasts == before) {
        System.out.println("no broadcast (service stopped, or sooner than its interval)");
      }
    } else if (name.equals("location stop") && location != null) {
      location.destroy();
      location = null;
      System.out.println("location updates stopped");
    } else {
      System.out.println("unknown command");
    }
  }

  private void start() {
    app = Robolectric.buildActivity(MainActivity.class).setup();
    idle();
    shows();
  }

  private CordovaWebView appView() {
    return ReflectionHelpers.getField(app.get(), "appView");
  }

  /** What the web app's cordova.exec(..., "AppSwitcher", action, args) does on the native side. */
  private void plugin(String action, String args) {
    appView().getPluginManager().exec("AppSwitcher", action, "host", args);
    idle();
  }

  private void shows() {
    System.out.println("shows: " + shadowOf((WebView) appView().getView()).getLastLoadedUrl());
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
