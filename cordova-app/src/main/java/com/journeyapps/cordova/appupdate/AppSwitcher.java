/*
 * Cordova plugin that lets page script choose and switch the start URI. "setActive" stores a URI
 * (or null) through the shared AppManager, and "loadActive" reloads the web view with the stored
 * URI, or with the default launch URL when none is valid.
 */
package com.journeyapps.cordova.appupdate;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class AppSwitcher extends CordovaPlugin {
  private static final String TAG = AppSwitcher.class.getName();
  private CordovaWebView webView;
  private AppManager appManager;

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    this.webView = webView;
    appManager = AppManager.get(cordova.getActivity());
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    if (action.equals("setActive")) {
      String uri;
      if (args.isNull(0)) {
        uri = null;
      } else {
        uri = args.getString(0);
      }
      // Only stores the choice; nothing reloads until "loadActive" is called or the app starts
      // again.
      appManager.setActiveUri(uri);
      callbackContext.success();
      return true;
    } else if (action.equals("loadActive")) {
      redirect(appManager.getActiveUri(), true);
      callbackContext.success();
      return true;
    } else {
      // Returning false makes Cordova report the action as unknown.
      return false;
    }
  }

  private void loadDirect(String uri, boolean recreatePlugins) {
    // Fall back to the default launch URL when no active URI is set
    if (uri == null) {
      uri = appManager.getLaunchUrl();
    }
    Log.i(TAG, "Loading: " + uri);
    webView.loadUrlIntoView(uri, recreatePlugins);
  }

  private void redirect(final String uri, final boolean recreatePlugins) {
    // Loading into the WebView has to happen on the UI thread, and execute is not guaranteed to
    // run there.
    cordova.getActivity().runOnUiThread(new Runnable() {
      public void run() {
        loadDirect(uri, recreatePlugins);
      }
    });
  }
}
