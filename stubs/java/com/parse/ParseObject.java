/*
 * Stand-in for the Parse SDK's cloud object: a class name and a map of values, kept in memory
 * for the process. save() puts the object into the stand-in's store (or keeps it there, updated)
 * and sets its update time; ParseQuery searches that store. The store starts empty and nothing
 * leaves the process.
 */
package com.parse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParseObject {

	/** Every saved object, in the order of its first save. */
	static final List<ParseObject> STORE = new ArrayList<ParseObject>();

	final String className;
	private final Map<String, Object> values = new HashMap<String, Object>();
	private volatile Date updatedAt;

	public ParseObject(String className) {
		this.className = className;
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	Object get(String key) {
		return values.get(key);
	}

	/** The value under key when it is a String, else null. */
	public String getString(String key) {
		Object value = values.get(key);
		return value instanceof String ? (String) value : null;
	}

	/** The value under key when it is a Boolean, else false. */
	public boolean getBoolean(String key) {
		Object value = values.get(key);
		return value instanceof Boolean ? (Boolean) value : false;
	}

	/** The value under key when it is a number, else 0. */
	public int getInt(String key) {
		Object value = values.get(key);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	/** The value under key when it is a number, else 0. */
	public long getLong(String key) {
		Object value = values.get(key);
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	/** The time of the last save(), null before the first. */
	public Date getUpdatedAt() {
		return updatedAt;
	}

	public void save() throws ParseException {
		synchronized (STORE) {
			if (!STORE.contains(this)) {
				STORE.add(this);
			}
			updatedAt = new Date();
		}
	}
}
