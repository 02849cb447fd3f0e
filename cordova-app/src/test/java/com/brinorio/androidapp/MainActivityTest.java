/*
 * Robolectric tests of which page MainActivity shows: the bundled launch page, or an app chosen
 * through the AppSwitcher plugin's setActive and then shown by loadActive or by the next start.
 * The helpers drive the activity as the web app would, through the plugin manager. They read the
 * private appView field and the WebView shadow's last loaded URL, and they drain the main looper
 * so posted work finishes before each check.
 */
package com.brinorio.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import com.journeyapps.cordova.appupdate.AppManager;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static final String LAUNCH_PAGE = "file:///android_asset/www/index.html";

  @Before
  public void newProcess() {
    // each test has a new application, as a new process would; the singleton must not outlive it
    ReflectionHelpers.setStaticField(AppManager.class, "instance", null);
  }

  /**
   * Runs the full create, start and resume lifecycle, then drains the main looper so the page load
   * posted during startup has already happened.
   */
  static MainActivity start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  static CordovaWebView appView(CordovaActivity activity) {
    return ReflectionHelpers.getField(activity, "appView");
  }

  static String shown(CordovaActivity activity) {
    return shadowOf((WebView) appView(activity).getView()).getLastLoadedUrl();
  }

  /** What the web app's cordova.exec(..., "AppSwitcher", action, args) does on the native side. */
  static void exec(CordovaActivity activity, String action, String args) {
    appView(activity).getPluginManager().exec("AppSwitcher", action, "cb", args);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Gives the file: URI of a path inside the app's files folder. That folder's URI ends in a
   * slash, so "apps/a/index.html" resolves beneath it.
   */
  static String underFiles(CordovaActivity activity, String path) {
    return activity.getFilesDir().toURI().resolve(path).toString();
  }

  @Test
  public void startLoadsTheLaunchPageOrTheActiveAppOfThisInstall() {
    MainActivity first = start();
    assertEquals(LAUNCH_PAGE, shown(first));

    exec(first, "setActive", "[\"apps/a/index.html\"]");
    // A fresh activity in the same install starts on the app that setActive kept.
    assertEquals(underFiles(first, "apps/a/index.html"), shown(start()));

    // an update or reinstall changes the package's fingerprint: the kept app no longer applies
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .getInternalMutablePackageInfo("com.brinorio.androidapp").lastUpdateTime += 1000;
    assertEquals(LAUNCH_PAGE, shown(start()));
  }

  @Test
  public void appSwitcherSetsAndLoadsTheActiveApp() throws Exception {
    MainActivity activity = start();
    exec(activity, "setActive", "[\"apps/b/index.html\"]");
    exec(activity, "loadActive", "[]");
    assertEquals(underFiles(activity, "apps/b/index.html"), shown(activity));

    // A null app clears the choice, so loadActive falls back to the launch page.
    exec(activity, "setActive", "[null]");
    exec(activity, "loadActive", "[]");
    assertEquals(LAUNCH_PAGE, shown(activity));

    // An action the plugin does not know returns false.
    assertFalse(appView(activity).getPluginManager().getPlugin("AppSwitcher")
        .execute("remove", new JSONArray(), null));
  }
}
