/*
 * Holds one process-wide pair of databases for the current application: an in-memory temporary
 * store and a persisted store on the adapter Env supplies, both given the application's schema and
 * bundled in a DatabaseSet. get creates the instance on first use and, when a different
 * application tag arrives, swaps the schema on the same databases instead of opening new ones. An
 * observer on the persisted adapter raises a notification when a saved object's type asks for one,
 * and cancels it when the object is deleted. closeCurrent drops the instance so the next get
 * builds it again.
 */
package com.brinorio.android;

import android.content.Context;

import com.brinorio.UUID;
import com.brinorio.android.ui.NotificationManager;
import com.brinorio.data.Database;
import com.brinorio.data.DatabaseAdapter;
import com.brinorio.data.DatabaseSet;
import com.brinorio.data.Item;
import com.brinorio.data.MemoryAdapter;
import com.brinorio.data.NotificationConfiguration;
import com.brinorio.data.ObjectData;
import com.brinorio.data.ObjectObserver;
import com.brinorio.data.ObjectReference;
import com.brinorio.log.Logger;
import com.brinorio.rhino.Application;
import com.brinorio.schema.ObjectType;

import java.io.IOException;

/**
 * Management of the temporary and persisted data stores.
 *
 */
public class JourneyDatabaseContext {

    /**
     * Read and written only inside the static synchronized methods, so all access holds the class
     * lock.
     */
    private static JourneyDatabaseContext instance;

    private Application application;
    private Database temporaryDatabase;
    private Database persistedDatabase;
    private DatabaseSet databaseSet;
    private Context applicationContext;

    private static final Logger log = Logger.get("JourneyDatabaseContext");

    private final ObjectObserver observer = new ObjectObserver() {

        @Override
        public void objectSaved(ObjectData object) {
            // Any failure is logged rather than thrown, so a notification problem does not reach
            // the code that saved the object.
            try {
                ObjectType type = persistedDatabase.getObjectType(object.getType());

                if (type != null) {
                    NotificationConfiguration configuration = type.getNotificationConfiguration();

                    if (configuration != null) {
                        UUID userId = Env.getUserId(applicationContext);

                        // Whether to notify depends on the object and the current user's id.
                        if (configuration.shouldNotify(object, userId)) {
                            Item item = type.fromData(persistedDatabase, object);
                            NotificationManager.get(applicationContext).performNotification(configuration, item);
                        }
                    }
                }
            }
            catch (Exception e) {
                log.error("Error triggering notification", e);
            }

        }

        @Override
        public void objectDeleted(ObjectReference reference) {
            // Not guarded like objectSaved, so an exception here reaches the adapter.
            NotificationManager.get(applicationContext).cancelNotification(reference.getId());
        }

    };

    private JourneyDatabaseContext(Context applicationContext, Application application) {

        this.application = application;
        this.applicationContext = applicationContext;
        temporaryDatabase = new Database(application.getSchema(), new MemoryAdapter());
        // Constructor: only the temporary store's indexes are updated here; the persisted ones are
        // updated through updateIndexes. The observer is registered last, after both stores have a
        // schema.
        persistedDatabase = new Database(application.getSchema(), Env.getDatabaseAdapter(applicationContext));

        databaseSet = new DatabaseSet(persistedDatabase, temporaryDatabase);
        setApplication(application);

        updateTemporaryIndexes();

        DatabaseAdapter adapter = persistedDatabase.getAdapter();
        adapter.addObserver(observer);
    }

    public boolean matchesTag(String applicationTag) {
        // A null tag on the application never matches, even against a null argument.
        return application.getTag() != null && application.getTag().equals(applicationTag);
    }

    private void updateTemporaryIndexes() {
        temporaryDatabase.getAdapter().updateIndexes(application.getSchema());
    }


    /**
     * Reuses both databases and the DatabaseSet; only the schemas change, and indexes are left to
     * updateIndexes.
     */
    public void setApplication(Application application) {

        this.application = application;
        temporaryDatabase.setSchema(application.getSchema());
        persistedDatabase.setSchema(application.getSchema());
    }

    /**
     * Update the application database indexes.
     */
    public void updateIndexes() {
        updateTemporaryIndexes();
        persistedDatabase.getAdapter().updateIndexes(application.getSchema());
    }

    public Database getPersistedDatabase() {
        return persistedDatabase;
    }

    public ObjectObserver getObserver() {
        return observer;
    }

    /**
     * Only the first call's context and application build the instance; later calls ignore the
     * context and, on a tag mismatch, only swap the schema. An application without a tag is set
     * again on every call.
     */
    public static synchronized JourneyDatabaseContext get(Context context, Application application) {
        if (instance == null) {
            instance = new JourneyDatabaseContext(context.getApplicationContext(), application);
        }

        if (!instance.matchesTag(application.getTag())) {
            instance.setApplication(application);
        }
        return instance;
    }

    public static synchronized JourneyDatabaseContext getCurrent(Context context) throws IOException {
        if (instance == null) {
            // Returns null when Env has no current application; an existing instance is returned
            // whatever application it holds.
            Application application = Env.getCurrentApplication(context);
            return application == null ? null : get(context, application);
        }
        else {
            return instance;
        }
    }

    public DatabaseSet getDatabaseSet() {
        return databaseSet;
    }

    public static synchronized void closeCurrent() {
        if (instance != null) {
            // The next get or getCurrent creates new databases and a new observer.
            instance = null;
        }
    }
}
