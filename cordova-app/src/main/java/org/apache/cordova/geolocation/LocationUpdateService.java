/*
 * Started service that asks the Google Play services fused location provider for periodic
 * locations and rebroadcasts each one inside the app through LocalBroadcastManager. onCreate
 * builds the API client and an empty request. Each onStartCommand reads settings from the start
 * intent's extras, applies priority and intervals to the request, connects, and can promote the
 * service to the foreground with a notification. Updates are requested only once onConnected
 * fires, and onDestroy removes them and disconnects. Receivers register for
 * LOCATION_CHANGED_BROADCAST_ACTION and read the Location under
 * LOCATION_CHANGED_BROADCAST_LOCATION_KEY.
 */
package org.apache.cordova.geolocation;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Location updates service.
 * <p>
 * Requests location updates from Google Play services and broadcasts them locally.
 */
public class LocationUpdateService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {


    private static final String TAG = LocationUpdateService.class.getSimpleName();

    /**
     * Keys of the start-intent extras read by loadConfiguration; callers put values under these
     * names when starting the service.
     */
    public static final String CONFIGURATION_UPDATE_INTERVAL_MS =
            "org.apache.cordova.geolocation.LocationUpdateService." +
                    "CONFIGURATION_UPDATE_INTERVAL_MS";

    public static final String CONFIGURATION_DEBUG_MODE_KEY =
            "org.apache.cordova.geolocation.LocationUpdateService." +
                    "CONFIGURATION_DEBUG_MODE_KEY";

    public static final String CONFIGURATION_ENABLE_HIGH_ACCURACY =
            "org.apache.cordova.geolocation.LocationUpdateService." +
                    "CONFIGURATION_ENABLE_HIGH_ACCURACY";

    public static final String CONFIGURATION_STAY_IN_FOREGROUND =
            "org.apache.cordova.geolocation.LocationUpdateService." +
                    "CONFIGURATION_STAY_IN_FOREGROUND";

    public static final String CONFIGURATION_NOTIFICATION_TEXT =
            "org.apache.cordova.geolocation.LocationUpdateService." +
                    "CONFIGURATION_NOTIFICATION_TEXT";

    public static final String CONFIGURATION_NOTIFICATION_TITLE =
            "org.apache.cordova.geolocation.LocationUpdateService." +
                    "CONFIGURATION_NOTIFICATION_TITLE";

    // Constants
    public static final String LOCATION_CHANGED_BROADCAST_LOCATION_KEY =
            "org.apache.cordova.geolocation.LocationUpdateService." +
                    "LOCATION_CHANGED_BROADCAST_LOCATION_KEY";
    /**
     * Action and extra key of the local broadcast sent for every new location.
     */
    public static final String LOCATION_CHANGED_BROADCAST_ACTION =
            "org.apache.cordova.geolocation.LocationUpdateService." +
                    "LOCATION_CHANGED_BROADCAST_ACTION";

