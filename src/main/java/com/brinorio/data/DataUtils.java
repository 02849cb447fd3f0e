/*
 * Turns protobuf Message.Value and Message.Location into Java objects and converts domain values
 * to plain, untagged JSON forms. It also orders Items and values for sorting. compare(Item, Item,
 * String) reads an attribute from each item and passes the values to compare(Object, Object),
 * which puts nulls last and dispatches on the runtime class.
 */
package com.brinorio.data;

import com.brinorio.Message;
import com.brinorio.UUID;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

/**
 * Some helper functionality
 */
public class DataUtils {

	/**
	 * Shared prebuilt value of type NULL, so callers need not build a fresh one.
	 */
	public static final Message.Value NULL = Message.Value.newBuilder().setType(Message.Value.Type.NULL).build();

	// Parse a value, switching on the protobuf type number
	public static Object parseValue(Message.Value value) {
		Object o = null;
		switch (value.getType().getNumber()) {
		case Message.Value.Type.NULL_VALUE:
			// No object
			break;
		case Message.Value.Type.TEXT_VALUE:
			o = value.hasText() ? value.getText() : null;
			break;
		case Message.Value.Type.NUMERIC_VALUE:
			o = value.hasNumeric() ? value.getNumeric() : null;
			break;
		case Message.Value.Type.NUMBER_VALUE:
			// number takes precedence over decimal, and a decimal is widened to double. With
			// neither set, the result is null.
			if (value.hasNumber()) {
				o = value.getNumber();
			} else if (value.hasDecimal()) {
				o = (double) value.getDecimal();
			}
			break;
		case Message.Value.Type.SET_VALUE:
			// TreeSet orders the elements and drops duplicates.
			o = new TreeSet<Object>(value.getItemList());
			break;
		case Message.Value.Type.TIMESTAMP_VALUE:
			// The timestamp is in seconds and is scaled to milliseconds. A zero or absent
			// timestamp yields null, e.g. 1 becomes a Date at 1000 ms.
			o = value.getTimestamp() != 0 && value.hasTimestamp() ? new Date(value.getTimestamp() * 1000L) : null;
			break;
		case Message.Value.Type.UUID_VALUE:
			o = value.hasUuid() ? UUID.from(value.getUuid().toByteArray()) : null;
			break;
		case Message.Value.Type.LOCATION_VALUE:
			o = value.hasLocation() ? parseLocation(value.getLocation()) : null;
			break;
		case Message.Value.Type.SET_STRING_VALUE:
			o = new TreeSet<String>(value.getSetStringList());
			break;
		default:
			throw new IllegalArgumentException("Invalid value type: " + value.getType());
		}
		return o;
	}

	/**
	 * Unlike AnnotatedJSONSerializer.asJSON, this adds no "$" tags: a location becomes its map, a
	 * date its ISO string, a set a list and a UUID its string. Any other value passes through
	 * unchanged.
	 */
	public static Object valueAsJSON(Object value) {
		if (value == null) {
			value = null;
		} else if (value instanceof Location) {
			value = ((Location) value).asJSON();
		} else if (value instanceof Day) {
			value = ((Day) value).toISOString();
		} else if (value instanceof Date) {
			value = AnnotatedJSONSerializer.dateToJSON((Date) value);
		} else if (value instanceof Set<?>) {
			value = new ArrayList<Object>((Set<?>) value);
		} else if (value instanceof UUID) {
			value = value.toString();
		}
		return value;
	}

	public static Location parseLocation(Message.Location message) {
		Location location = new Location(message.getLatitude(), message.getLongitude());
		// Optional fields that are absent become NaN, and an absent timestamp becomes 0. A
		// timestamp that is present is scaled from seconds to milliseconds.
		location.setAltitude(message.hasAltitude() ? message.getAltitude() : Float.NaN);
		location.setHorizontalAccuracy(message.hasHorizontalAccuracy() ? message.getHorizontalAccuracy() : Float.NaN);
		location.setVerticalAccuracy(message.hasVerticalAccuracy() ? message.getVerticalAccuracy() : Float.NaN);
		location.setTimestamp(message.hasTimestamp() ? message.getTimestamp() * 1000L : 0L);
		return location;
	}

	// Do a comparison by attribute, Items can be null, not attributes.
	// A leading "-" reverses the order.
	public static int compare(Item a, Item b, String attribute) {
		Object aValue = null, bValue = null;
		boolean reverse = false;

		if (attribute.startsWith("-")) {
			reverse = true;
			attribute = attribute.substring(1);
		}
		if (a != null) {
			aValue = a.get(attribute);
		}
		if (b != null) {
			bValue = b.get(attribute);
		}
		return reverse ? -compare(aValue, bValue) : compare(aValue, bValue);
	}

	public static int compare(Date a, Date b) {
		// Maps the sign of the millisecond difference to -1, 0 or 1.
		long diff = a.getTime() - b.getTime();
		return diff > 0 ? 1 : diff < 0 ? -1 : 0;
	}

	public static int compare(Calendar a, Calendar b) {
		return compare(a.getTime(), b.getTime());
	}

	/**
	 * Nulls sort after any value. Values of different classes throw even when both are numbers,
	 * e.g. Integer 1 against Long 1. Equal values return 0 first, so the numeric branches only
	 * need to decide strict order.
	 */
	public static int compare(Object a, Object b) {
		if (a == null) {
			return b == null ? 0 : +1;
		} else if (b == null) {
			return -1;
		} else if (a.getClass() != b.getClass()) {
			throw new RuntimeException("Comparing different kinds of objects");
		} else if (a.equals(b)) {
			return 0;
		} else if (a instanceof Integer) {
			return ((Integer) a) < ((Integer) b) ? -1 : 1;
		} else if (a instanceof Long) {
			return ((Long) a) < ((Long) b) ? -1 : 1;
		} else if (a instanceof Float) {
			return ((Float) a) < ((Float) b) ? -1 : 1;
		} else if (a instanceof Double) {
			return ((Double) a) < ((Double) b) ? -1 : 1;
		} else if (a instanceof Date) {
			return compare((Date) a, (Date) b);
		} else if (a instanceof Calendar) {
			return compare((Calendar) a, (Calendar) b);
		} else {
			// Fall back to a case-insensitive string comparison
			return (a.toString().toLowerCase().compareTo(b.toString().toLowerCase()));
		}
	}

}
