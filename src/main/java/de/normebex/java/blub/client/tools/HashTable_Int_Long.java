/*
 * Maps int keys to long values with open addressing and linear probing over a key array and a
 * value array of equal power-of-two length. Each key starts at slot key & modMask and probes
 * forward with wrap-around. Integer.MIN_VALUE in keys means the slot is free. Inserting at
 * threshold first doubles both arrays via rehash. Removing a key re-puts the run of entries after
 * it so that their searches still reach them.
 */
package de.normebex.java.blub.client.tools;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class HashTable_Int_Long implements Serializable{

	private static final long serialVersionUID = 1L;

	private static final transient int UNSET = 0x80000000; //implies min. int

	/**
	 * Fixed fill ratio; rehash recomputes threshold from it for each new capacity.
	 */
	private final float LOAD_FACTOR;

	private int[] keys;
	private long[] vals;

	private int size;

	private int capacity;

	/**
	 * Truncated capacity * LOAD_FACTOR; with the defaults 16 * 0.75 gives 12, so the thirteenth
	 * put doubles the arrays first.
	 */
	private int threshold;

	/**
	 * capacity - 1; masking with it replaces a modulo, e.g. key 20 lands in slot 20 & 15 = 4.
	 */
	private int modMask;

	/**
	 * Must run after capacity and LOAD_FACTOR are set, since it sizes both arrays from capacity
	 * and derives threshold and modMask from it.
	 */
	private void init(){
	  vals = new long[capacity];
	  keys = new int[capacity];
	  Arrays.fill(keys, Integer.MIN_VALUE);

	  threshold = (int)(capacity*LOAD_FACTOR);
	  modMask = capacity - 1;
	}

	public HashTable_Int_Long(){
	  capacity = 16;
	  LOAD_FACTOR = 0.75f;
	  init();
	}

	public HashTable_Int_Long(int pow2Capacity, float loadFactor){
	  if (pow2Capacity < 1 || loadFactor < 0 || loadFactor > 1)
	    throw new IllegalArgumentException();
	  // Non-powers of two are raised to the next one, e.g. 100 has nlz 25 and becomes 1 << 7 =
	  // 128.
	  if ((pow2Capacity & (pow2Capacity - 1)) != 0){ //capacity is not power of 2
	    int nlz = FastMath.nlz(pow2Capacity);
	    pow2Capacity = 1 << (31 - nlz + 1);
	  }
	  capacity = pow2Capacity; LOAD_FACTOR = loadFactor;
	  init();
	}

	@Override
	public HashTable_Int_Long clone(){
	  // Equal capacity lets both arrays be copied wholesale with every entry in its probe
	  // position.
	  HashTable_Int_Long clone = new HashTable_Int_Long(capacity, LOAD_FACTOR);
	  clone.size = size;
	  System.arraycopy(keys, 0, clone.keys, 0, capacity);
	  System.arraycopy(vals, 0, clone.vals, 0, capacity);
	  return clone;
	}

	/**
	 * Gives back the old value of an existing key; for a new key it is the stale or zero value in
	 * the taken slot, and only then does size grow.
	 */
	public long put(int key, long value) {
	  if (size == threshold) rehash();
	  int k, hash = key & modMask, index = hash;
	  do{
	    k = keys[index];
	    if (k == Integer.MIN_VALUE)      {size++; break;}
	    if (k == key)    {break;}
	    index = (index + 1) & modMask;
	  }while(true);
	  long old = vals[index];
	  vals[index] = value; keys[index] = key;
	  return old;
	}

	/**
	 * Stops after size probes at most, so an absent key ends in NoSuchElementException.
	 */
	public long get(int key) {
	  int hash = key & modMask, index = hash, count = 0;
	  while (count != size && keys[index] != key)    {count++; index = (index + 1) & modMask;}
	  if (count == size) {
		  throw new NoSuchElementException(Integer.toString(key));
	  }
	  return vals[index];
	}

	@SuppressWarnings("unused")
	public long remove(int key) {
	  // Finds the slot as get does and throws NoSuchElementException when size probes pass without
	  // a match.
	  int k, hash = key & modMask, index = hash, count;
	  for (count = size; count != 0; count--){
	    k = keys[index];
	    if (k == key)    {size--; break;}
	    index = (index + 1) & modMask;
	  }
	  if (count == 0) {
		  throw new NoSuchElementException(Integer.toString(key));
	  }
	  long old = vals[index];
	  keys[index] = Integer.MIN_VALUE;
	  // The entries after the freed slot are put again, so that it ends no probe run.
	  for (index = (index + 1) & modMask; (k = keys[index]) != Integer.MIN_VALUE; index = (index + 1) & modMask)
	    {keys[index] = Integer.MIN_VALUE; size--; put(k, vals[index]);}
	  return old;
	}

	@SuppressWarnings("unused")
	public boolean containsKey(int key) {
	  int hash = key & modMask, index = hash, count = 0;
	  while (count != size && keys[index] != key)    {count++; index = (index + 1) & modMask;}
	  if (count == size)      return false;
	  return true;
	}

	@SuppressWarnings("unused")
	public boolean containsValue(long value) {
	  int index = 0, count = 0;
	  // Counts the entries passed, so every entry and no empty slot is compared.
	  while (count != size && (keys[index] == Integer.MIN_VALUE || vals[index] != value))
	    {if (keys[index] != Integer.MIN_VALUE) count++; index = (index + 1) & modMask;}
	  if (count == size) return false;
	  return true;
	}

	public int size()   {return size;}

	public boolean isEmpty(){
	  if (size == 0) return true;
	  return false;
	}

	public void clear(){
	  Arrays.fill(keys, Integer.MIN_VALUE);
	  size = 0;
	}

	/**
	 * Collects the values of occupied slots into a new list in slot order.
	 */
	public Collection<Long> values(){
	  List<Long> values = new ArrayList<Long>();
	  for (int i = 0; i < vals.length; i++)
	    if (keys[i] != Integer.MIN_VALUE)
	      values.add(vals[i]);
	  return values;
	}

	/**
	 * Each entry is a SimpleEntry copy in a new HashSet, detached from the table.
	 */
	public Set<Map.Entry<Integer, Long>> entrySet(){
	  Set<Map.Entry<Integer, Long>> entries = new HashSet<Map.Entry<Integer, Long>>();
	  for (int i = 0; i < vals.length; i++)
	    if (keys[i] != Integer.MIN_VALUE)
	      entries.add(new AbstractMap.SimpleEntry<Integer, Long>(keys[i], vals[i]));
	  return entries;
	}

	/**
	 * Doubles capacity and moves each occupied slot to its position under the new mask, e.g. key
	 * 20 goes from slot 4 to 20 & 31 = 20.
	 */
	private void rehash(){
	  capacity <<= 1;
	  modMask = capacity - 1;
	  threshold = (int)(capacity*LOAD_FACTOR);
	  int[] nkeys = new int[capacity];
	  long[] nvals = new long[capacity];
	  Arrays.fill(nkeys, Integer.MIN_VALUE);
	  for (int i = 0; i < keys.length; i++)
	    if (keys[i] != Integer.MIN_VALUE){
	      int k, key = keys[i];
	      long value = vals[i];
	      int hash = key & modMask, index = hash;
	      do{
	        k = nkeys[index];
	        if (k == Integer.MIN_VALUE)      break;
	        if (k == key)    break;
	        index = (index + 1) & modMask;
	      }while(true);
	      nvals[index] = value; nkeys[index] = key;
	    }
	  keys = nkeys; vals = nvals;
	}

	/**
	 * Shows size/capacity[threshold] ahead of the entries.
	 */
	public String toString(){
	  StringBuilder sb = new StringBuilder();
	  sb.append('(').append(size).append('/').append(capacity)
	    .append('[').append(threshold).append(']').append(')')
	    .append(entrySet());
	  return sb.toString();
	}
}
