/*
 * Compiled SQL statement whose parameters are bound by position starting at 1, before
 * executeInsert runs it.
 */
package com.brinorio.data;

import java.io.Closeable;

/**
 * Wrapper for a compiled SQL statement
 */
public interface StatementWrapper extends Closeable {
	long simpleQueryForLong();

	void bindBlob(int i, byte[] value);

	void bindString(int i, String value);

	void bindLong(int i, long value);

	long executeInsert();
	
	@Override
	void close();
	
}
