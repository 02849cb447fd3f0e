package com.brinorio.android;

import android.content.BroadcastReceiver;
import android.content.Context;

public class Util {
    /** Unregisters the receiver, ignoring one that is not registered (any more). */
    public static void safeUnregisterReceiver(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // Not registered
        }
    }
}
