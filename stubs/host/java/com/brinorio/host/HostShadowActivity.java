package com.brinorio.host;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host side of two activity calls that Robolectric does not carry out as Android does:
 * createPendingResult, which Robolectric leaves null (here a broadcast PendingIntent whose
 * receiver hands the result to the activity's onActivityResult, as Android's activity manager
 * does), and showDialog, which on Android creates a managed dialog with its args and prepares it
 * again on every show.
 */
@Implements(Activity.class)
public class HostShadowActivity extends ShadowActivity {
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

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // Robolectric prepares a dialog only when it creates it, and then without args through the
        // two-argument onPrepareDialog; Android calls onPrepareDialog(id, dialog, args) on every show.
        // Android creates it through the two-argument onCreateDialog (which calls the one-argument
        // one); Robolectric calls only the one-argument one.
        Dialog created = getDialogById(id) != null ? null : (Dialog) ReflectionHelpers.callInstanceMethod(Activity.class,
                activity, "onCreateDialog", ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
        if (created != null) {
            ReflectionHelpers.<java.util.Map<Integer, Dialog>>getField(this, "dialogForId").put(id, created);
        }
        boolean existed = getDialogById(id) != null;
        boolean shown = super.showDialog(id, args);
        if (shown && (existed || args == null)) {
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, getDialogById(id)),
                    ClassParameter.from(Bundle.class, args));
        }
        return shown;
    }
}
