package com.brinorio.android;

import android.content.Context;

/**
 * A request that every open view closes and the app starts again from MainActivity, for
 * instance after an enrolment or an app update.
 */
public class ViewCloser {
    private static boolean restartRequested;

    public static synchronized void requestRestart(Context context) {
        restartRequested = true;
    }

    /** Views finish while a restart is pending. */
    public static synchronized boolean shouldClose(Context context) {
        return restartRequested;
    }

    public static synchronized boolean shouldRestart(Context context) {
        return restartRequested;
    }

    /** MainActivity has come back to the front: the restart is done. */
    public static synchronized void resetState(Context context) {
        restartRequested = false;
    }
}
