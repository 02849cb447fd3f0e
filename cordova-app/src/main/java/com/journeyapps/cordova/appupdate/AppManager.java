/*
 * Keeps one process-wide record, in private SharedPreferences, of which URI the web view should
 * start from, and ties that record to the installed app build. setActiveUri stores a URI together
 * with the current fingerprint; getActiveUri returns it, resolved against the files directory,
 * only while the fingerprint still matches. After an app update or reinstall the app drops back to
 * the default launchUrl, which loadUrl remembers for later fallbacks.
 */
package com.journeyapps.cordova.appupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;

import org.apache.cordova.CordovaActivity;

public class AppManager {
  private static final String PREFERENCES_NAME = "com.journeyapps.cordovaappupdate";
  private static final String PREFERENCES_URI = "uri";
  private static final String PREFERENCES_FINGERPRINT = "fingerprint";
  private static AppManager instance;
  private static final String TAG = AppManager.class.getName();
  private SharedPreferences preferences;
  private Context applicationContext;
  private String launchUrl;

  static public AppManager get(Context context) {
    if (instance == null) {
      // Holding the application context instead of the activity lets the single instance outlive
      // any one activity.
      instance = new AppManager(context.getApplicationContext());
    }
    return instance;
  }

  static public AppManager load(CordovaActivity activity, String launchUrl) {
    AppManager appManager = AppManager.get(activity);

    appManager.loadUrl(activity, launchUrl);
    return appManager;
  }

  private AppManager(Context applicationContext) {
    this.applicationContext = applicationContext;
    preferences = applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  public void loadUrl(CordovaActivity activity, String launchUrl) {
    this.launchUrl = launchUrl;
    String uri = getActiveUri();

    if (uri != null) {
      Log.i(TAG, "Loading " + uri);
      activity.loadUrl(uri);
    } else {
      Log.i(TAG, "Loading default " + launchUrl);
      activity.loadUrl(launchUrl);
    }
  }

  private String resolveUri(String uri) {
    File root = applicationContext.getFilesDir();
    // A relative value such as "app/index.html" becomes a file: URI under the files directory; an
    // absolute URI comes back unchanged.
    return root.toURI().resolve(uri).toString();
  }

  public String getActiveUri() {
    String uri = preferences.getString(PREFERENCES_URI, null);
    // The "" default can never match a fingerprint, which always contains a colon.
    String fingerprint = preferences.getString(PREFERENCES_FINGERPRINT, "");
    if (uri != null && fingerprint.equals(getFingerprint())) {
      return resolveUri(uri);
    } else {
      return null;
    }
  }

  public String getLaunchUrl() {
    return launchUrl;
  }

  public void setActiveUri(String uri) {
    SharedPreferences.Editor editor =  preferences.edit();
    // A null uri removes the key, so getActiveUri then returns null.
    editor.putString(PREFERENCES_URI, uri);
    editor.putString(PREFERENCES_FINGERPRINT, getFingerprint());
    editor.apply();
  }

  private String getFingerprint() {
    try {
      PackageManager pm = applicationContext.getPackageManager();
      PackageInfo info = pm.getPackageInfo(applicationContext.getPackageName(), 0);
      // Version code 40130002 with lastUpdateTime 1000 gives "40130002:1000"; a reinstall changes
      // the time even at the same version.
      return "" + info.versionCode + ":" + info.lastUpdateTime;
    } catch (PackageManager.NameNotFoundException e) {
      throw new RuntimeException(e);
    }
  }
}
