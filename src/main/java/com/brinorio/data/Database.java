/*
 * Joins a DatabaseAdapter with a Schema: it turns stored ObjectData into Items through their
 * ObjectType and creates new, unsaved Items. It also gathers pending creates, updates, deletes and
 * relationship changes into one CRUD builder through trackChanges and trackDelete. storeAndForward
 * hands that batch to a SyncInterface and clears it, so the next tracked change starts a new
 * batch.
 */
package com.brinorio.data;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.brinorio.log.Logger;
import com.brinorio.remote.SyncInterface;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Schema;
import com.google.protobuf.ByteString;

import java.util.Map;

public final class Database {

	private final static Logger log = Logger.get("Database");

	private DatabaseAdapter adapter;

	// This DB's schema, must be set to be useful
	protected Schema schema;

	/**
	 * Built when the first change is tracked; null means nothing is pending.
	 */
	private Message.CRUD.Builder currentCrud = null;

	public Database(Schema schema, DatabaseAdapter adapter) {
		this.schema = schema;
		this.adapter = adapter;
	}

	public DatabaseAdapter getAdapter() {
		return adapter;
	}

	public final ObjectType getObjectType(String type) {
		return schema.getObjectType(type);
	}

	/**
	 * Only a MemoryAdapter can be cleared, and any other adapter throws.
	 */
	public void clear() {
		if (adapter instanceof MemoryAdapter) {
			((MemoryAdapter) adapter).clear();
		} else {
			throw new UnsupportedOperationException("clear() is not supported on " + adapter);
		}
	}

	public Schema getSchema() {
		return schema;
	}

	public String getName() {
		return adapter.getName();
	}

	public void setSchema(Schema schema) {
		this.schema = schema;
	}

	/**
	 * An unknown type returns null rather than throwing, as does an id the adapter does not hold.
	 */
	public final Item get(String type, UUID id) throws UndefinedTypeException {
		ObjectType objectType = getObjectType(type);
		if (objectType != null) {
			ObjectData data = getAdapter().get(type, id);
			return data != null ? objectType.fromData(this, data) : null;
		} else {
			return null;
		}
	}

	public final Query getAll(String type) throws UndefinedTypeException {
		ObjectType objectType = getObjectType(type);
		if (objectType == null) {
			throw new UndefinedTypeException("Undefined type `" + type + "`");
		}
		// An unknown type throws, otherwise it returns a query over the whole type with its
		// default sort.
		return new Query(this, objectType).sort();
	}

	protected void trackDelete(Item item) {
		if (currentCrud == null) {
			currentCrud = Message.CRUD.newBuilder();
		}
		Message.Item.Builder message = Message.Item.newBuilder();
		message.setId(ByteString.copyFrom(item.getId().getBytes()));
		message.setType(item.getTypeName());
		currentCrud.addDelete(message);
	}

	/**
	 * The persisted flag decides whether the item's attribute updates go into the create or the
	 * update list. For each relationship update, the item's id goes in "right". A null target is
	 * queued as a clear, and a persisted target is queued as an add with its id in "left". An
	 * unpersisted target is only logged and not queued.
	 */
	protected void trackChanges(Item item, boolean persisted) {
		if (currentCrud == null) {
			currentCrud = Message.CRUD.newBuilder();
		}
		Message.Item.Builder message = Message.Item.newBuilder();
		message.setId(ByteString.copyFrom(item.getId().getBytes()));
		message.setType(item.getTypeName());
		item.serializeAttributes(item.getAttributeUpdates(), message);
		if (!persisted) {
			currentCrud.addCreate(message);
		} else {
			currentCrud.addUpdate(message);
		}

		final Map<String, Item> relationships = item.getRelationshipUpdates();
		for (Map.Entry<String, Item> entry : relationships.entrySet()) {
			String key = entry.getKey();
			Item object = entry.getValue();
			Message.Relationship.Builder rel = Message.Relationship.newBuilder();
			rel.setName(key);
			rel.setRight(ByteString.copyFrom(item.getId().getBytes()));
			rel.setType(item.getTypeName());
			if (object == null) {
				currentCrud.addClear(rel);
			} else if (object.isPersisted()) {
				rel.setLeft(ByteString.copyFrom(object.getId().getBytes()));
				currentCrud.addAdd(rel);
			} else {
				// We can't send this just yet, but someone needs to deal with this
				log.error("Tracking changes for an unpersisted relationship: " + object);
			}
		}
	}

	/**
	 * Does nothing when no change is tracked; otherwise it enqueues the whole batch once and
	 * resets the builder.
	 */
	public void storeAndForward(SyncInterface sync) {
		if (currentCrud != null) {
			Message.CRUD crud = currentCrud.build();
			sync.enqueue(Message.StfMessage.Type.CRUD, crud, true);
			currentCrud = null;
		}
	}

	/**
	 * The item is not saved here. With a null id, it keeps whatever id the Item gives itself.
	 */
	public final Item create(String type, UUID id) {
		Item item = new Item(this, getObjectType(type));
		if (id != null) item.setId(id);
		return item;
	}
}