    // Constants
    public static final int DEFAULT_UPDATE_INTERVAL_MS = 60000;
    /**
     * Request code passed to startResolutionForResult when Play services offers a resolution for a
     * failed connection.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;

    /**
     * Defaults until the first start; loadConfiguration resets the first four on every start, but
     * the notification title and text keep their last values when an intent omits them.
     */
    private Boolean enableHighAccuracy = false;
    private Integer updateInterval = DEFAULT_UPDATE_INTERVAL_MS;
    private Boolean debugMode = false;
    private Boolean stayInForeground = false;
    private String notificationTitle = "GPS Tracking";
    private String notificationText = "Background GPS tracking is running.";


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Building does not connect; connect() is called from onStartCommand.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // Priority and intervals are set on this shared request in onStartCommand, before
        // connecting.
        locationRequest = LocationRequest.create();
    }


    private void connect() {
        Log.d(TAG, "connect");
        googleApiClient.connect();
    }


    private void disconnect() {
        Log.d(TAG, "disconnect");
        // Updates can only be removed from a connected client.
        if (googleApiClient.isConnected()) {
            Log.d(TAG, "Removing location updates...");
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
        // Also while still connecting, so no updates are requested for a destroyed service.
        googleApiClient.disconnect();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With the default return value the system may restart the service with a null intent; an
        // empty Intent makes every setting fall back to its default.
        loadConfiguration(intent != null ? intent : new Intent());

        final int priority = enableHighAccuracy
                ? LocationRequest.PRIORITY_HIGH_ACCURACY
                : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

        locationRequest.setPriority(priority);
        locationRequest.setInterval(updateInterval);
        // The fastest interval is a tenth of the interval by integer division: 60000 ms gives 6000
        // ms, so locations may arrive as often as every 6 seconds.
        locationRequest.setFastestInterval(updateInterval / 10);

        connect();

        if (stayInForeground) {
            foregroundNotification(startId);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load configuration stored in the intent. If the intent field in question does not exist,
     * a default will be used (as set below).
     * @param intent The intent to load from.
     */
    private void loadConfiguration(Intent intent) {
        enableHighAccuracy = intent.getBooleanExtra(CONFIGURATION_ENABLE_HIGH_ACCURACY, false);

        updateInterval = intent.getIntExtra(
                CONFIGURATION_UPDATE_INTERVAL_MS, DEFAULT_UPDATE_INTERVAL_MS);

        debugMode = intent.getBooleanExtra(CONFIGURATION_DEBUG_MODE_KEY, false);

        // Unlike the other flags, staying in the foreground defaults to true when the extra is
        // absent.
        stayInForeground = intent.getBooleanExtra(CONFIGURATION_STAY_IN_FOREGROUND, true);

        if (intent.hasExtra(CONFIGURATION_NOTIFICATION_TITLE)) {
            notificationTitle = intent.getStringExtra(CONFIGURATION_NOTIFICATION_TITLE);
        }
        if (intent.hasExtra(CONFIGURATION_NOTIFICATION_TEXT)) {
            notificationText = intent.getStringExtra(CONFIGURATION_NOTIFICATION_TEXT);
        }
    }


    private void foregroundNotification(int startId) {
        Intent targetIntent = getPackageManager()
                .getLaunchIntentForPackage(getApplicationContext().getPackageName());

        // CLEAR_TOP with SINGLE_TOP brings an existing app activity forward instead of stacking a
        // new copy when the notification is tapped.
        targetIntent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        PendingIntent pi = PendingIntent.getActivity(
                this, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT
        );
        Notification.Builder builder = new Notification.Builder(this);

        builder.setContentTitle(notificationTitle);
        builder.setContentText(notificationText);
        builder.setSmallIcon(android.R.drawable.ic_dialog_map);
        builder.setContentIntent(pi);

        Notification notification = null;

        // build() exists from Jelly Bean on; older versions use the deprecated getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        assert (notification != null);
        // These flags keep the notification from being swiped away or cleared while the service
        // runs.
        notification.flags |= Notification.FLAG_ONGOING_EVENT
                | Notification.FLAG_NO_CLEAR
                | Notification.FLAG_FOREGROUND_SERVICE;
        // startId doubles as the notification id; the system gives each start an id of 1 or more,
        // and startForeground rejects 0.
        startForeground(startId, notification);
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stops tracking when the user removes the app's task from recents.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy () {
        disconnect();
        // Only leaves the foreground state if the last configuration entered it; passing true
        // removes the notification as well.
        if (stayInForeground) {
            stopForeground(true);
        }
        super.onDestroy();
    }

    /** GoogleApiClient.ConnectionCallbacks Implementation */
    /**
     * Called when the GoogleApiClient is connected. Requests location updates.
     * @param bundle Bundle.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "Location services connected; requesting location updates...");
        // Updates then arrive through onLocationChanged on this service.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                locationRequest, this);
    }


    /** GoogleApiClient.OnConnectionFailedListener Implementation */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.w(TAG, "onConnectionFailed");
        Context context = this.getApplicationContext();

        // Only an Activity can host the resolution UI; otherwise the failure is just logged.
        if (connectionResult.hasResolution() && context instanceof Activity) {
            try {
                final Activity activity = (Activity)context;
                connectionResult.startResolutionForResult(
                        activity, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG, "Error resolving error");
            }
        } else {
            Log.w(TAG, "Location services connection failed:" + connectionResult.toString());
        }
    }


    /** GoogleApiClient.ConnectionCallbacks Implementation */
    @Override
    public void onConnectionSuspended(int i) {
        // Ignore, for the moment
    }


    /** LocationListener.onLocationChanged Implementation */
    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "handleLocation - location: " + location.toString());

        // In debug mode each received location is signalled with a beep from AudioProvider.
        if (debugMode) {
            AudioProvider.getInstance().playBeep();
        }

        // Broadcast the location to any local receivers
        Intent intent = new Intent();
        intent.setAction(LOCATION_CHANGED_BROADCAST_ACTION);
        intent.putExtra(LOCATION_CHANGED_BROADCAST_LOCATION_KEY, location);
        // Local broadcasts reach only receivers in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
