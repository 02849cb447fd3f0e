package com.brinorio.data;

import com.brinorio.Message;
import com.brinorio.UUID;

import java.util.Hashtable;
import java.util.List;

/**
 * A store that sync can fill from the server: objects are placed by update id, and ranges of
 * update ids can be hashed, split and cleared.
 */
public abstract class SyncDatabaseAdapter extends DatabaseAdapter {

	public SyncDatabaseAdapter(String name) {
		super(name);
	}

	public abstract long lastUpdateId();

	public abstract Message.RangeHash calculateHash(long start, long end);

	public abstract long currentMinimumLocalUpdateId();

	public abstract int clearRange(long start, long end, Hashtable<UUID, ?> keep);

	public abstract List<Long> splitRange(long start, long end, int split, int minimum);

	/**
	 * Stores an object as received from the server.
	 */
	public void update(String type, UUID id, Message.Item item, long updateId, int hash) {
		save(new ObjectData(type, id, item, updateId, hash));
	}
}
