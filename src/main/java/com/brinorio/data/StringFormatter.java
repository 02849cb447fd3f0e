/*
 * Expands display formats such as "{name}" or "{owner.name:fmt}" into text by reading attributes
 * from an Evaluable. format scans for braces, evaluate splits a placeholder into a dot path and an
 * optional format after the first colon, then follows relationship attributes hop by hop until an
 * attribute whose type formats the value. A path ending on an object formats that object with its
 * type's display format, recursing to at most depth 5. A missing type, attribute or related object
 * yields an empty string.
 */
package com.brinorio.data;

import com.brinorio.Evaluable;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Type;
import com.brinorio.schema.Variable;

public class StringFormatter {
	/**
	 * A '}' is kept and the character after it skipped, so "a}}b" becomes "a}b"; a '}' at the very
	 * end is kept as is.
	 */
	private static String unescape(String substring) {
		int start = 0;
		String result = "";
		int len = substring.length();
		for (;;) {
			int i = substring.indexOf('}', start);
			if (i == -1 || i == len-1) {
				return result + substring.substring(start);
			}
			result += substring.substring(start, i+1);
			start = i+2;
		}
	}

	/**
	 * Literal text goes through unescape and each "{spec}" is replaced by its value, so "Hi
	 * {name}" with name Ann gives "Hi Ann". A '{' that is last, or has no closing '}', is copied
	 * through unchanged from that point.
	 */
	private static String format(int depth, Evaluable object, String format) {
		int start = 0;
		String result = "";
		int len = format.length();
		int i;
		for (;;) {
			i = format.indexOf('{', start);
			if (i == -1 || i == len-1) {
				result += unescape(format.substring(start));
				return result;
			}
			result += unescape(format.substring(start, i));

			// A doubled "{{" gives a single "{" and is not a placeholder.
			if (format.charAt(i+1) == '{') {
				result += "{";
				start = i+2;
				continue;
			}

			int end = format.indexOf('}', i+1);
			if (end == -1) {
				break;
			}
			start = end+1;
			String spec = format.substring(i+1, end);
			result += evaluate(depth, object, spec);
		}
		result += format.substring(i);
		return result;
	}

	private static String evaluate(int depth, Evaluable object, String spec) {
		String fmt = null;

		int colon = spec.indexOf(':');
		if (colon != -1) {
			fmt = spec.substring(colon+1);
			spec = spec.substring(0, colon);
		}

		return evaluate(depth, object, spec, 0, fmt);
	}

	private static String evaluate(int depth, Evaluable object, String spec, int begin, String fmt) {
		// Depth grows only when a path ends on an object and its display format is expanded, so a
		// display format that leads back to its own type stops after five levels with this marker.
		if (depth >= 5) {
			return "<depth limit exceeded>";
		}

		if (object != null) {
			int len = spec.length();
			while (begin < len) {
				// Searching from begin+1 splits the path on dots: "owner.name" yields "owner" and
				// then "name".
				int next = spec.indexOf('.', begin+1);
				if (next == -1) {
					next = len;
				}

				String name = spec.substring(begin, next);
				begin = next+1;

				Type type = object.getType();
				if (type == null) {
					return "";
				}

				Variable attribute = type.getAttribute(name);
				
				if (attribute == null) {
					return "";
				}

				// Objects held by a scope, such as a view's variables, are followed like relationships.
				if (!attribute.isRelationship() && !(attribute.getType() instanceof ObjectType)) {
					return attribute.getType().toString(object.get(name), fmt);
				}

				Item related = (Item) object.get(name);
				if (related == null) {
					return "";
				}
				object = related;
			}
			// A path ending on a relationship formats the related object with its own display
			// format; an empty path on a scope that is not an object gives "".
			return object instanceof Item ? format(depth+1, (Item) object) : "";
		} else {
			return "";
		}
	}

	public static String format(Item object) {
		return format(0, object);
	}

	/**
	 * Expands a format's placeholders from the attributes of any scope.
	 */
	public static String format(Evaluable scope, String format) {
		return format(0, scope, format);
	}

	/**
	 * An object without a type gives a fixed marker instead of a formatted display.
	 */
	private static String format(int depth, Item object) {
		ObjectType type = object.getType();
		if (type == null) {
			return "< invalid type >";
		}
		String display = type.getDisplayFormat();
		return format(depth, object, display);
	}
}
