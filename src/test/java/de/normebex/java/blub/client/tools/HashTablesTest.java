/*
 * Tests the three open-addressing table variants (int to int, int to long, long to object) by
 * putting keys that share a start slot, removing one, and checking that the rest stay reachable,
 * then by checking containsValue. Each test builds fresh tables, so no state is shared.
 */
package de.normebex.java.blub.client.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Iterator;

import org.junit.jupiter.api.Test;

/**
 * The open-addressing tables; the stationary cores keep their detection lists in one.
 */
class HashTablesTest {

	// with the 16 slots of a new table, keys 1 and 17 start their probe at the same slot

	@Test
	void removingAKeyKeepsTheOnesProbedPastItReachable() {
		HashTable_Int_Int ints = new HashTable_Int_Int();
		ints.put(1, 10);
		ints.put(17, 20);
		// Removing the first key of the shared probe chain must not stop a lookup of 17 at the
		// freed slot.
		ints.remove(1);
		assertEquals(20, ints.get(17));
		// Putting 17 again must overwrite its existing entry, not add a second one, so size stays
		// 1.
		ints.put(17, 30);
		assertEquals(1, ints.size());

		HashTable_Int_Long longs = new HashTable_Int_Long();
		longs.put(1, 10L);
		longs.put(17, 20L);
		longs.remove(1);
		assertTrue(longs.containsKey(17));

		HashTable_Long_Genric<String> lists = new HashTable_Long_Genric<>();
		lists.put(1L, "a");
		lists.put(17L, "b");
		lists.put(33L, "c");
		Iterator<String> it = lists.iterator();
		assertEquals("a", it.next());
		// Removing through the iterator must keep the later keys findable, and next must still
		// return each of them once.
		it.remove();
		assertEquals("b", lists.get(17L));
		assertEquals("c", lists.get(33L));
		assertEquals("b", it.next());
		assertEquals("c", it.next());
		assertFalse(it.hasNext());
		lists.remove(17L);
		assertEquals("c", lists.get(33L));
		assertEquals(1, lists.size());
	}

	@Test
	void containsValueLooksAtTheStoredEntriesOnly() {
		HashTable_Int_Int ints = new HashTable_Int_Int();
		ints.put(5, 7);
		assertTrue(ints.containsValue(7));
		// The value 0 is never put, so only stored entries may match.
		assertFalse(ints.containsValue(0));

		HashTable_Int_Long longs = new HashTable_Int_Long();
		longs.put(5, 7L);
		assertTrue(longs.containsValue(7L));

		HashTable_Long_Genric<String> lists = new HashTable_Long_Genric<>();
		lists.put(5L, "a");
		assertTrue(lists.containsValue("a"));
	}
}
