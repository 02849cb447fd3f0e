/*
 * Holds one stored object in memory. Plain attribute values are keyed by name, and belongs-to
 * links are kept both as foreign UUIDs and as a lazily filled cache of loaded Items, each with a
 * dirty set, so isModified reports pending changes. Reads and writes are checked against the
 * ObjectType's variable definitions: relationship keys go to the belongs-to maps and query keys
 * yield a has-many Query. updateFromData and reload fill the state from stored data, toData
 * converts it back, and save and delete go through the Database's adapter and report to the
 * Database.
 */
package com.brinorio.data;

import com.brinorio.Evaluable;
import com.brinorio.Evaluator;
import com.brinorio.Message;
import com.brinorio.TypeConversionException;
import com.brinorio.UUID;
import com.brinorio.log.Logger;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Relationship;
import com.brinorio.schema.Variable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A persistent object. To support indexes and dirty detection accurately, all
 * properties of localObjects should be changed via methods of this class,
 * do not change attributes or relationships in their respective maps directly.
 *
 */

public final class Item implements Evaluable {

	private static final Logger log = Logger.get("Item");
	private Map<String, Object> attributes = new HashMap<String, Object>();
	private Set<String> attributesDirty = new HashSet<String>();

	/**
	 * Note that these are the ids of foreign items, a null UUID could also
	 * be stored in this map as an ids of null objects.
	 */
	private Map<String, UUID> belongsToIds = new HashMap<String, UUID>();

	private Map<String, Item> belongsToCache = new HashMap<String, Item>();

	private Set<String> belongsToDirty = new HashSet<String>();

	/**
	 * Whether or not this object has been removed from the database.
	 */
	private boolean deleted = false;

	private UUID id;
	private ObjectType type;
	private Database database;
	private long updateId;
	private int hash;
	private boolean saving = false;
	private boolean persisted;

	/**
	 * Used for rows that already exist in storage, so persisted starts true. The id is checked
	 * only after the fields are assigned, and a null id throws IllegalArgumentException.
	 */
	public Item(Database store, UUID id, ObjectType type, long updateId, int hash) {
		this.id = id;
		this.type = type;
		this.database = store;
		this.updateId = updateId;
		this.hash = hash;
		this.persisted = true;

		if (this.id == null) {
			throw new IllegalArgumentException("id must be specified");
		}
	}

	/**
	 * Creates an unsaved item with a freshly generated UUID; persisted stays false until save
	 * succeeds.
	 */
	public Item(Database store, ObjectType type) {
		this.database = store;
		this.type = type;
		this.id = UUID.create();
	}

	public void set(String key, Object value) throws TypeConversionException {
		Variable variable = type.getAttribute(key);
		if (variable == null) {
			throw new TypeConversionException(key, "is not defined");
		}

		if (!isWritable(key)) {
			throw new TypeConversionException(key, "is not writable");
		}

		variable.getType().checkType(value);

		// Relationship values go through setBelongsTo, which marks the key dirty on every call.
		// Plain attributes are marked dirty only when the value actually changes, so setting 5
		// over 5, or null over null, leaves isModified unchanged.
		if (variable.isRelationship()) {
			setBelongsTo(key, (Item) value);
		} else {
			Object previousValue = attributes.put(key, value);
			if (previousValue == null ? value != null : !previousValue.equals(value)) {
				attributesDirty.add(key);
			}
		}
	}

	public boolean isWritable(String key) {
		return type.isWritable(key);
	}

	public Map<String, Object> getAttributeUpdates() {
		Map<String, Object> result = new HashMap<String, Object>();

		for (String key : attributesDirty) {
			Object value = attributes.get(key);
			result.put(key, value);
		}

		return result;
	}

	public Map<String, Item> getRelationshipUpdates() {
		Map<String, Item> result = new HashMap<String, Item>();

		for (String key : belongsToDirty) {
			Item value = belongsToCache.get(key);
			result.put(key, value);
		}

		return result;
	}

	public Object get(String key) {
		Object result = null;

		Variable variable = type.getAttribute(key);

		if (variable != null) {
			if (variable.isRelationship()) {
				result = getBelongsTo(key);
			} else if (variable.isQuery()) {
				result = getHasMany(key);
			} else {
				// special case to return 'id' of a belongsTo
				if (variable.isRelationshipId()) {
					// Drops the last three characters to get the relationship name; for example,
					// owner_id becomes owner. When that relationship exists, the result comes only
					// from belongsToIds, as a string or null, and never from attributes.
					String excludingId = key.substring(0, key.length() - 3);
					if (type.hasBelongsTo(excludingId)) {
						UUID id = getBelongsToId(excludingId);
						if (id != null) {
							result = id.toString();
						}
						return result;
					}
				}
				result = variable.getType().getValue(attributes.get(key));
			}
		}

		return result;
	}

