package com.brinorio.android.diagnostics;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brinorio.log.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A check that runs as a service of its own. While it runs it broadcasts its progress text, and
 * when done its result; the latest progress and result of each group (100 network, 200 storage,
 * 300 GPS, 400 application) are kept here for the screens to read.
 */
public abstract class Diagnostic extends IntentService {

    private static final Logger log = Logger.get("Diagnostic");

    public static final String PROGRESS_BROADCAST = "com.brinorio.DIAGNOSTIC_PROGRESS";
    public static final String RESULT_BROADCAST = "com.brinorio.DIAGNOSTIC_RESULT";

    /** The checks, in the order of their group codes 100, 200, 300 and 400. */
    private static final Class<?>[] DIAGNOSTICS = new Class<?>[] { ConnectivityDiagnostic.class,
            StorageDiagnostic.class, GpsDiagnostic.class, ApplicationDiagnostic.class };

    /** autoRefresh runs a check again once its latest result is older than this. */
    private static final long MAX_RESULT_AGE = 5 * 60 * 1000L;

    private static final Map<Integer, String> progress = new HashMap<Integer, String>();
    private static final Map<Integer, DiagnosticsResult> results = new HashMap<Integer, DiagnosticsResult>();
    private static final Map<Integer, Long> resultTimes = new HashMap<Integer, Long>();
    /** Groups whose check has been started and has not reported a result yet. */
    private static final Set<Integer> started = new HashSet<Integer>();

    public Diagnostic(String name) {
        super(name);
    }

    /** Runs the check on the service's worker thread. */
    public abstract DiagnosticsResult run();

    /** The text for a result code, formatted with the result's arguments; null for none. */
    public abstract String getErrorDescription(Context context, int errorCode, Object... args);

    public Context getContext() {
        return this;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int code = getGroupCode(getClass());
        DiagnosticsResult result = run();
        log.info(getClass().getSimpleName() + " result: " + result.getCode());
        synchronized (Diagnostic.class) {
            progress.remove(code);
            results.put(code, result);
            resultTimes.put(code, System.currentTimeMillis());
            started.remove(code);
        }
        sendBroadcast(new Intent(RESULT_BROADCAST));
    }

    /** Shows the string resource as this check's progress text until its result is in. */
    protected void publishProgress(int res) {
        String text = getString(res);
        synchronized (Diagnostic.class) {
            progress.put(getGroupCode(getClass()), text);
        }
        sendBroadcast(new Intent(PROGRESS_BROADCAST));
    }

    private static int getGroupCode(Class<?> diagnostic) {
        for (int i = 0; i < DIAGNOSTICS.length; i++) {
            if (DIAGNOSTICS[i] == diagnostic) {
                return (i + 1) * 100;
            }
        }
        throw new IllegalArgumentException("Unknown diagnostic " + diagnostic.getName());
    }

    private static void start(Context context, int index) {
        synchronized (Diagnostic.class) {
            started.add((index + 1) * 100);
        }
        context.startService(new Intent(context, DIAGNOSTICS[index]));
    }

    /** Starts every check now. */
    public static void refreshAll(Context context) {
        for (int i = 0; i < DIAGNOSTICS.length; i++) {
            start(context, i);
        }
    }

    /**
     * Starts each check that is not running and has no result, a failed result, or one older
     * than MAX_RESULT_AGE.
     */
    public static void autoRefresh(Context context) {
        long now = System.currentTimeMillis();
        for (int i = 0; i < DIAGNOSTICS.length; i++) {
            int code = (i + 1) * 100;
            boolean due;
            synchronized (Diagnostic.class) {
                DiagnosticsResult result = results.get(code);
                due = !started.contains(code) && (result == null || !result.isOk()
                        || now - resultTimes.get(code) > MAX_RESULT_AGE);
            }
            if (due) {
                start(context, i);
            }
        }
    }

    /** The progress text of the group's running check, or null when it is not running. */
    public static synchronized String getProgress(int code) {
        return progress.get(code);
    }

    /** The group's latest result, or null before its first check finished. */
    public static synchronized DiagnosticsResult getLatestResult(int code) {
        return results.get(code);
    }

    /** 0 when no latest result failed, otherwise the code of the first failed one. */
    public static synchronized int getStatus() {
        for (int i = 0; i < DIAGNOSTICS.length; i++) {
            DiagnosticsResult result = results.get((i + 1) * 100);
            if (result != null && !result.isOk()) {
                return result.getCode();
            }
        }
        return 0;
    }

    /** Matches both the progress and the result broadcasts. */
    public static IntentFilter getBroadcastFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(PROGRESS_BROADCAST);
        filter.addAction(RESULT_BROADCAST);
        return filter;
    }
}
