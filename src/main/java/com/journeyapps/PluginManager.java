package com.journeyapps;

import android.content.Context;

import org.mozilla.javascript.Scriptable;

/**
 * The script plug-ins installed in the app. This build installs none, so a view's scope gets no
 * plug-in globals.
 */
public class PluginManager {
    private static PluginManager instance;

    public static synchronized PluginManager getInstance(Context context) {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }

    public void initializeJavaScript(org.mozilla.javascript.Context cx, Scriptable scope) {
    }
}
