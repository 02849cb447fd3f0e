/*
 * Passes each DatabaseWrapper call straight to one SQLiteDatabase. Compiled statements come back
 * wrapped the same way. Transactions follow Android's order: begin, then setTransactionSuccessful,
 * then endTransaction. The caller closes the cursors and statements it gets back.
 */
package com.brinorio.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * The DatabaseWrapper of an android SQLiteDatabase; every call goes straight to it.
 */
public class SQLiteDatabaseWrapper implements DatabaseWrapper {
	private final SQLiteDatabase database;

	public SQLiteDatabaseWrapper(SQLiteDatabase database) {
		this.database = database;
	}

	@Override
	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	/**
	 * Opens the transaction in immediate mode, so other connections can still read while it is
	 * open.
	 */
	@Override
	public void beginTransactionNonExclusive() {
		database.beginTransactionNonExclusive();
	}

	/**
	 * Commits only if setTransactionSuccessful was called after the begin; otherwise the
	 * transaction is rolled back.
	 */
	@Override
	public void endTransaction() {
		database.endTransaction();
	}

	@Override
	public StatementWrapper compileStatement(String sql) {
		return new SQLiteStatementWrapper(database.compileStatement(sql));
	}

	@Override
	public void execSQL(String sql) {
		database.execSQL(sql);
	}

	@Override
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	@Override
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {
		return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	/**
	 * Returns the new row id, or -1 when the insert fails.
	 */
	@Override
	public long insert(String table, String nullColumnHack, ContentValues contentValues) {
		return database.insert(table, nullColumnHack, contentValues);
	}

	/**
	 * SQLiteDatabase returns the number of rows changed as an int, which is widened to long here.
	 */
	@Override
	public long update(String table, ContentValues contentValues, String whereClause, String[] whereArgs) {
		return database.update(table, contentValues, whereClause, whereArgs);
	}

	@Override
	public int delete(String table, String whereClause, String[] whereArgs) {
		return database.delete(table, whereClause, whereArgs);
	}

	/**
	 * Each selectionArgs value binds, in order, to one ? in the SQL.
	 */
	@Override
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return database.rawQuery(sql, selectionArgs);
	}

	/**
	 * The StatementWrapper of an SQLiteStatement.
	 */
	private static class SQLiteStatementWrapper implements StatementWrapper {
		private final SQLiteStatement statement;

		private SQLiteStatementWrapper(SQLiteStatement statement) {
			this.statement = statement;
		}

		@Override
		public long simpleQueryForLong() {
			// Returns the first column of the first row, and throws if the query returns no rows.
			return statement.simpleQueryForLong();
		}

		/**
		 * Parameter indexes start at 1.
		 */
		@Override
		public void bindBlob(int i, byte[] value) {
			statement.bindBlob(i, value);
		}

		@Override
		public void bindString(int i, String value) {
			statement.bindString(i, value);
		}

		@Override
		public void bindLong(int i, long value) {
			statement.bindLong(i, value);
		}

		@Override
		public long executeInsert() {
			// Returns the new row id, or -1 on failure.
			return statement.executeInsert();
		}

		@Override
		public void close() {
			statement.close();
		}
	}
}
