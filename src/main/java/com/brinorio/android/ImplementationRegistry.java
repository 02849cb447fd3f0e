package com.brinorio.android;

import android.app.Activity;

/**
 * Every id maps to ViewActivity. The id argument is not consulted.
 */
public class ImplementationRegistry {
    public static Class<? extends Activity> getDefaultImplementation() {
        return ViewActivity.class;
    }
    public static Class<? extends Activity> getImplementation(String id) {
        return getDefaultImplementation();
    }
}
