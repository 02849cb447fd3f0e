// A stand-in for Crosswalk's XWalkPreferences (Crosswalk is served nowhere): this app renders through the
// system WebView, so the preferences are only kept here, for a Crosswalk view that is not present.
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferences {
  public static final String ANIMATABLE_XWALK_VIEW = "animatable-xwalk-view";

  private static final Map<String, Boolean> values = new HashMap<String, Boolean>();

  public static synchronized void setValue(String key, boolean enabled) {
    values.put(key, enabled);
  }
}
