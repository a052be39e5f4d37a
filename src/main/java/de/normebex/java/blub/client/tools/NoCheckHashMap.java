package de.normebex.java.blub.client.tools;

import java.util.HashMap;

/**
 * A HashMap with a lookup that falls back to a default value.
 *
 * @see HashMap
 *
 * @param <K> key type
 * @param <V> value type
 */
public class NoCheckHashMap<K, V> extends HashMap<K, V> {

	/**
	 * Wrapper around get to return a default value in case the key has no non-null value.
	 */
	public V get(K key, V def) {
		// A key mapped to null also yields def, the same as a missing key.
		V val = super.get(key);
		return val != null ? val : def;
	}
}
