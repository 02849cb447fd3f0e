/*
 * Starts the Cordova activity, turns off the Crosswalk animatable view (logging instead of failing
 * if that throws), then loads the saved active URI or the default launchUrl through AppManager.
 */
package com.brinorio.androidapp;

import android.os.Bundle;
import android.util.Log;

import com.journeyapps.cordova.appupdate.AppManager;

import org.apache.cordova.CordovaActivity;
import org.xwalk.core.XWalkPreferences;

public class MainActivity extends CordovaActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    try {
      XWalkPreferences.setValue(XWalkPreferences.ANIMATABLE_XWALK_VIEW, false);
    } catch (Exception ex) {
      Log.w("Journey", "Failed to set XWalk preference: " + ex);
    }

    AppManager.get(this);
    AppManager.load(this, launchUrl);
  }
}