	public boolean isPersisted() {
		return persisted;
	}

	protected void setId(UUID id) {
		this.id = id;
	}

	public Database getDatabase() {
		return database;
	}

	public void setBelongsTo(String name, Item value) {

		Relationship rel = type.getBelongsTo(name);

		// A null value is stored explicitly in the cache, so getBelongsTo returns null from the
		// cache instead of reloading the old foreign item.
		if (value == null) {
			belongsToDirty.add(name);
			belongsToCache.put(name, null);
			belongsToIds.put(name, null);
		} else {
			// The foreign item's type must equal the relationship's declared foreign type,
			// otherwise IllegalArgumentException is thrown.
			if (!rel.getForeignType().equals(value.getType())) {
				throw new IllegalArgumentException(
						type + "." + name + " must be set to a " + rel.getForeignType() + ", not " + value.getType());
			}

			belongsToDirty.add(name);
			belongsToCache.put(name, value);
			belongsToIds.put(name, value.getId());
		}
	}

	/**
	 * Only a persisted item is removed through the adapter and reported to the database. The
	 * deleted flag is set in both cases, which turns later save calls into no-ops.
	 */
	public void delete() {
		if (isPersisted()) {
			database.getAdapter().delete(getTypeName(), id);
			database.trackDelete(this);
		}
		deleted = true;
	}

	public ObjectType getType() {
		return type;
	}

	public String getTypeName() {
		return type.getName();
	}

	public UUID getId() {
		return id;
	}

	public String getDisplay() {
		return StringFormatter.format(this);
	}

	public String getDisplay(String attributeName, String format) {
		Object attribute = get(attributeName);

		return (attribute == null || getType() == null) ? "" : getType().getAttribute(attributeName).getType().toString(
				attribute, format);
	}

	public Item getBelongsTo(String name) {
		Item object = null;
		Relationship rel = type.getBelongsTo(name);

		if (rel != null) {
			// Uses containsKey rather than a null check, so a link explicitly cleared to null is
			// served from the cache. Otherwise the item is loaded by its id and cached.
			if (belongsToCache.containsKey(name)) {
				object = belongsToCache.get(name);
			} else {
				UUID foreignId = belongsToIds.get(name);
				ObjectType foreignType = rel.getForeignType();
				if (foreignId != null) {
					object = database.get(foreignType.getName(), foreignId);
					belongsToCache.put(name, object);
				}
			}
		}

		return object;
	}

	public UUID getBelongsToId(String name) {
		Relationship rel = type.getBelongsTo(name);
		return rel == null ? null : belongsToIds.get(name);
	}

	public Query getHasMany(String relationship) {
		Relationship rel = type.getHasMany(relationship);
		// Builds a query over the related type whose relationship field matches this item's id
		// string.
		return new Query(database, rel.getObjectType()).filter(rel.getName(), getId().toString());
	}

	@Override
	public Object evaluate(String expression) {
		return Evaluator.evaluate(this, expression);
	}

	@Override
	public void evaluate(String expression, Object value) throws TypeConversionException {
		Evaluator.evaluate(this, expression, value);
	}

