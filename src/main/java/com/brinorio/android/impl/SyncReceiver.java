package com.brinorio.android.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm of a sync retry and queues the retried step again.
 */
public class SyncReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AndroidSyncImplementation.getSyncInterface(context).retry(intent.getExtras());
    }
}
