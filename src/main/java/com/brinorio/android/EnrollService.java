/*
 * Handles each enrolment intent on the IntentService worker thread. enroll reads the link, posts
 * its key to the server's enroll.json, and on success drops any earlier enrolment, saves the new
 * identity and starts a full sync. onHandleIntent sends the numeric outcome back through the
 * caller's PendingIntent, and the static busy flag shows other threads that an enrolment is in
 * progress.
 */
package com.brinorio.android;

import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.brinorio.UUID;
import com.brinorio.android.diagnostics.StorageDiagnostic;
import com.brinorio.android.impl.AndroidRemoteService;
import com.brinorio.android.impl.SharedPreferenceSettings;
import com.brinorio.log.Logger;
import com.brinorio.remote.HttpException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * Enrols the device with the enrolment link's key (k) at its server (u): the server gives the
 * device an enrolment id and key. Answers through the "embark.result_intent" PendingIntent with
 * "embark.result_code": 1 enrolled, 2 data is still queued (send again with "embark.force"),
 * -2 certificate error, -3 already enrolled, -4 invalid enrolment, -5 no connection, -6 failed.
 */
public class EnrollService extends IntentService {
    private static final Logger log = Logger.get("EnrollService");
    /**
     * volatile because the worker thread writes it and isBusy reads it from other threads; the
     * finally below clears it even when enroll throws.
     */
    private static volatile boolean busy;

    public EnrollService() {
        super("EnrollService");
    }

    public static boolean isBusy() {
        return busy;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        busy = true;
        int code;
        try {
            code = enroll(intent.getData(), intent.getBooleanExtra("embark.force", false));
        } finally {
            busy = false;
        }
        PendingIntent result = intent.getParcelableExtra("embark.result_intent");
        try {
            result.send(this, Activity.RESULT_OK, new Intent().putExtra("embark.result_code", code));
        } catch (PendingIntent.CanceledException e) {
            log.warn("Nobody waits for the enrolment result", e);
        }
    }

    private int enroll(Uri uri, boolean force) {
        String key = uri.getQueryParameter("k");
        String server = uri.getQueryParameter("u");
        if (key == null || server == null) {
            return -4;
        }
        // Env.unenroll below discards queued data, so unsent data stops the run unless the caller
        // confirmed with embark.force.
        if (!force && StorageDiagnostic.getTotalQueueSize(this) > 0) {
            return 2;
        }
        String baseUrl = server.endsWith("/") ? server : server + "/";
        try {
            Map<String, Object> request = new HashMap<String, Object>();
            request.put("key", key);
            Map<String, Object> reply = new AndroidRemoteService(this, baseUrl).callJSON("enroll.json", request);
            // The old enrolment and its data are dropped only after the server accepted the key; a
            // failed call above leaves the existing enrolment intact.
            Env.unenroll(this);
            SharedPreferenceSettings settings = Env.getSettings(this);
            settings.enroll(baseUrl, UUID.from((String) reply.get("enrollment_id")),
                    ((Number) reply.get("enrollment_key")).longValue(), UUID.from((String) reply.get("user_id")),
                    (String) reply.get("user_name"), (String) reply.get("account_id"), (String) reply.get("account_label"));
            // A link whose path is /debug-enroll also turns on development mode and stores the raw
            // server value, without the added slash.
            if ("/debug-enroll".equals(uri.getPath())) {
                settings.setDevelopmentMode(true);
                settings.setDevelopmentServer(server);
            }
            log.info("Enrolled at " + baseUrl);
            Env.getSyncInterface(this).fullSync();
            return 1;
        } catch (SSLException e) {
            log.error("Enrolment failed", e);
            return -2;
        } catch (HttpException e) {
            log.error("Enrolment refused", e);
            // 409 means already enrolled, 403 and 404 mean an invalid key or link, and any other
            // HTTP status counts as a general failure.
            if (e.getCode() == HttpURLConnection.HTTP_CONFLICT) {
                return -3;
            }
            return e.getCode() == HttpURLConnection.HTTP_FORBIDDEN || e.getCode() == HttpURLConnection.HTTP_NOT_FOUND
                    ? -4 : -6;
        } catch (IOException e) {
            log.error("Enrolment failed", e);
            return -5;
        } catch (RuntimeException e) {
            log.error("Enrolment failed", e);
            return -6;
        }
    }
}
