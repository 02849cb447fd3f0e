/*
 * Converts in-memory values (dates, days, sets, locations, UUIDs, object references, items,
 * queries) to JSON-ready Maps, Lists, Strings, Numbers and Booleans, and back again. Each value
 * with no native JSON form is wrapped in a one-entry map whose "$"-prefixed key names its kind,
 * and fromJSON uses that key to rebuild the value. asJSON and fromJSON recurse through
 * collections. objectAsJSON and objectFromJSON handle an Item's pending changes, with
 * objectFromJSON loading or creating the item through a DatabaseSet. Dates are written in one UTC
 * ISO pattern and read with any of three patterns.
 */
package com.brinorio.data;

import com.brinorio.JourneyJSON;
import com.brinorio.TypeConversionException;
import com.brinorio.UUID;
import com.brinorio.query.BoundExpression;
import com.brinorio.query.Expression;
import com.brinorio.query.Parser;
import com.brinorio.query.UnparsableExpressionException;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Variable;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class AnnotatedJSONSerializer {

	/**
	 * Recursively maps a value to its JSON form, checking types in the order shown. List is tested
	 * before Set, so a list becomes a plain array while a set becomes {"$set": [...]}. A type with
	 * no branch throws TypeConversionException.
	 */
	public Object asJSON(Object value) throws TypeConversionException {
		if (value == null) {
			value = null;
		} else if (value instanceof String) {
			// pass-thru
		} else if (value instanceof Number) {
			// Some numbers may be invalid
			if (value instanceof Double) {
				// Cannot be represented in JSON
				if (((Double) value).isNaN() || ((Double) value).isInfinite()) {
					value = null;
				}
			}
		} else if (value instanceof Boolean) {
			// pass-thru
		} else if (value instanceof Date) {
			value = wrap("$date", dateToJSON((Date) value));
		} else if (value instanceof Day) {
			value = wrap("$day", ((Day) value).toISOString());
		} else if (value instanceof List<?>) {
			List<Object> array = new ArrayList<Object>();
			for (Object o : (Collection<?>) value) {
				array.add(asJSON(o));
			}
			value = array;
		} else if (value instanceof Set<?>) {
			List<Object> array = new ArrayList<Object>();
			for (Object o : (Collection<?>) value) {
				array.add(asJSON(o));
			}
			value = wrap("$set", array);
		} else if (value instanceof Location) {
			Location location = (Location) value;
			Map<String, Object> locationObject = location.asJSON();
			value = wrap("$location", locationObject);
		} else if (value instanceof UUID) {
			value = wrap("$id", value.toString());
		} else if (value instanceof ObjectReference) {
			ObjectReference ref = (ObjectReference) value;

			// The reference payload always holds type and id, and holds database only when the
			// reference has one, which lets fromJSON choose the matching constructor.
			Map<String, Object> obj = JourneyJSON.orderedMap();
			obj.put("type", ref.getType());
			obj.put("id", ref.getId().toString());
			if (ref.getDatabase() != null) {
				obj.put("database", ref.getDatabase());
			}
			value = wrap("$ref", obj);
		} else if (value instanceof Item) {
			value = wrap("$object", objectAsJSON((Item) value));
		} else if (value instanceof Query) {
			Query query = (Query) value;
			Map<String, Object> q = query.toJSON();
			value = wrap("$query", q);
		} else {
			throw new TypeConversionException("Cannot convert " + value + " (" + value.getClass().getSimpleName() + ") to JSON");
		}
		return value;
	}

	/**
	 * Writes the item's header fields plus a "data" map that holds only its pending attribute and
	 * relationship updates, not its full stored state.
	 */
	public Map<String, Object> objectAsJSON(Item item) throws TypeConversionException {
		Map<String, Object> obj = JourneyJSON.orderedMap();
		obj.put("type", item.getTypeName());
		obj.put("id", item.getId().toString());
		obj.put("database", item.getDatabase().getName());
		obj.put("persisted", item.isPersisted());
		Map<String, Object> data = JourneyJSON.orderedMap();

		Map<String, Object> updates = item.getAttributeUpdates();
		for (Map.Entry<String, Object> entry : updates.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			data.put(key, asJSON(value));
		}
		Map<String, Item> updatedRelationships = item.getRelationshipUpdates();
		for (Map.Entry<String, Item> entry : updatedRelationships.entrySet()) {
			String relName = entry.getKey();
			Item value = entry.getValue();
			// A relationship named "owner" is written as "owner_id", holding a $ref to the target,
			// or null when the relationship was cleared.
			String key = relName + "_id";
			if (value == null) {
				data.put(key, null);
			} else {
				data.put(key, asJSON(new ObjectReference(value)));
			}
		}
		obj.put("data", data);
		return obj;
	}

	/**
	 * Without a DatabaseSet, a "$query" value throws IllegalArgumentException.
	 */
	public Object fromJSON(Object json) throws TypeConversionException {
		return fromJSON(json, null);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object fromJSON(Object json, DatabaseSet db) throws TypeConversionException {
		try {

			// An object that reports itself equal to null is treated like Java null.
			if (json == null || json.equals(null)) {
				json = null;
			} else if (json instanceof Number) {
				// pass-thru
			} else if (json instanceof String) {
				// pass-thru
			} else if (json instanceof Boolean) {
				// pass-thru
			} else if (json instanceof Collection<?>) {
				Collection<?> array = (Collection<?>) json;
				List<Object> result = new ArrayList<Object>();
				for (Object child : array) {
					// Children are converted without the DatabaseSet, so an element of a plain
					// array cannot itself be a query.
					result.add(fromJSON(child));
				}
				json = result;

			} else if (json instanceof Map) {
				Map<String, Object> object = (Map<String, Object>) json;
				if (object.containsKey("$date")) {
					json = dateFromJSON((String) object.get("$date"));
				} else if (object.containsKey("$day")) {
					String dateString = (String) object.get("$day");
					json = new Day(dateString);
				} else if (object.containsKey("$location")) {
					Map<String, Object> locationObject = (Map<String, Object>) object.get("$location");
					json = new Location(locationObject);
				} else if (object.containsKey("$set")) {
					Collection<?> array = (Collection<?>) object.get("$set");
					// LinkedHashSet keeps the elements in their array order and drops duplicates.
					Set<Object> result = new LinkedHashSet<Object>();
					for (Object child : array) {
						result.add(fromJSON(child));
					}
					json = result;
				} else if (object.containsKey("$ref")) {
					// local-db referenced used only if specified
					Map<String, Object> refObject = (Map<String, Object>) object.get("$ref");
					if( refObject.containsKey("database")) {
						json = new ObjectReference((String) refObject.get("database"), (String) refObject.get("type"), UUID.from((String) refObject.get("id")));
					} else {
						json = new ObjectReference((String) refObject.get("type"), UUID.from((String) refObject.get("id")));
					}
				} else if( object.containsKey("$id")) {
					json = UUID.from((String)object.get("$id"));
				} else if (object.containsKey("$query")) {
					// A query needs the DatabaseSet to resolve its store by name and its type from
					// that store's schema.
					if (db == null) throw new IllegalArgumentException("Need an ObjectStoreSet to parse a Query");
					Map<String, Object> queryObject = (Map<String, Object>) object.get("$query");
					Database store = db.get((String) queryObject.get("database"));
					ObjectType type = store.getObjectType((String) queryObject.get("type"));
					Query query = new Query(store, type);
					
					// ordering, limit and skip must be present, because a missing key fails when
					// it is converted or unboxed.
					Collection<String> ordering = (Collection<String>) queryObject.get("ordering");
					String[] sort = ordering.toArray(new String[ordering.size()]);
					query.setSortAttributes(sort);
					
					Number limit = (Number) queryObject.get("limit");
					query.setLimit(limit.intValue());
					
					Number skip = (Number) queryObject.get("skip");
					query.setSkip(skip.intValue());
					
					// A filter is applied only when both expression and arguments are present. The
					// arguments are decoded into a positional list and bound to the parsed
					// expression.
					if (queryObject.containsKey("expression") && queryObject.containsKey("arguments")) {
						String expressionString = (String) queryObject.get("expression");
						Expression filter = Parser.parse(type, expressionString);
						List<Object> arguments = (List<Object>) fromJSON(queryObject.get("arguments"));
						BoundExpression e = new BoundExpression(filter, arguments);
						query.setFilter(e);
					}
					json = query;
				} else {
					throw new IllegalArgumentException("Unknown type for: " + json);
				}
			} else {
				throw new IllegalArgumentException("Cannot convert " + json + "(" + json.getClass().getSimpleName() + ") from JSON");
			}
		} catch (UnparsableExpressionException e) {
			throw new TypeConversionException(e);
		} catch (ParseException e) {
			throw new TypeConversionException(e);
		}
		return json;
	}

	@SuppressWarnings("unchecked")
	public Item objectFromJSON(Map<String, Object> object, DatabaseSet db) throws TypeConversionException {
		Database database = db.get((String) object.get("database"));
		String typeName = (String) object.get("type");
		UUID id = UUID.from((String) object.get("id"));
		Item item;
		// Unboxing means a missing "persisted" key throws NullPointerException.
		if ((Boolean) object.get("persisted")) {
			item = database.get(typeName, id);
			if (item == null) {
				return null;
			}
		} else {
			item = database.create(typeName, id);
		}
		Map<String, Object> data = (Map<String, Object>) object.get("data");
		ObjectType type = item.getType();
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			String key = entry.getKey();
			Object rawValue = entry.getValue();
			Variable attribute = type.getAttribute(key);
			if (attribute != null && !attribute.isRelationship()) {
				Object value = fromJSON(rawValue);
				try {
					item.set(key, value);
				} catch (TypeConversionException e) {
				}
			}
		}
		return item;
	}

	/**
	 * Builds the one-entry tag map that fromJSON recognises by its single key.
	 */
	private Map<String, Object> wrap(String key, Object value) {
		Map<String, Object> wrapper = new HashMap<String, Object>();
		wrapper.put(key, value);
		return wrapper;
	}

	/**
	 * Patterns are tried in this order. A value with whole seconds and a trailing Z fails the
	 * first pattern at the missing '.', then matches the second. A date-only value fails both (no
	 * 'T') and matches the third at midnight UTC.
	 */
	private final static String[] DATE_FORMATS = { "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd" };

	private final static TimeZone UTC = TimeZone.getTimeZone("UTC");

	/**
	 * SimpleDateFormat is not thread-safe, so a new one is built for each call. The output always
	 * has milliseconds and a literal Z, in UTC.
	 */
	public static String dateToJSON(Date date) {
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		iso.setTimeZone(UTC);
		return iso.format(date);
	}

	public static Date dateFromJSON(String s) throws TypeConversionException {
		return parseDate(s);
	}

	public static Date parseDate(String s) throws TypeConversionException {
		for (String format : DATE_FORMATS) {
			SimpleDateFormat iso = new SimpleDateFormat(format, Locale.US);
			iso.setTimeZone(UTC);
			ParsePosition position = new ParsePosition(0);
			// Parsing with a ParsePosition returns null instead of throwing, and any text after
			// the matched prefix is not checked.
			Date date = iso.parse(s, position);
			if (date != null) {
				return date;
			}
		}
		throw new TypeConversionException("Unparseable date: " + s);
	}
}
