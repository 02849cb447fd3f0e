package com.brinorio.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.brinorio.UUID;
import com.brinorio.android.impl.AndroidLog;
import com.brinorio.android.impl.AndroidRemoteService;
import com.brinorio.android.impl.AndroidSyncImplementation;
import com.brinorio.android.impl.SQLiteStfQueue;
import com.brinorio.android.impl.SharedPreferenceSettings;
import com.brinorio.data.DatabaseFactory;
import com.brinorio.data.DatabaseHelper;
import com.brinorio.data.DatabaseSet;
import com.brinorio.data.SQLAdapter;
import com.brinorio.data.SyncDatabaseAdapter;
import com.brinorio.log.Logger;
import com.brinorio.remote.SyncImplementation;
import com.brinorio.remote.SyncInterface;
import com.brinorio.rhino.Application;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's environment: its settings, the server, the stores, the store-and-forward queue and the
 * downloaded application. Downloaded applications live in files/apps/&lt;tag&gt;/, and
 * files/apps/latest names the newest.
 */
public class Env {
    private static final Logger log = Logger.get("Env");

    static {
        AndroidLog.install();
    }

    private static SQLAdapter adapter;
    private static SQLiteDatabase adapterDatabase;
    private static final Map<String, Application> applications = new HashMap<String, Application>();
    private static String currentTag;

    public static SharedPreferenceSettings getSettings(Context context) {
        return new SharedPreferenceSettings(context.getApplicationContext());
    }

    public static boolean isEnrolled(Context context) {
        return getSettings(context).isEnrolled();
    }

    public static boolean isFirstSync(Context context) {
        return getSettings(context).isFirstSync();
    }

    public static UUID getUserId(Context context) {
        return getSettings(context).getUserId();
    }

    public static String getUserName(Context context) {
        return getSettings(context).getUserName(null);
    }

    /** The server, authenticated as this device; null when the device is not enrolled. */
    public static AndroidRemoteService getRemote(Context context) {
        SharedPreferenceSettings settings = getSettings(context);
        if (!settings.isEnrolled()) {
            return null;
        }
        AndroidRemoteService remote = new AndroidRemoteService(context.getApplicationContext(), settings.getBaseURL());
        remote.setAuthDetails(settings.getEnrollmentId(), settings.getEnrollmentKey());
        return remote;
    }

    public static SyncInterface getSyncInterface(Context context) {
        return AndroidSyncImplementation.getSyncInterface(context.getApplicationContext());
    }

    public static SQLiteStfQueue getStfQueue(Context context) {
        return new SQLiteStfQueue(DatabaseFactory.BuildAdapterFactory().getWrapper(context));
    }

    /**
     * The device's object store. A purge closes the database under it, so a new store is built
     * (and the stores built on the old one are dropped) when the database was reopened.
     */
    public static synchronized SyncDatabaseAdapter getDatabaseAdapter(Context context) {
        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        if (adapter == null || database != adapterDatabase) {
            adapter = DatabaseFactory.BuildAdapterFactory().buildAdapter(context);
            adapterDatabase = database;
            JourneyDatabaseContext.closeCurrent();
        }
        return adapter;
    }

    public static synchronized DatabaseSet getStores(Context context, Application application) {
        getDatabaseAdapter(context);
        return JourneyDatabaseContext.get(context, application).getDatabaseSet();
    }

    public static synchronized void updateIndexes(Context context, Application application) {
        getDatabaseAdapter(context);
        JourneyDatabaseContext.get(context, application).updateIndexes();
    }

    static File getApplicationsFolder(Context context) {
        return new File(context.getFilesDir(), "apps");
    }

    /** The tag of the newest downloaded application, or null before the first download. */
    static String getLatestTag(Context context) throws IOException {
        File latest = new File(getApplicationsFolder(context), "latest");
        return latest.exists() ? FileUtils.readFileToString(latest, "UTF-8").trim() : null;
    }

    private static synchronized Application getApplication(Context context, String tag) throws IOException {
        if (tag == null) {
            return null;
        }
        Application application = applications.get(tag);
        if (application == null) {
            File folder = new File(getApplicationsFolder(context), tag);
            if (!folder.isDirectory()) {
                return null;
            }
            application = Application.load(folder);
            applications.put(tag, application);
        }
        return application;
    }

    /** The newest downloaded application, or null when none has been downloaded. */
    public static Application getLatestApplication(Context context) throws IOException {
        return getApplication(context, getLatestTag(context));
    }

    /**
     * Makes the application with this tag (the newest one for null) the one the views run, and
     * gives it.
     */
    public static synchronized Application markCurrentApplication(Context context, String tag) throws IOException {
        Application application = getApplication(context, tag == null ? getLatestTag(context) : tag);
        if (application != null) {
            currentTag = application.getTag();
        }
        return application;
    }

    /** The application the views run, or the newest one when none was marked. */
    public static synchronized Application getCurrentApplication(Context context) throws IOException {
        Application current = getApplication(context, currentTag);
        return current != null ? current : getLatestApplication(context);
    }

    /** Forgets the enrolment with everything kept for it: objects, queued data and applications. */
    public static synchronized void unenroll(Context context) {
        log.info("Unenrolling");
        getSettings(context).unenroll();
        DatabaseHelper.purgeAll(context);
        SyncImplementation.clearTemporaryData();
        JourneyDatabaseContext.closeCurrent();
        adapter = null;
        applications.clear();
        currentTag = null;
        try {
            FileUtils.deleteDirectory(getApplicationsFolder(context));
        } catch (IOException e) {
            log.warn("Could not delete the applications", e);
        }
    }
}
