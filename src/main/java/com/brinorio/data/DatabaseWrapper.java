/*
 * Declares the database operations the data layer relies on: transactions, compiled statements,
 * raw SQL, and table-level query, insert, update and delete calls. Code such as DatabaseManager
 * runs its SQL through this interface rather than a concrete database class.
 */
package com.brinorio.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

public interface DatabaseWrapper {
	public void setTransactionSuccessful();
	public void beginTransactionNonExclusive();
	public void endTransaction();
	public StatementWrapper compileStatement(String sql) throws SQLException;
	public void execSQL(String sql) throws SQLException;
	public Cursor query(String table, String[] columns,
            String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy);
	public Cursor query(String table, String[] columns,
            String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy, String limit);
	public long insert(String table, String nullColumnHack,
            ContentValues contentValues);
	public long update(String table, ContentValues contentValues,
            String whereClause, String[] whereArgs);
	public int delete(String table, String whereClause, String[] whereArgs);
	public Cursor rawQuery(String sql, String[] selectionArgs);

}
