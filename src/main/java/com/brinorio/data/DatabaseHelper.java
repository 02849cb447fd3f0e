/*
 * Keeps one SQLiteOpenHelper for the app's store, opened with write-ahead logging, and hands
 * schema creation and version upgrades to DatabaseManager. getDatabase returns the shared writable
 * handle. purge empties the object tables, and also the store-and-forward table when asked, then
 * closes the helper and drops the singleton so the next getDatabase reopens it.
 */
package com.brinorio.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.brinorio.log.Logger;

/**
 * Helper for creating or updating the database
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and the new version.
	 */
	private static final int DATABASE_VERSION = 17;

	public static final Logger log = Logger.get("DatabaseHelper");

	// static singleton
	private static DatabaseHelper instance = null;

	private final DatabaseManager manager = new DatabaseManager(log);

	private DatabaseHelper(Context context) {
		super(context, "EMBARK_STORE", null, DATABASE_VERSION);
		// setWriteAheadLoggingEnabled exists only from API 16. getDatabase also enables WAL on API
		// 11 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setWriteAheadLoggingEnabled(true); // Create SQLite with WAL
		}
	}

	private static synchronized DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			// The application context is kept, so the singleton never holds an Activity.
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	public static synchronized SQLiteDatabase getDatabase(Context context) {
		SQLiteDatabase database = getInstance(context).getWritableDatabase();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			database.enableWriteAheadLogging();
		}
		return database;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		manager.onCreate(new SQLiteDatabaseWrapper(db));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		manager.onUpgrade(new SQLiteDatabaseWrapper(db), oldVersion, newVersion);
	}

	public static synchronized void purgeAll(Context context) {
		purge(context, true);
	}

	public static synchronized void purgeCache(Context context) {
		purge(context, false);
	}

	/**
	 * The finally block closes the helper and drops the singleton even when a delete fails. Any
	 * handle returned earlier by getDatabase is closed too.
	 */
	private static synchronized void purge(Context context, boolean stf) {
		final SQLiteDatabase database = getDatabase(context);
		try {
			database.delete("objects", null, null);
			database.delete("object_indexes", null, null);
			database.delete("index_blobs", null, null);
			if (stf) {
				database.delete("stf", null, null);
			}
		} finally {
			instance.close();
			instance = null;
		}
	}

}
