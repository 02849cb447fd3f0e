// A stand-in for Crosswalk's XWalkPreferences (Crosswalk is served nowhere): this app renders through the
// system WebView, so a preference is accepted and has nothing to apply to.
package org.xwalk.core;

public class XWalkPreferences {
  public static final String ANIMATABLE_XWALK_VIEW = "animatable-xwalk-view";

  public static void setValue(String key, boolean enabled) {
  }
}
