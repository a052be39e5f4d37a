/*
 * Maps long keys to values of any reference type, using open addressing and linear probing over
 * power-of-two arrays. A key's home slot is the low bits of the key, key & modMask. Empty key
 * slots hold UNSET, and value slots of freed keys are set to null. put rehashes into doubled
 * arrays at threshold, and remove re-puts the run after a freed slot. ValueItererator walks copies
 * of the arrays, so removing through it moves entries only in the live table.
 */
package de.normebex.java.blub.client.tools;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HashTable_Long_Genric<V> implements Serializable, Iterable<V>{

	private static final long serialVersionUID = 1L;

	/**
	 * Widened to long when stored in keys, it marks a free key slot.
	 */
	private static final transient int UNSET = 0x80000000; //implies min. int

	/**
	 * Fill ratio that decides threshold for every capacity.
	 */
	private final float LOAD_FACTOR;

	private long[] keys;

	/**
	 * An Object array cast to V[], since a generic array cannot be created directly.
	 */
	private V[] vals;

	private int size;

	private int capacity;

	private int threshold;

	private int modMask;

	/**
	 * Requires capacity and LOAD_FACTOR to be set; creates the arrays, fills keys with UNSET and
	 * derives threshold and modMask.
	 */
	@SuppressWarnings("unchecked")
	private void init(){
	  vals = (V[]) new Object[capacity];
	  keys = new long[capacity];
	  Arrays.fill(keys, UNSET);

	  threshold = (int)(capacity*LOAD_FACTOR);
	  modMask = capacity - 1;
	}

	public HashTable_Long_Genric(){
	  capacity = 16;
	  LOAD_FACTOR = 0.75f;
	  init();
	}

	public HashTable_Long_Genric(int pow2Capacity, float loadFactor){
	  if (pow2Capacity < 1 || loadFactor < 0 || loadFactor > 1)
	    throw new IllegalArgumentException();
	  // Rounds up to a power of two so that masking can stand in for a modulo, e.g. 20 becomes 1
	  // << (31 - 27 + 1) = 32.
	  if ((pow2Capacity & (pow2Capacity - 1)) != 0){ //capacity is not power of 2
	    int nlz = FastMath.nlz(pow2Capacity);
	    pow2Capacity = 1 << (31 - nlz + 1);
	  }
	  capacity = pow2Capacity; LOAD_FACTOR = loadFactor;
	  init();
	}

	@Override
	public HashTable_Long_Genric<V> clone(){
	  // With equal capacity, slots copy one to one; the value objects themselves are shared, not
	  // copied.
	  HashTable_Long_Genric<V> clone = new HashTable_Long_Genric<V>(capacity, LOAD_FACTOR);
	  clone.size = size;
	  System.arraycopy(keys, 0, clone.keys, 0, capacity);
	  System.arraycopy(vals, 0, clone.vals, 0, capacity);
	  return clone;
	}

	/**
	 * Returns the previous value for the key, or null for a new key because freed and unused slots
	 * hold null. size grows only when an empty slot is taken.
	 */
	public V put(long key, V value) {
	  if (size == threshold) rehash();
	  long k;
	  // The low bits of the long key pick the home slot, e.g. key 37 in 16 slots starts at 37 & 15
	  // = 5.
	  int hash = (int)(key & modMask), index = hash;
	  do{
	    k = keys[index];
	    if (k == UNSET)      {size++; break;}
	    if (k == key)    {break;}
	    index = (index + 1) & modMask;
	  }while(true);
	  V old = vals[index];
	  vals[index] = value;
	  keys[index] = key;
	  return old;
	}

	/**
	 * Probes at most size slots and returns null when no key matches, so a stored null value and
	 * an absent key look the same.
	 */
	public V get(long key) {
	  int hash = (int)(key & modMask), index = hash, count = 0;
	  while (count != size && keys[index] != key) {
	    count++;
	    index = (index + 1) & modMask;
	  }
	  if (count == size) {
	    return null;
	  }
	  return vals[index];
	}

	/**
	 * Searches like get and returns null when the key is not found; otherwise it returns the
	 * removed value.
	 */
	public V remove(long key) {
	  long k;
	  int hash = (int)(key & modMask), index = hash, count;
	  for (count = size; count != 0; count--) {
	    k = keys[index];
	    if (k == key)    {size--; break;}
	    index = (index + 1) & modMask;
	  }
	  if (count == 0) {
	    return null;
	  }
	  V old = vals[index];
	  keys[index] = UNSET;
	  // Clearing the value lets a later put of a new key report null as the old value.
	  vals[index] = null;
	  // The entries after the freed slot are put again, so that it ends no probe run.
	  for (index = (index + 1) & modMask; (k = keys[index]) != UNSET; index = (index + 1) & modMask) {
	    V value = vals[index];
	    keys[index] = UNSET;
	    vals[index] = null;
	    size--;
	    put(k, value);
	  }
	  return old;
	}

	/**
	 * Same bounded probe as get, with true or false instead of a value.
	 */
	public boolean containsKey(long key) {
	  int hash = (int)(key & modMask), index = hash, count = 0;
	  while (count != size && keys[index] != key) {
	    count++;
	    index = (index + 1) & modMask;
	  }
	  if (count == size)      return false;
	  return true;
	}

	public boolean containsValue(V value) {
	  int index = 0, count = 0;
	  // value must be non-null, because equals is called on it. Counts the entries passed, so
	  // every entry and no empty slot is compared.
	  while (count != size && (keys[index] == UNSET || !value.equals(vals[index]))) {
	    if (keys[index] != UNSET)
	      count++;
	    index = (index + 1) & modMask;
	  }
	  if (count == size) {
	    return false;
	  }
	  return true;
	}

	public int size()   {return size;}

	public boolean isEmpty(){
	  if (size == 0) return true;
	  return false;
	}

	public void clear(){
	  Arrays.fill(keys, UNSET);
	  size = 0;
	}

	/**
	 * New list of the values in occupied slots, in slot order.
	 */
	public Collection<V> values(){
	  List<V> values = new ArrayList<V>();
	  for (int i = 0; i < vals.length; i++)
	    if (keys[i] != UNSET)
	      values.add(vals[i]);
	  return values;
	}

	/**
	 * New HashSet of SimpleEntry copies with boxed keys; changing them does not touch the table.
	 */
	public Set<Map.Entry<Long, V>> entrySet(){
	  Set<Map.Entry<Long, V>> entries = new HashSet<Map.Entry<Long, V>>();
	  for (int i = 0; i < vals.length; i++)
	    if (keys[i] != UNSET)
	      entries.add(new AbstractMap.SimpleEntry<Long, V>(keys[i], vals[i]));
	  return entries;
	}

	/**
	 * Doubles capacity and re-places each occupied slot under the new mask, e.g. key 37 moves from
	 * slot 5 to 37 & 31 = 5 and key 21 from 5 to 21.
	 */
	@SuppressWarnings("unchecked")
	private void rehash(){
	  capacity <<= 1;
	  modMask = capacity - 1;
	  threshold = (int)(capacity*LOAD_FACTOR);
	  long[] nkeys = new long[capacity];
	  Object[] nvals = new Object[capacity];
	  Arrays.fill(nkeys, UNSET);
	  for (int i = 0; i < keys.length; i++)
	    if (keys[i] != UNSET){
	      long k, key = keys[i];
	      V value = vals[i];
	      int hash = (int)(key & modMask), index = hash;
	      do{
	        k = nkeys[index];
	        if (k == UNSET)      break;
	        if (k == key)    break;
	        index = (index + 1) & modMask;
	      }while(true);
	      nvals[index] = value; nkeys[index] = key;
	    }
	  keys = nkeys; vals = (V[]) nvals;
	}

	/**
	 * Renders size/capacity[threshold] followed by the entry set.
	 */
	public String toString(){
	  StringBuilder sb = new StringBuilder();
	  sb.append('(').append(size).append('/').append(capacity)
	    .append('[').append(threshold).append(']').append(')')
	    .append(entrySet());
	  return sb.toString();
	}

	/**
	 * Returns values only, not keys, in slot order of the arrays as they were when the iterator
	 * was created.
	 */
	@Override
	public Iterator<V> iterator() {
		return new ValueItererator();
	}

	private class ValueItererator implements Iterator<V>{

		int index = -1;
		/**
		 * remaining is a snapshot of size when the iterator is created. The iterator walks copies
		 * of the slots, since a removal may move later entries to other slots.
		 */
		int remaining = size;
		final long[] KEYS = keys.clone();
		final V[] VALS = vals.clone();

		@Override
		public boolean hasNext() {
			// True while snapshot entries remain; remaining, not index, decides the end.
			if(index < KEYS.length && remaining != 0)
				return true;
			return false;
		}

		@Override
		public V next() {
			// Skips free slots in the copied keys to reach the next entry.
			do{
				index++;
			}while(index < KEYS.length
					&& KEYS[index] == UNSET);

			// Counting each returned value off remaining makes hasNext false right after the last
			// entry.
			V value = VALS[index];
			remaining--;
			return value;
		}

		@Override
		public void remove() {
			// Removes the entry last returned by next from the table.
			HashTable_Long_Genric.this.remove(KEYS[index]);
		}

	}
}
