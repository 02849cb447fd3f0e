/*
 * Creates SQLiteAdapter instances over an SQLiteDatabaseWrapper around the database returned by
 * DatabaseHelper.getDatabase.
 */
package com.brinorio.data;

import android.content.Context;

import com.brinorio.log.Logger;

public class SQLiteAdapterFactory implements SQLAdapterFactory {
	private static final Logger log = Logger.get("SQLiteAdapterFactory");
	public SQLiteAdapterFactory() {
		super();
		log.debug("Constructing SQLite adapter factory");
	}
	
	@Override
	public SQLAdapter buildAdapter(Context context) {
		// Each call builds a new adapter and wrapper, and the adapter reads the stored index set
		// in its constructor.
		return new SQLiteAdapter(getWrapper(context));
	}
	
	@Override
	public DatabaseWrapper getWrapper(Context context) {
		return new SQLiteDatabaseWrapper(DatabaseHelper.getDatabase(context));
	}
}
