package com.brinorio.data;

import com.brinorio.log.Logger;

public class DatabaseFactory {
	
	private final static Logger log = Logger.get("DatabaseFactory");

	// Only the SQLite adapter factory is in use
	public static SQLAdapterFactory BuildAdapterFactory() {
		// A new factory is returned on every call.
		return new SQLiteAdapterFactory();
	}
}
