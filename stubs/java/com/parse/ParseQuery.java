/*
 * Stand-in for the Parse SDK's query: searches the stand-in's in-memory store (the objects
 * saved in this process) for objects of one class whose values equal the ones asked for.
 */
package com.parse;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ParseQuery<T extends ParseObject> {

	private final String className;
	private final Map<String, Object> constraints = new HashMap<String, Object>();

	private ParseQuery(String className) {
		this.className = className;
	}

	public static <T extends ParseObject> ParseQuery<T> getQuery(String className) {
		return new ParseQuery<T>(className);
	}

	/** Only objects whose value under key equals value match. */
	public ParseQuery<T> whereEqualTo(String key, Object value) {
		constraints.put(key, value);
		return this;
	}

	/** The first saved object that matches; OBJECT_NOT_FOUND when none does. */
	@SuppressWarnings("unchecked")
	public T getFirst() throws ParseException {
		synchronized (ParseObject.STORE) {
			for (ParseObject object : ParseObject.STORE) {
				if (matches(object)) {
					return (T) object;
				}
			}
		}
		throw new ParseException(ParseException.OBJECT_NOT_FOUND, "no results found for query");
	}

	private boolean matches(ParseObject object) {
		if (!object.className.equals(className)) {
			return false;
		}
		for (Map.Entry<String, Object> constraint : constraints.entrySet()) {
			if (!Objects.equals(constraint.getValue(), object.get(constraint.getKey()))) {
				return false;
			}
		}
		return true;
	}
}
