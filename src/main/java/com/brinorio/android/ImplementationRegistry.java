package com.brinorio.android;

import android.app.Activity;

/**
 * Every id maps to SidebarActivity. The id argument is not consulted.
 */
public class ImplementationRegistry {
    public static Class<? extends Activity> getDefaultImplementation() {
        return SidebarActivity.class;
    }
    public static Class<? extends Activity> getImplementation(String id) {
        return getDefaultImplementation();
    }
}
