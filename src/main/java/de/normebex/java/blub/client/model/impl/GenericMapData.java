/*
 * Stores a record as a HashMap from keys to boxed values, tagged with a data type. Numeric getters
 * cast the stored value to Number and convert it, so a long stored by put can be read back as int
 * or double. copy gives a new instance with a shallow copy of the map, so the value objects
 * themselves are shared.
 */
package de.normebex.java.blub.client.model.impl;

import de.normebex.java.blub.client.model.IData;
import de.normebex.java.blub.client.model.IWritableData;

import java.util.HashMap;
import java.util.Map;

public class GenericMapData implements IWritableData {
	private static final long serialVersionUID = 1L;
	protected IData.Type TYPE = IData.Type.UNKNOWN;
	private final Map<Object, Object> MAP;

	public GenericMapData(IData.Type t) {
		TYPE = t;
		MAP = new HashMap<Object, Object>(8);
	}

	/**
	 * Uses the given map as is, without copying; copy passes it a new map.
	 */
	private GenericMapData(IData.Type t, Map<Object, Object> map) {
		TYPE = t;
		MAP = map;
	}

	@Override
	public void setType(IData.Type t) {
		TYPE = t;
	}

	@Override
	public IData.Type getType() {
		return TYPE;
	}

	@Override
	public IData copy() {
		return new GenericMapData(TYPE, new HashMap<Object, Object>(MAP));
	}

	// ############################################ GET WITH ERROR ###########################################################

	private Object get(Object key) throws NoSuchFieldException {
		Object val = MAP.get(key);
		// A null value, whether the key is missing or null was stored, is treated as absent.
		if (val == null)
			throw new NoSuchFieldException(String.valueOf(key));
		return val;
	}

	@Override
	public int getInt(Object key) throws NoSuchFieldException {
		// A missing key throws NoSuchFieldException. A non-number value throws ClassCastException.
		return ((Number) get(key)).intValue();
	}

	@Override
	public long getLong(Object key) throws NoSuchFieldException {
		return ((Number) get(key)).longValue();
	}

	@Override
	public double getDouble(Object key) throws NoSuchFieldException {
		return ((Number) get(key)).doubleValue();
	}

	@Override
	public Object getObject(Object key) throws NoSuchFieldException {
		// Unlike the other throwing getters, a missing key returns null here instead of throwing.
		return MAP.get(key);
	}

	@Override
	public String getString(Object key) throws NoSuchFieldException {
		// Any value is turned into text with toString.
		return get(key).toString();
	}

	// ############################################ GET WITH DEFAULT ###########################################################

	@Override
	public int getInt(Object key, int def) {
		Object val = MAP.get(key);
		// A stored value that is not a Number throws ClassCastException rather than falling back
		// to def.
		return val != null ? ((Number) val).intValue() : def;
	}

	@Override
	public long getLong(Object key, long def) {
		Object val = MAP.get(key);
		return val != null ? ((Number) val).longValue() : def;
	}

	@Override
	public double getDouble(Object key, double def) {
		Object val = MAP.get(key);
		return val != null ? ((Number) val).doubleValue() : def;
	}

	@Override
	public Object getObject(Object key, Object def) {
		Object val = MAP.get(key);
		return val != null ? val : def;
	}

	@Override
	public String getString(Object key, String def) {
		// The value is cast to String, so a stored number throws ClassCastException here, while
		// getString without a default accepts it through toString.
		String val = (String) MAP.get(key);
		return val != null ? val.toString() : def;
	}

	// ############################################ CLEAR/INSERT/REMOVE ###########################################################

	@Override
	public void clear() {
		// The type tag is kept; only the values are removed.
		MAP.clear();
	}

	@Override
	public void finalizeData() {

	}

	@Override
	public void put(Object key, long l) {
		MAP.put(key, l);
	}

	@Override
	public void put(Object key, double d) {
		MAP.put(key, d);
	}

	@Override
	public void put(Object key, Object s) {
		MAP.put(key, s);
	}

	@Override
	public String toString() {
		return TYPE + " " + MAP.toString();
	}
}
