/*
 * SQLAdapter named "main" that refuses to run queries on the Android main thread; saves, reads and
 * index updates are not checked.
 */
package com.brinorio.data;

import android.os.Looper;

public class SQLiteAdapter extends SQLAdapter {
	public SQLiteAdapter(DatabaseWrapper databaseWrapper) {
		super("main", databaseWrapper);
	}
	
	@Override
	public ListDataSet execute(Query query) {
		validateMainThread();
		return super.execute(query);
	}

	protected void validateMainThread() {
		// The calling thread is the main thread exactly when its Looper is the main Looper.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("Cannot execute on main thread!");
		}
	}
	
}