	public void updateFromData(ObjectData data) {

		// All in-memory state, including unsaved changes, is discarded before loading. Unknown
		// attribute or relationship names are skipped, and attributes whose fromJSON result is
		// null, as well as null relationship ids, are left absent.
		attributes.clear();
		attributesDirty.clear();
		belongsToCache.clear();
		belongsToIds.clear();
		belongsToDirty.clear();

		updateId = data.getUpdateId();
		hash = data.getHash();

		// load attributes
		for (Map.Entry<String, Object> entry : data.getAttributes().entrySet()) {
			Variable attribute = type.getAttribute(entry.getKey());
			if (attribute != null) {
				Object value = attribute.getType().fromJSON(entry.getValue());
				if (value != null) {
					attributes.put(attribute.getName(), value);
				}
			}
		}
		// load relationships
		for (Map.Entry<String, UUID> entry : data.getBelongsTo().entrySet()) {
			Relationship relationship = type.getBelongsTo(entry.getKey());

			if (relationship != null && entry.getValue() != null) {
				belongsToIds.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public void serializeAttributes(Map<String, Object> attributes, Message.Item.Builder message) {
		// Each key must name an attribute of the type, since createAttribute reads that
		// attribute's name and converter.
		for (Map.Entry<String, Object> entry : attributes.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();

			Variable attribute = type.getAttribute(key);

			message.addAttribute(createAttribute(attribute, value));
		}
	}

	public Message.Attribute createAttribute(Variable attribute, Object value) {

		return Message.Attribute.newBuilder().setKey(attribute.getName()).setValue(attribute.getType().toPb(value)).build();
	}

	public boolean isModified() {
		return !attributesDirty.isEmpty() || !belongsToDirty.isEmpty();
	}

	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * Loads a fresh copy and overlays the pending attribute and relationship changes on it. The
	 * dirty sets are kept, so the item still reports itself modified. The cache is rebuilt holding
	 * only the pending links, so other links load again on demand. If no stored copy is found,
	 * nothing changes, and an UndefinedTypeException leaves the item as it was.
	 */
	public void reload() {
		try {
			Item loadedItem = database.get(getTypeName(), getId());

			if (loadedItem != null) {
				Map<String, Object> newData = new HashMap<String, Object>(loadedItem.attributes);

				Map<String, Object> updates = getAttributeUpdates();
				for (Map.Entry<String, Object> entry : updates.entrySet()) {
					String name = entry.getKey();
					Object value = entry.getValue();
					newData.put(name, value);
				}
				attributes = newData;

				Map<String, Item> newBelongsToCache = new HashMap<String, Item>();
				Map<String, UUID> newBelongsToIds = new HashMap<String, UUID>(loadedItem.belongsToIds);

				Map<String, Item> relationshipUpdates = getRelationshipUpdates();
				for (Map.Entry<String, Item> entry : relationshipUpdates.entrySet()) {
					String name = entry.getKey();
					Item value = entry.getValue();
					if (value == null) {
						newBelongsToIds.put(name, null);
						newBelongsToCache.put(name, null);
					} else {
						newBelongsToIds.put(name, value.getId());
						newBelongsToCache.put(name, value);
					}
				}
				belongsToCache = newBelongsToCache;
				belongsToIds = newBelongsToIds;
			}
		} catch (UndefinedTypeException e) {

		}
	}

	public void save() {
		// The saving flag stops re-entry when items refer to each other: if A belongs to unsaved B
		// and B belongs to A, saving A saves B, and B's nested save of A returns at once.
		if (!deleted && (isModified() || !isPersisted()) && !saving) {
			try {
				saving = true;

				// first, save all new relationships...
				for (Item item : belongsToCache.values()) {
					if (item != null && !item.isPersisted()) {
						item.save();
					}
				}

				updateId = database.getAdapter().nextLocalUpdateId();
				hash = 0;
				// Read before persisted is set, so trackChanges can tell a first insert from an
				// update.
				boolean wasPersisted = isPersisted();
				database.getAdapter().save(this.toData());
				this.persisted = true;
				database.trackChanges(this, wasPersisted);

				// The dirty sets are cleared only after the adapter write succeeds; if it throws,
				// the changes stay pending while finally still resets saving.
				attributesDirty.clear();
				belongsToDirty.clear();
			} finally {
				saving = false;
			}
		}
	}

	/**
	 * Two items are equal when their ids and types match; hashCode is built from the same two
	 * fields.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (id == null)
			return false;
		if (o == null)
			return false;
		if (getClass() != o.getClass())
			return false;

		Item item = (Item) o;

		return (id != null ? id.equals(item.id) : item.id == null)
				&& (type != null ? type.equals(item.type) : item.type == null);

	}

	@Override
	public int hashCode() {

		if (id == null) {
			return super.hashCode();
		}

		int result = id.hashCode();
		result = 31 * result + (type != null ? type.hashCode() : 0);

		return result;
	}

	@Override
	public String toString() {
		return id == null ? //
				getTypeName() + " [unsaved] " + attributes
				: //
				getTypeName() + " [" + id + "] " + attributes;
	}

	public ObjectData toData() {
		Map<String, UUID> belongsTo = new HashMap<String, UUID>();

		// Only relationships defined on the type with a non-null id are written. Every defined
		// attribute is written, including ones never set, as asJSON of the stored value or of
		// null. A TypeConversionException is rethrown unchecked.
		for (String name : type.getBelongsTo().keySet()) {
			UUID id = belongsToIds.get(name);

			if (id != null) {
				belongsTo.put(name, id);
			}
		}

		Map<String, Object> attributes = new HashMap<String, Object>();

		for (String name : type.getAttributes().keySet()) {
			Variable attribute = type.getAttribute(name);
			Object value = this.attributes.get(name);
			try {
				attributes.put(name, attribute.getType().asJSON(value));
			} catch (TypeConversionException typeConversionException) {
				throw new RuntimeException(typeConversionException);
			}
		}

		return new ObjectData(getTypeName(), getId(), attributes, belongsTo, updateId, hash);
	}
}
