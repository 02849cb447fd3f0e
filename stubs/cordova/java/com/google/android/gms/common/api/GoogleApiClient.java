// A stand-in for Play services' GoogleApiClient (Play services cannot run here): it connects when the
// device has a location service, reporting to its callbacks on the main thread as the real one does.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
  public interface ConnectionCallbacks {
    void onConnected(Bundle connectionHint);

    void onConnectionSuspended(int cause);
  }

  public interface OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
  }

  public static class Builder {
    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
    private final List<Object> apis = new ArrayList<Object>();

    public Builder(Context context) {
      this.context = context;
    }

    public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
      connectionCallbacks.add(callbacks);
      return this;
    }

    public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
      failedListeners.add(listener);
      return this;
    }

    public Builder addApi(Object api) {
      apis.add(api);
      return this;
    }

    /**
     * Builds even when no API was added, unlike Play services, whose build throws; here such a
     * client fails at connect with SERVICE_MISSING instead.
     */
    public GoogleApiClient build() {
      return new GoogleApiClient(this);
    }
  }

  private final Context context;
  private final Builder builder;
  private boolean connecting;
  private boolean connected;

  private GoogleApiClient(Builder builder) {
    this.context = builder.context;
    this.builder = builder;
  }

  /** The context the client was built with; the location API reaches the device through it. */
  public Context getContext() {
    return context;
  }

  public void connect() {
    if (connected || connecting) {
      return;
    }
    connecting = true;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        if (!connecting) {
          return;
        }
        connecting = false;
        // Success here rests only on an added API and a location service on the device, not on
        // Play services; the failure carries no resolution, so hasResolution is false.
        if (builder.apis.isEmpty() || context.getSystemService(Context.LOCATION_SERVICE) == null) {
          ConnectionResult result = new ConnectionResult(ConnectionResult.SERVICE_MISSING, null);
          for (OnConnectionFailedListener listener : builder.failedListeners) {
            listener.onConnectionFailed(result);
          }
          return;
        }
        connected = true;
        for (ConnectionCallbacks callbacks : builder.connectionCallbacks) {
          callbacks.onConnected(null);
        }
      }
    });
  }

  public void disconnect() {
    connecting = false;
    connected = false;
  }

  public boolean isConnected() {
    return connected;
  }
}
