package com.brinorio.android;

import android.app.IntentService;

/**
 * A service that handles its intents one at a time on a worker thread, and is told when the
 * queue has run empty (the service then stops).
 */
public abstract class QueueService extends IntentService {
    public static final String EXTRA_ACTION = "com.brinorio.QueueService.action";

    public QueueService(String name) {
        super(name);
    }

    /** Called when every queued intent has been handled. */
    protected void onQueueEmpty() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        onQueueEmpty();
    }
}
