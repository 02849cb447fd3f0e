/*
 * Stores synced objects as JSON rows in an "objects" table and keeps secondary index rows in
 * "object_indexes", driven by an IndexSet that is itself saved as one JSON row in "index_blobs".
 * Queries ask the index set for key ranges under INDEX_LOCK; if it can answer, they join objects
 * to index rows, and otherwise they scan every row of the type and filter in memory. Saves write
 * the object row and rewrite its index rows in one transaction, while updateIndexes registers,
 * builds and drops index versions in phases under INDEX_BUILD_LOCK. Range methods count, hash,
 * split and clear objects by their uid column, which holds the update id.
 */
package com.brinorio.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.brinorio.JourneyJSON;
import com.brinorio.Message;
import com.brinorio.UUID;
import com.brinorio.indexing.IndexKey;
import com.brinorio.indexing.IndexRange;
import com.brinorio.indexing.IndexSet;
import com.brinorio.indexing.JourneyIndex;
import com.brinorio.indexing.ModelIndexes;
import com.brinorio.indexing.ModelVersionedIndexes;
import com.brinorio.log.Logger;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Schema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of a SyncDatabaseAdapter backed by an SQL database wrapper
 */
public abstract class SQLAdapter extends SyncDatabaseAdapter {
	/**
	 * The position of each column is relied on elsewhere: load reads id at 0, type at 1, uid at 2,
	 * hash at 3 and data at 4, and buildIndexes reads index_version at 5, so reordering this array
	 * breaks both.
	 */
	private static final String[] OBJECT_COLUMNS = new String[] { "id", "type", "uid", "hash", "data", "index_version" };
	private Logger log = Logger.get(getClass().getName());
	private DatabaseWrapper database;
	/**
	 * Shared by queries, saves and index builds; every read or change of it here happens under
	 * INDEX_LOCK.
	 */
	protected IndexSet indexes = new IndexSet();
	
	/**
	 * Guards the index set only for short lookups and updates; the slow work of building and
	 * deleting index rows runs outside it.
	 */
	private final Object INDEX_LOCK = new Object();
	/**
	 * Serialises whole updateIndexes runs so two builds or stale deletions never overlap.
	 */
	private final Object INDEX_BUILD_LOCK = new Object();

	public SQLAdapter(String name, DatabaseWrapper db) {
		super(name);
		this.database = db;
		// Runs in the constructor, so the stored index set is in memory before the first query or
		// save.
		loadIndexes();
	}
	
	/**
	 * Reads the single row keyed "indexes"; when it is absent the set stays empty, and when its
	 * JSON cannot be decoded the error is logged and the set is left unchanged. The top-level JSON
	 * value must be an object for the cast.
	 */
	protected void loadIndexes() {
		Cursor cur = database.query("index_blobs", new String[] { "data" }, "key = ?", new String[] { "indexes" }, null, null, null, "1");
		try {
			if (cur.moveToFirst()) {
				String data = cur.getString(0);
				try {
					@SuppressWarnings("unchecked")
					Map<String, Object> obj = (Map<String, Object>) JourneyJSON.decode(data);					
					indexes.loadJSON(obj);
				} catch (IOException e) {
					log.error("Failed to load indexes", e);
				}
			}
		} finally {
			cur.close();
		}
	}
	
