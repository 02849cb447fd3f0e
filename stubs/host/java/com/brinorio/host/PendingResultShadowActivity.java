package com.brinorio.host;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host side of Activity.createPendingResult, which Robolectric leaves null: a broadcast
 * PendingIntent whose receiver hands the result to the activity's onActivityResult, as Android's
 * activity manager does.
 */
@Implements(Activity.class)
public class PendingResultShadowActivity extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    protected PendingIntent createPendingResult(final int requestCode, Intent data, int flags) {
        final String action = "host.pendingResult." + System.identityHashCode(activity) + "." + requestCode;
        activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);
                callOnActivityResult(requestCode, getResultCode(), intent);
            }
        }, new IntentFilter(action));
        return PendingIntent.getBroadcast(activity, requestCode, new Intent(data).setAction(action),
                flags | PendingIntent.FLAG_MUTABLE);
    }
}
