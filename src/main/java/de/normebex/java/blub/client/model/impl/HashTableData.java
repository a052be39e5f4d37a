/*
 * Stores a record in a primitive int-to-long table keyed only by each key's hashCode, tagged with
 * a data type. Longs go in directly, doubles as their raw bit pattern, and other objects into an
 * array whose slot index goes into the table. Getters undo this, so a key must be read with the
 * same kind of getter it was written with. copy clones the table and the object array.
 */
package de.normebex.java.blub.client.model.impl;

import de.normebex.java.blub.client.model.IData;
import de.normebex.java.blub.client.model.IWritableData;
import de.normebex.java.blub.client.tools.HashTable_Int_Long;

import java.util.Arrays;

public class HashTableData implements IWritableData {
	private static final long serialVersionUID = 1L;
	protected IData.Type TYPE = IData.Type.UNKNOWN;
	private final float GROW_FACTOR = 1.3f;
	private final HashTable_Int_Long MAP;
	private Object[] objects;
	private int objIdx = 0;

	public HashTableData(IData.Type t) {
		TYPE = t;
		MAP = new HashTable_Int_Long(12, 0.75f);
		objects = new Object[12];
	}

	private HashTableData(IData.Type t, HashTable_Int_Long map) {
		TYPE = t;
		MAP = map;
		// The object array starts empty here; copy replaces it with a copy of the source array.
		objects = new Object[12];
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
		HashTableData data = new HashTableData(TYPE, MAP.clone());
		// object values are referenced by index in the map
		data.objects = Arrays.copyOf(objects, objects.length);
		// Carrying the index over keeps new object puts on the copy from overwriting copied slots.
		data.objIdx = objIdx;
		return data;
	}

	// ############################################ GET WITH ERROR ###########################################################

	private long get(Object key) throws NoSuchFieldException {
		// The table throws NoSuchElementException for a missing key; callers expect this one.
		if (!MAP.containsKey(key.hashCode()))
			throw new NoSuchFieldException(String.valueOf(key));
		return MAP.get(key.hashCode());
	}

	@Override
	public int getInt(Object key) throws NoSuchFieldException {
		// The narrowing cast drops the upper 32 bits of a stored long.
		return (int) get(key);
	}

	@Override
	public long getLong(Object key) throws NoSuchFieldException {
		return get(key);
	}

	@Override
	public double getDouble(Object key) throws NoSuchFieldException {
		// The stored bits are reinterpreted, so only values put as double read back as written; a
		// stored long 1 reads as the smallest positive double.
		return Double.longBitsToDouble(get(key));
	}

	@Override
	public Object getObject(Object key) throws NoSuchFieldException {
		// The stored long is used as a slot index, so the key must have been put as an object.
		return objects[(int) get(key)];
	}

	@Override
	public String getString(Object key) throws NoSuchFieldException {
		return objects[(int) get(key)].toString();
	}

	// ############################################ GET WITH DEFAULT ###########################################################

	@Override
	public int getInt(Object key, int def) {
		// The table is checked first so that a missing key gives def.
		return MAP.containsKey(key.hashCode()) ? (int) MAP.get(key.hashCode()) : def;
	}

	@Override
	public long getLong(Object key, long def) {
		return MAP.containsKey(key.hashCode()) ? MAP.get(key.hashCode()) : def;
	}

	@Override
	public double getDouble(Object key, double def) {
		return MAP.containsKey(key.hashCode()) ? Double.longBitsToDouble(MAP.get(key.hashCode())) : def;
	}

	@Override
	public Object getObject(Object key, Object def) {
		return MAP.containsKey(key.hashCode()) ? objects[(int) MAP.get(key.hashCode())] : def;
	}

	@Override
	public String getString(Object key, String def) {
		return MAP.containsKey(key.hashCode()) ? objects[(int) MAP.get(key.hashCode())].toString() : def;
	}

	// ############################################ CLEAR/INSERT/REMOVE ###########################################################

	@Override
	public void clear() {
		// Resetting objIdx makes the next object puts start again at slot 0; old references stay
		// in the array until they are overwritten.
		MAP.clear();
		objIdx = 0;
	}

	@Override
	public void finalizeData() {
	}

	@Override
	public void put(Object key, long l) {
		MAP.put(key.hashCode(), l);
	}

	@Override
	public void put(Object key, double d) {
		MAP.put(key.hashCode(), Double.doubleToLongBits(d));
	}

	@Override
	public void put(Object key, Object o) {
		// Grows before writing when the array is full, for example from 12 slots to 15.
		if (objIdx == objects.length)
			objects = Arrays.copyOf(objects, (int) (objects.length * GROW_FACTOR));
		objects[objIdx] = o;
		// The table holds the slot index as a long, not the object.
		MAP.put(key.hashCode(), objIdx);
		objIdx++;
	}

	@Override
	public String toString() {
		// Only the table is printed, so object values show as their slot indexes.
		return TYPE + " " + MAP.toString();
	}
}
