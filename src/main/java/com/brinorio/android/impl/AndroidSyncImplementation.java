/*
 * Runs sync work on a background queue service as a small state machine. Requests arrive as
 * intents carrying EXTRA_STATE, from AndroidSyncInterface, from the service itself, or from
 * SyncReceiver retry alarms. onStartCommand folds each request into currentState, keeping the
 * lowest value, and onHandleIntent takes and resets that value. Each run uploads waiting
 * store-and-forward messages before anything else, then performs the step and queues the follow-up
 * state. Progress goes out as PROGRESS_BROADCAST intents, and a static SyncState keeps busy,
 * success and last-result values for callers. Failures schedule a retry alarm with growing delays,
 * except HTTP 401, which unenrolls the device.
 */
package com.brinorio.android.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.brinorio.CodeError;
import com.brinorio.Message;
import com.brinorio.UserError;
import com.brinorio.android.ApplicationSync;
import com.brinorio.android.AttachmentQueue;
import com.brinorio.android.Env;
import com.brinorio.android.QueueService;
import com.brinorio.android.diagnostics.Diagnostic;
import com.brinorio.log.Logger;
import com.brinorio.remote.HttpException;
import com.brinorio.remote.RemoteService;
import com.brinorio.remote.StfImplementation;
import com.brinorio.remote.SyncImplementation;
import com.brinorio.remote.SyncInterface;
import com.brinorio.remote.SyncResult;
import com.brinorio.rhino.Application;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class AndroidSyncImplementation extends QueueService {
    
    private static final Logger log = Logger.get("AndroidSyncImplementation");
    
    /**
     * Action of every progress broadcast. EXTRA_ACTION carries 3 while uploading, 4 for the
     * application update, 1 for sync and 0 when the queue empties.
     */
    public static String PROGRESS_BROADCAST = "com.brinorio.AndroidSyncImplementation.PROGRESS";
    public static final String EXTRA_ACTION = QueueService.EXTRA_ACTION;
    public static String EXTRA_RESULT = "com.brinorio.AndroidSyncImplementation.result";
    public static String EXTRA_SYNCED = "com.brinorio.AndroidSyncImplementation.synced";
    public static String EXTRA_STATE = "com.brinorio.AndroidSyncImplementation.state";
    public static String EXTRA_PROGRESS = "com.brinorio.AndroidSyncImplementation.progress";
    
    /**
     * Static, so the server-side GCM status check runs at most once per process after a pass that
     * throws nothing. After that, only a missing local id triggers registration.
     */
    private static boolean checkedGcm = false;
    /**
     * Shared by every instance and read by callers through getState; the service updates it as
     * runs start, succeed or fail.
     */
    private static SyncState currentSyncState = new SyncState();
    
    /**
     * Indexed by retry number, and queueRetry always receives at least 1. The first retry
     * therefore waits 1 s, then 10 s, 30 s, 1 min, 5 min and 10 min, and every retry from the
     * seventh on waits 30 min.
     */
    private static final long[] RETRY_INTERVALS = new long[] { 0, 1000, 10000, 30000, 60 * 1000, 300 * 1000, 600 * 1000, 1800 * 1000 };

    // Queued states: 1 = full sync with application update, 2 = full sync, 3 = incremental sync,
    // 4 = upload attachments; 100 = nothing queued
    private int currentState = 100;

    public AndroidSyncImplementation() {
        super("AndroidSyncImplementation");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any pending retry alarm is dropped because this run supersedes it; a new one is set only
        // if this run fails.
        cancelRetries();
        currentSyncState.busy = true;
        int state;
        // Take-and-reset happens under the same lock as onStartCommand. A request arriving during
        // a run is therefore kept for the next intent, and intents whose state was already
        // consumed find 100 and do nothing.
        synchronized (this) {
            state = currentState;
            currentState = 100;
        }
        if (state != 100) {
            // Only retry alarms set this extra; fresh requests count as retry 0.
            int retryNum = intent.getIntExtra("com.brinorio.RETRY_NUM", 0);
            AndroidRemoteService remote = Env.getRemote(this);
            // Without a remote service nothing is sent, and only diagnostics are refreshed.
            if (remote == null) {
                Diagnostic.autoRefresh(this);
            } else {
                try {
                    // Always upload all data before doing a sync, or performing any other operation (which could rely on the data in
                    // the server being up to date).
                    broadcastBusy(3);
                    // uploadData returns true after processing one batch, so the same state is
                    // requeued. The state's own step runs only once no messages are waiting.
                    boolean uploadMore = uploadData(remote);
                    if (uploadMore) {
                        // More data - copy command into the queue to continue
                        queueState(this, state);
                    } else if (state == 1) {
                        // A full sync first checks GCM registration and updates the application,
                        // then chains to state 2. For example, fullSync() leads to 1, then 2
                        // (repeated while the server asks), then 4 (repeated while attachments
                        // remain).
                        broadcastBusy(4);
                        checkGcmRegistration(remote);
                        updateApplication(remote);
                        queueState(this, 2);
                    } else if (state == 2 || state == 3) {
                        broadcastBusy(1);
                        ensureIndexes();
                        // State 2 is a full sync and 3 an incremental one. Both repeat while the
                        // result asks for another pass, then move on to attachment upload.
                        boolean moreSync = sync(remote, state == 2);
                        if (moreSync) {
                            queueState(this, state);
                        } else {
                            queueState(this, 4);
                        }
                    } else if (state == 4) {
                        broadcastBusy(3);
                        boolean moreData = uploadAttachments(remote);
                        if (moreData) {
                            queueState(this, state);
                        }
                    }
                } catch (HttpException e) {
                    currentSyncState.successful = false;
                    log.error("Sync Failed", e);
                    // A 401 unenrolls the device and queues no retry. Other HTTP errors retry with
                    // the next delay; for example, a failing run started by retry 2 schedules
                    // retry 3 after 30 s.
                    if (e.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        log.info("Device has been unenrolled remotely. Resetting app.");
                        Env.unenroll(this);
                        Diagnostic.refreshAll(this);
                    }else {
                        queueRetry(state, retryNum + 1);
                        Diagnostic.autoRefresh(this);
                    }
                } catch (Exception e) {
                    // Any other failure, including CodeError and UserError from sync, is also
                    // retried with the next delay.
                    currentSyncState.successful = false;
                    log.error("Sync Failed", e);
                    Diagnostic.autoRefresh(this);
                    queueRetry(state, retryNum + 1);
                }
            }
        }
    }

    @Override
    protected void onQueueEmpty() {
        // Clears the busy flag and sends a finished broadcast with action 0 and result -1.
        currentSyncState.busy = false;
        broadcastProgress(0, -1, null);
    }
    
    /**
     * The id is stored locally only after the server call succeeds, so a failed report leaves no
     * local id and the next full sync registers again.
     */
    private void registerGcm(RemoteService remote, SharedPreferenceSettings settings) throws IOException, JSONException {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String id = gcm.register("YOUR_GCM_SENDER_ID");
        log.info("Registered GCM: " + id);
        Map<String, Object> registerData = new HashMap<String, Object>();
        registerData.put("gcm_id", id);
        remote.callJSON("gcm/register.json", registerData);
        settings.setGcmId(id);
    }

    /**
     * getGcmId returns null both when no id was stored and when the app version changed, so either
     * case re-registers. A mismatch with the server's id also re-registers. Exceptions are logged
     * and swallowed so that GCM problems do not stop the update and sync that follow, and
     * checkedGcm stays false after one.
     */
    private void checkGcmRegistration(RemoteService remote) {
        try {
            SharedPreferenceSettings settings = Env.getSettings(this);
            String settingsId = settings.getGcmId();
            if (settingsId == null) {
                registerGcm(remote, settings);
            } else if (!checkedGcm){
                log.debug("GCM already registered: " + settingsId);
                Map<String, Object> data = remote.callJSON("gcm/status.json", null);
                String serverId = (String) data.get("gcm_id");
                if (serverId == null || !serverId.equals(settingsId)) {
                    log.debug("GCM Server ID does not match: " + data);
                    registerGcm(remote, settings);
                }
            }
            checkedGcm = true;
        } catch (Exception e) {
            log.error("Failed to register for GCM", e);
        }
    }
    
    
    /**
     * Indexes for the current application are updated before every sync; with no current
     * application this step is skipped.
     */
    private void ensureIndexes() throws IOException {
        Application app = Env.getCurrentApplication(this);
        if (app != null) {
            Env.updateIndexes(this, app);
        }
    }
    
    private boolean uploadData(RemoteService remote) throws IOException {
        // haveWaitingMessages compares the row count with the busy set, so messages already handed
        // out do not count as waiting.
        SQLiteStfQueue queue = Env.getStfQueue(this);
        try {
            if (!queue.haveWaitingMessages()) {
                return false;
            }
            StfImplementation stf = new StfImplementation(queue, remote);
            stf.processQueue();
            return true;
        } finally {
            queue.close();
        }
    }
    
    /**
     * Uploads at most one attachment per run and reports whether more remain, which makes state 4
     * requeue itself until the queue is empty.
     */
    private boolean uploadAttachments(RemoteService remote) throws IOException {
        AttachmentQueue aq = new AttachmentQueue(this);
        aq.uploadNext(remote);
        return aq.hasNext();
    }
    
    /**
     * The result and success flag are recorded before the action 1 broadcast, so listeners reading
     * getState see the new values.
     */
    private boolean sync(RemoteService remote, boolean full) throws IOException, CodeError, UserError {
        SyncImplementation sync = new SyncImplementation(remote);
        sync.setAdapter(Env.getDatabaseAdapter(this));
        SyncResult result = sync.synchronize(full);
        currentSyncState.latestSuccessfulResult = result;
        currentSyncState.successful = true;
        broadcastProgress(1, -1, null);
        return result.isShouldSyncAgain();
    }
    
    /**
     * The action 4 broadcast carries EXTRA_SYNCED, telling listeners whether the application
     * changed.
     */
    private void updateApplication(AndroidRemoteService remote) {
        ApplicationSync as = new ApplicationSync(remote);
        boolean applicationChanged = as.syncApplication();
        Bundle extras = new Bundle();
        extras.putBoolean(EXTRA_SYNCED, applicationChanged);
        broadcastProgress(4, -1, extras);
    }
    
    /**
     * EXTRA_STATE 1 marks a step as started; broadcastProgress sends 2 for finished, along with a
     * result.
     */
    private void broadcastBusy(int action) {
        Intent intent = new Intent();
        intent.setAction(PROGRESS_BROADCAST);       
        intent.putExtra(EXTRA_ACTION, action);
        intent.putExtra(EXTRA_STATE, 1);
        sendBroadcast(intent);
    }
    
    private void broadcastProgress(int action, int result, Bundle extras) {
        Intent intent = new Intent();
        intent.setAction(PROGRESS_BROADCAST);   
        intent.putExtra(EXTRA_ACTION, action);
        intent.putExtra(EXTRA_RESULT, result);
        intent.putExtra(EXTRA_STATE, 2);
        if (extras != null) {
            intent.putExtras(extras);
        }
        sendBroadcast(intent);
    }
    
    private static void queueState(Context context, int state) {
        queueState(context, state, null);
    }
    
    private static void queueState(Context context, int state, Bundle extras) {
        // EXTRA_ACTION is 0 for queued work. Extras are added last, so a bundle that carries
        // EXTRA_STATE replaces the given state, which retry relies on when it passes 0.
        Intent next = new Intent(context, AndroidSyncImplementation.class);
        next.putExtra(EXTRA_ACTION, 0);
        next.putExtra(EXTRA_STATE, state);
        if (extras != null) {
            next.putExtras(extras);
        }
        context.startService(next);
    }
    
    // Keeps the lowest requested state, so that the most thorough pending sync wins
    @Override
    public int onStartCommand(Intent intent,int flags, int startId) {
        if (intent != null) {
            // An intent without EXTRA_STATE reads as 0, which beats every named state and leads to
            // an upload-only run, since no step matches 0. For example, a pending 3 and a new
            // request for 1 merge to 1. Null intents, as on a service restart, are skipped.
            int state = intent.getIntExtra(EXTRA_STATE, 0);
            synchronized (this) {
                currentState = Math.min(currentState, state);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    public static SyncState getState() {
        return currentSyncState;
    }

    /**
     * The alarm broadcasts to SyncReceiver with the state and retry count. Request code 1 with
     * FLAG_CANCEL_CURRENT replaces any earlier retry, so only one retry alarm is pending at a
     * time, and the wakeup type fires it even while the device sleeps.
     */
    private void queueRetry(int state, int retryNum) {
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        long delay = getRetryDelay(retryNum);
        long triggerTime = SystemClock.elapsedRealtime() + delay;
        Intent intent = new Intent(this, SyncReceiver.class);
        intent.putExtra(EXTRA_STATE, state);
        intent.putExtra("com.brinorio.RETRY_NUM", retryNum);
        PendingIntent pi = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pi );
    }

    /**
     * Uses the same receiver and request code as queueRetry, so the pending retry alarm is the one
     * cancelled.
     */
    private void cancelRetries() {
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, SyncReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pi);
    }

    private static long getRetryDelay(int num) {
        // Retry numbers past the table reuse the last interval; for example, retry 8 or 20 both
        // wait 1800000 ms.
        return num < RETRY_INTERVALS.length ? RETRY_INTERVALS[num] : RETRY_INTERVALS[RETRY_INTERVALS.length - 1];
    }
    
    public static AndroidSyncInterface getSyncInterface(Context context) {
        return new AndroidSyncInterface(context);
    }
    
    /**
     * Maps the public requests onto queued states: full sync 1, incremental 3, upload 4, and retry
     * 0 with its extras.
     */
    public static class AndroidSyncInterface implements SyncInterface {

        private Context context;
        
        private AndroidSyncInterface(Context context) {
            this.context = context;
        }
        
        @Override
        public void incrementalSync() {
            queueState(context, 3);
        }
        
        @Override
        public void fullSync() {
            queueState(context, 1);
        }
        
        protected void retry(Bundle extras) {
            queueState(context, 0, extras);
        }

        @Override
        public long enqueue(Message.StfMessage.Type type, MessageLite content, boolean sync) {
            // The message is stored before any upload. With sync set, state 4 is queued, and like
            // every run it first sends waiting messages. The queue is closed even if enqueue
            // throws.
            SQLiteStfQueue queue = Env.getStfQueue(context);
            try {
                long id = StfImplementation.enqueue(queue, type, content);
                if (sync) {
                    uploadData();
                }
                return id;
            } finally {
                queue.close();
            }
        }

        @Override
        public void uploadData() {
            queueState(context, 4);
        }
    }
    
    /**
     * isComplete holds only when no run is active, the last run succeeded, and the last result is
     * complete without asking for another pass.
     */
    public static class SyncState {
        private boolean busy;
        private boolean successful;
        private SyncResult latestSuccessfulResult;
        
        public SyncResult getLatestSuccessfulResult() {
            return latestSuccessfulResult;
        }
        
        public boolean isBusy() {
            return busy;
        }
        
        public boolean isSuccessful() {
            return successful;
        }
        
        public boolean isComplete() {
            return !busy && successful && latestSuccessfulResult != null && latestSuccessfulResult.isComplete() && !latestSuccessfulResult.isShouldSyncAgain();
        }
    }
}