	/**
	 * Replaces the stored row with the whole index set as JSON. Callers hold INDEX_LOCK inside a
	 * write transaction, so the stored set matches memory at commit; a negative row id or an
	 * encoding error becomes a RuntimeException.
	 */
	protected void persistIndexes() {
		StatementWrapper statement = database.compileStatement("INSERT OR REPLACE INTO index_blobs (key, data) VALUES (?, ?)");
		try {
			statement.bindString(1, "indexes");
			try {
				statement.bindString(2, JourneyJSON.encode(indexes.asJSON()));
				long row = statement.executeInsert();
				if (row < 0) {
					throw new RuntimeException("Insert error: " + row);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} finally {
			statement.close();
		}		
	}
	
	@Override
	public ListDataSet execute(Query query) {
		long start = System.nanoTime();
		List<IndexRange> indexRanges = null;
		boolean hasHold = false;
		ModelIndexes modelIndexes = null;
		ListDataSet result;
		try {
			synchronized (INDEX_LOCK) {
				// A null from either call means the type has no queryable index version or the
				// filter cannot be turned into ranges; either way the table scan runs and no hold
				// is taken.
				modelIndexes = indexes.queryableIndexesFor(query.getType().getName());
				if (modelIndexes != null) {
					 indexRanges = modelIndexes.getIndexRanges(query.getFilter());
					 if (indexRanges != null) {
						 hasHold = true;
						 modelIndexes.holdForQuery();
					 }
				}
			}
			if (indexRanges != null) {
				Explanation explanation = new Explanation("index");
				explanation.setRanges(indexRanges);
				Iterable<Item> objects = getByIndexes(query, indexRanges);
				result = filter(query, objects, explanation);
			} else {
				result = executeTableScan(query);
			}
			result.getExplanation().setDuration(System.nanoTime() - start);
		} finally {
			if (hasHold) {
				synchronized (INDEX_LOCK) {
					modelIndexes.releaseForQuery();
				}
			}
		}
		return result;
	}
	
	/**
	 * Items are made lazily from the open cursor, which is closed as soon as defaultFiltering
	 * returns, so that call must read every item it needs before returning.
	 */
	public ListDataSet executeTableScan(Query query) {
		ObjectType type = query.getType();
		Cursor cur = database.query("objects", OBJECT_COLUMNS, "type = ?", new String[] { type.getName() }, null, null, null);
		try {
			Iterable<Item> objects = new ItemIterable(query.getDatabase(), type, new ObjectDataIterable(cur));
			Explanation explanation = new Explanation("full scan");
			ListDataSet results = new ListDataSet(type, query.defaultFiltering(objects, explanation));
			results.setExplanation(explanation);
			return results;
		} finally {
			cur.close();
		}		
	}

	@Override
	public long nextLocalUpdateId() {
		// Local update ids are the negated wall-clock time in milliseconds: at 5000 ms this
		// returns -5000. Two calls within the same millisecond return the same id.
		return -System.currentTimeMillis();
	}	
	
	@Override
	public void updateIndexes(Schema schema) {
		log.trace("Updating indexes");
		// There are three phases: register, build, then drop stale. After each phase the status is
		// persisted, so the stored set reflects the last finished phase. Building and deleting run
		// outside INDEX_LOCK, so saves and queries continue meanwhile.
		// Each change of the set is stored in a write transaction taken before INDEX_LOCK, the
		// order save takes them in: taken the other way round, a save holding the database and
		// waiting for INDEX_LOCK would wait forever on this thread, which holds INDEX_LOCK and
		// waits for the database.
		synchronized (INDEX_BUILD_LOCK) {
			beginWriteTransaction();
			try {
				synchronized (INDEX_LOCK) {
					// The newly registered versions are persisted at once, so an adapter
					// constructed later loads them through loadIndexes even if the build below has
					// not finished.
					indexes.updateFromSchema(schema);
					persistIndexes();
				}
			} finally {
				endTransaction();
			}
			buildNewIndexes();
			persistIndexStatus();
			removeStaleIndexes();
			persistIndexStatus();
		}
		log.trace("Done updating indexes");		
	}

	/** Stores the status of the index set, in a write transaction taken before INDEX_LOCK. */
	private void persistIndexStatus() {
		beginWriteTransaction();
		try {
			synchronized (INDEX_LOCK) {
				indexes.updateStatus();
				persistIndexes();
			}
		} finally {
			endTransaction();
		}
	}
	
	/**
	 * Builds, for each indexed type, the version marked as building; types without one are
	 * skipped. The status change is persisted by the caller afterwards.
	 */
	private void buildNewIndexes() {
		for (String type : indexes.getIndexedTypes()) {
			ModelVersionedIndexes modelVersionedIndexes = indexes.getVersionedIndexes(type);
			ModelIndexes building = modelVersionedIndexes.getBuildingIndex();
			if (building != null) {
				buildIndexes(building);
			}
		}		
	}

	/**
	 * Deletes the rows of every stale version of every type. Inside the loop the variable named
	 * indexes hides the field of the same name.
	 */
	private void removeStaleIndexes() {
		for (String type : indexes.getIndexedTypes()) {
			ModelVersionedIndexes modelVersionedIndexes = indexes.getVersionedIndexes(type);
			List<ModelIndexes> stale = modelVersionedIndexes.getStaleIndexes();
			for (ModelIndexes indexes : stale) {
				deleteIndex(indexes);
			}
		}		
	}

	/**
	 * Deletes in batches: the subquery picks up to 500 object ids holding rows of this type and
	 * version, and all rows of that version for those ids go. The loop ends on the first pass that
	 * deletes nothing, e.g. 1,200 rows give passes of 500, 500, 200 and 0.
	 */
	protected void deleteIndex(ModelIndexes index) {
		log.trace("Deleting " + index.getType() + ":" + index.getVersion());

		int deleteCount;
		do {
			String where = "type = ? AND index_version = ? AND id IN (SELECT id FROM object_indexes " +
							"WHERE type = ? AND index_version = ? LIMIT 500)";
			String[] args = new String[] { index.getType(), index.getVersion() + "", index.getType(), index.getVersion() + ""};
			deleteCount = database.delete("object_indexes", where, args);
			log.trace("Deleted " + deleteCount + " for " + index.getType() + ":" + index.getVersion());
		} while (deleteCount > 0);
		// The status changes only in memory; persistIndexStatus stores it afterwards.
		index.setStatus(ModelIndexes.Status.DELETED);
	}

	/**
	 * Repeatedly takes up to 500 objects whose index_version is below the target, writes their
	 * index rows and raises their index_version, each batch in its own transaction so saves can
	 * run in between. It stops when a batch finds nothing, e.g. 1,250 objects take batches of 500,
	 * 500, 250 and 0.
	 */
	private void buildIndexes(ModelIndexes indexes) {
		log.trace("Building " + indexes.getType() + ":" + indexes.getVersion());

		int processed = -1;
		while (processed != 0) {
			database.beginTransactionNonExclusive();
			try {
				processed = 0;
				Cursor cur = database.query("objects", OBJECT_COLUMNS, "type = ? AND index_version < ?", new String[] {indexes.getType(), indexes.getVersion() + ""}, null, null, null, "500");
				try {
					for (ObjectData data : new ObjectDataIterable(cur)) {
						processed++;
						long rowVersion = cur.getLong(5);
		
						// TODO adding should check version to ensure index hasn't
						// be superseded
						writeIndexValues(indexes, data);
						// Raising the version is what keeps this row out of the next batch's
						// query; without it the same rows would be selected forever.
						updateIndexVersion(data.getType(), data.getId(), indexes.getVersion());
					}
				} finally {
					cur.close();
				}
				log.trace("Built " + processed + " for " + indexes.getType() + ":" + indexes.getVersion());
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
		// Like deleteIndex, READY is set only in memory and persisted by the caller.
		indexes.setStatus(ModelIndexes.Status.READY);
		log.trace("Built " + indexes.getType() + ":" + indexes.getVersion());
	}

	/**
	 * Removes the object's index rows of every version at once.
	 */
	private void deleteObjectIndexes(String type, UUID id) {
		database.delete("object_indexes", "id = ? AND type = ?", new String[] { id.toString(), type });		
	}

	/**
	 * Inserts one row per index of this version, with the key from generateKey stored as an
	 * encoded blob. The caller supplies the transaction and must have removed older rows for the
	 * object first, as save does.
	 */
	private void writeIndexValues(ModelIndexes indexes, ObjectData data) {
		for (JourneyIndex index : indexes.getIndexes()) {
			StatementWrapper statement = database.compileStatement("INSERT INTO object_indexes " +
					" (id, type, index_name, key, index_version) VALUES (?,?,?,?,?)");
			IndexKey indexKey = index.generateKey(data);
			try {
				statement.bindString(1, data.getId().toString());
				statement.bindString(2, data.getType());
				statement.bindString(3, index.getName());
				statement.bindBlob(4, indexKey.encode());
				statement.bindLong(5, indexes.getVersion());

				long row = statement.executeInsert();
				if (row < 0) {
					throw new RuntimeException("Insert error: " + row);
				}
			} finally {
				statement.close();
			}
		}
		
	}

	/**
	 * Records the index version that the object's index rows now match, which buildIndexes
	 * compares against.
	 */
	private void updateIndexVersion(String type, UUID id, long indexVersion) {
		ContentValues values = new ContentValues();
		values.put("index_version", indexVersion);
		database.update("objects", values, "id = ? AND type = ?", new String[] {id.toString(), type});
		
	}

	/**
	 * The three parameters fill type, version and index name; the key condition comes from the
	 * range as SQL text. Rows are copied into a list before the cursor closes, because the item
	 * iterable reads it lazily.
	 */
	private Collection<Item> getByIndex(Query query, IndexRange range) {
		String tables = "objects INNER JOIN object_indexes ON objects.type = object_indexes.type " +
						"AND objects.id = object_indexes.id";
		String where = "object_indexes.type = ? AND object_indexes.index_version = ? AND object_indexes.index_name = ? AND " +
						 range.getSqlClause("object_indexes.key");
		String[] params = new String[] {range.getType(), range.getIndexVersion() + "", range.getIndexName()};
		// objects.* returns the table's own column order, so load reading by position requires
		// that order to be id, type, uid, hash, data.
		Cursor cur = database.query(tables, new String[] {"objects.*"}, where, params, null, null, null);
		try {
			Iterable<Item> iterable = new ItemIterable(query.getDatabase(), query.getType(), new ObjectDataIterable(cur));
			Collection<Item> results = new ArrayList<Item>();
			for (Item item : iterable) {
				results.add(item);
			}
			return results;			
		} finally {
			cur.close();
		}		
	}

	/**
	 * The union of all ranges is gathered in a HashSet, so an item matched by several ranges
	 * appears once as far as Item's equals and hashCode allow; result order is not kept.
	 */
	protected Collection<Item> getByIndexes(Query query, List<IndexRange> indexRanges) {
		// TODO potentially could use set operations at database level
		// worth investigating
        Set<Item> all = new HashSet<Item>();
        for (IndexRange range : indexRanges) {
			all.addAll(getByIndex(query, range));
		}
        return all;
	}	
	
	@Override
	public ObjectData get(String type, UUID id) {
		if (id == null) {
			return null;
		}
		
		Cursor cur = database.query("objects", OBJECT_COLUMNS, "type = ? AND id = ?", 
			new String[] {type, id.toString()}, null, null, null, "1");	
		try {
			if (cur.moveToFirst()) {
				return load(cur);
			}
		} finally {
			cur.close();
		}
		return null;
	}
	

	@Override
	public void save(ObjectData object) {
		database.beginTransactionNonExclusive();
		Deque<ModelIndexes> modelIndexes;
		long indexVersion;
		synchronized (INDEX_LOCK) {
			modelIndexes = indexes.maintainedIndexesFor(object.getType());
			if (modelIndexes.isEmpty()) {
				indexVersion = -1;
			} else {
				indexVersion = modelIndexes.getLast().getVersion();
			}
		}
		try {
			StatementWrapper statement = database.compileStatement("INSERT OR REPLACE " +
									"INTO objects (id, type, data, uid, hash, index_version) VALUES (?, ?, ?, ?, ?, ?)");
			try {
				statement.bindString(1, object.getId().toString());
				statement.bindString(2, object.getType());

				try {
					String json = object.toJSONString();
					statement.bindString(3, json);
					statement.bindLong(4, object.getUpdateId());
					statement.bindLong(5, object.getHash());

					statement.bindLong(6, indexVersion);
					
					long row = statement.executeInsert();
					if (row < 0) {
						throw new RuntimeException("Insert error: " + row);
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			} finally {
				statement.close();
			}
			// Old index rows of all versions are cleared before writing, so index values from the
			// previous contents of the object do not remain.
			deleteObjectIndexes(object.getType(), object.getId());
			for (ModelIndexes index : modelIndexes) {
				writeIndexValues(index, object);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		// Listeners are told only after the transaction has ended.
		notifySave(object);
	}
	
	@Override
	public void delete(String type, UUID id) {
		// TODO test delete properly removes rows
		database.delete("objects", "type = ? AND id = ?", new String[] {type, id.toString()});
		// The object row and its index rows are removed by two separate statements before
		// listeners are notified with a reference naming this adapter.
		deleteObjectIndexes(type, id);
		notifyDelete(new ObjectReference(getName(), type, id));
	}

	/**
	 * Adapts a cursor to an Iterator whose next returns the cursor itself, positioned on the
	 * current row, so values must be read before the next call. Each iterator calls moveToFirst,
	 * so a new iterator restarts the shared cursor. Movement is lazy: with rows A and B, hasNext
	 * is true, next gives A, hasNext moves to B, next gives B, and hasNext then finds no more
	 * rows.
	 */
	private class IterableCursor implements Iterable<Cursor> {
		private Cursor cursor;

		private IterableCursor(Cursor cursor) {
			this.cursor = cursor;
		}

		@Override
		public Iterator<Cursor> iterator() {
			final boolean hasAny = cursor.moveToFirst();
			return new Iterator<Cursor>() {
				boolean hasMore = hasAny;
				// True at first because moveToFirst already positioned the cursor on the first
				// row.
				boolean advanced = true;
				@Override
				public boolean hasNext() {
					advance();
					return hasMore;
				}

				private void advance() {
					if (!advanced) {
						hasMore = cursor.moveToNext();
						advanced = true;
					}
				}

				@Override
				public Cursor next() {
					advance();
					advanced = false;
					if (!hasMore) {
						throw new IllegalStateException("past end of results");
					}
					return cursor;
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}				
			};
		}
		
	}
	
	/**
	 * Turns each cursor row into ObjectData through load; removal is not supported.
	 */
	private class ObjectDataIterable implements Iterable<ObjectData> {
		private Cursor cur;
		
		private ObjectDataIterable(Cursor cur) {
			this.cur = cur;
			
		}

		@Override
		public Iterator<ObjectData> iterator() {
			final Iterator<Cursor> ic = new IterableCursor(cur).iterator();
			return new Iterator<ObjectData>() {
				@Override
				public boolean hasNext() {
					return ic.hasNext();
				}

				@Override
				public ObjectData next() {
					Cursor c = ic.next();
					return load(c);
				}

				@Override
				public void remove() {
					ic.remove();
				}				
			};
		}
	}
	
	/**
	 * Converts each ObjectData into an Item of the given type with fromData, one at a time as
	 * iteration proceeds.
	 */
	private class ItemIterable implements Iterable<Item> {
		private Database database;
		private Iterable<ObjectData> iterable;
		private ObjectType type;
		
		public ItemIterable(Database database, ObjectType type, Iterable<ObjectData> iterable) {
			this.database = database;
			this.iterable = iterable;
			this.type = type;
		}

		@Override
		public Iterator<Item> iterator() {
			final Iterator<ObjectData> iterator = iterable.iterator();
			return new Iterator<Item>() {
				@Override
				public boolean hasNext() {
					return iterator.hasNext();
				}

				@Override
				public Item next() {
					ObjectData data = iterator.next();
					return type.fromData(database, data);
				}

				@Override
				public void remove() {
					iterator.remove();
				}
				
			};
		}
	}
	
	@Override
	public void beginWriteTransaction() {
		database.beginTransactionNonExclusive();
		
	}

	@Override
	public void endTransaction() {
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * The uid column is read back as the update id.
	 */
	private ObjectData load(Cursor cursor) {
		String typeName = cursor.getString(1);
		String idString = cursor.getString(0);
		long updateId = cursor.getLong(2);
		int hash = cursor.getInt(3);
		String dataString = cursor.getString(4);
		try {
			ObjectData objectData = new ObjectData(dataString);
			objectData.setId(UUID.from(idString));
			objectData.setType(typeName);
			objectData.setUpdateId(updateId);
			objectData.setHash(hash);
			return objectData;				
		} catch (IOException e) {
			throw new RuntimeException(e);		}
	}	
	
	@Override
	public Message.RangeHash calculateHash(final long start, final long end) {
		final int count = countRange(start, end); 
		final int hash = hashRange(start, end);
		return Message.RangeHash.newBuilder().setHash(hash).setObjectCount(count).build();
	}	

	@Override
	public long currentMinimumLocalUpdateId() {
		return -System.currentTimeMillis();
	}	
	
	/**
	 * Deletes the objects in the range in chunks, keeping those whose ids are in keep.
	 */
	@Override
	public int clearRange(long start, long end, Hashtable<UUID, ?> keep) {
		// A null keep set is treated as empty, so every object in the range is deleted.
		if (keep == null) {
			keep = new Hashtable<UUID, String>();
		}
		int keepCount = keep.size();
		int totalDeleted = 0;
		int kept = 0;
		boolean deletedSomething = true;
		// Each pass reads at most this many rows in its own write transaction; toDelete is sized
		// to it and reused, with only the first numberDeleting entries valid in a pass.
		int LIMIT = 150;
		ObjectReference[] toDelete = new ObjectReference[LIMIT]; 
		
		while (deletedSomething || kept > 0) {
			beginWriteTransaction();
			try {
				// Deleted rows leave the table but kept ones stay, so the offset skips exactly the
				// rows kept so far. With 10 kept among the first 150, the next pass starts at
				// offset 10.
				Cursor cursor = queryRange(start, end, new String[] {"id", "type"}, kept, LIMIT);
				try {
					int numberDeleting = 0;
					for (boolean cont = cursor.moveToFirst(); cont; cont = cursor.moveToNext()) {
						String id = cursor.getString(0);
						String type = cursor.getString(1);
						toDelete[numberDeleting] = new ObjectReference(type, UUID.from(id));
						numberDeleting++;
					}
					deletedSomething = false;
					log.trace("Clearing " + numberDeleting + " - " + keepCount + " objects");
					for (int i = 0; i < numberDeleting; i++) {
						ObjectReference ref = toDelete[i];
						if (!keep.containsKey(ref.getId())) {
							// Individual references are logged only for batches of at most 8
							// objects.
							if (numberDeleting <= 8) {
								log.trace("Clearing " + ref);
							}
							delete(ref.getType(), ref.getId());
							deletedSomething = true;
							totalDeleted ++;
						} else {
							kept++;
						}
					}
					// A short batch means the range has been read to its end.
					if (numberDeleting < LIMIT) {
						return totalDeleted;
					}
				} finally {
					cursor.close();
				}
			} finally {
				endTransaction();
			}
		}
		
		return totalDeleted;
	}

	/**
	 * The range is half open, [start, end), and ordered by uid. The first offset rows are skipped. A
	 * limit of 0 means no limit.
	 */
	private Cursor queryRange(long start, long end, String[] columns, int offset, int limit) {
		String startS = Long.toString(start);
		String endS = Long.toString(end);
		// SQLite's "offset,limit" form: offset 10 and limit 150 give "10,150". With a limit of 0
		// the offset is not applied either.
		String limitS = limit == 0 ? null : offset + "," + limit;
		String order = "uid ASC";
		return database.query("objects", columns, "uid >= ? AND uid < ?", new String[] {startS, endS}, null, null, order, limitS);
	}	
	
	// range support
	
	/**
	 * @return The last update ID seen on the local journey instance, or 0 if no updates
	 *         have been published
	 */
	@Override
	public long lastUpdateId() {

		Cursor cur = database.query("objects", new String[] { "uid" }, null, null, null, null, "uid DESC", "1");
		
		try {
			if (!cur.moveToFirst()) {
				return 0;	// no updates so far
			}
			return cur.getLong(0);
		} finally {
			cur.close();
		}		
	}
	
	/**
	 * Counts objects with start <= uid < end.
	 */
	protected int countRange(long start, long end) {
		String startS = Long.toString(start);
		String endS = Long.toString(end);
		Cursor c = this.database.rawQuery("SELECT COUNT(*) FROM objects WHERE uid >= ? AND uid < ?", new String [] {startS, endS});
		try {
			if (!c.moveToFirst()) {
				return 0;
			}
			return c.getInt(0);
		} finally {
			c.close();
		}
	}
	
	protected int hashRange(long start, long end) {
		String startS = Long.toString(start);
		String endS = Long.toString(end);
		// The sum does not depend on row order, so two stores holding the same objects in a range
		// get the same value.
		Cursor c = this.database.rawQuery("SELECT SUM(hash) FROM objects WHERE uid >= ? AND uid < ?", new String [] {startS, endS});
		try {
			if (!c.moveToFirst()) {
				return 0;
			}
			return c.getInt(0);
		} finally {
			c.close();
		}
	}
	
	/**
	 * Returns the uid at a zero-based offset in uid order within [start, end), or 0 when the range
	 * has no row there: with uids 10, 20, 30, 40 and offset 3 it gives 40.
	 */
	protected long uidAtOffset(long start, long end, int offset) {
		String startS = Long.toString(start);
		String endS = Long.toString(end);
		String limitS = offset + ",1";
		Cursor c = this.database.query("objects", new String[] {"uid"}, "uid >= ? AND uid < ?",
			new String [] { startS, endS }, null, null, "uid ASC", limitS);
		try {
			if (!c.moveToFirst()) {
				return 0;
			}
			return c.getLong(0);
		} finally {
			c.close();
		}
	}
	
	@Override
	public List<Long> splitRange(long start, long end, int split, int minimum) {
		int count = countRange(start, end);
		
		int sectionSize = Math.max(count/split, minimum);
		long subStart = start;
		List<Long> startUids = new ArrayList<Long>(); 
		while (startUids.size() < split) {
			startUids.add(subStart);
			long uid = uidAtOffset(subStart, end,  sectionSize);
			if (uid == 0 || uid <= subStart || uid >= end) {
				break;
			}
			subStart = uid;
		}
		return startUids;
	}
}
