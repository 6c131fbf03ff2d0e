/*
 * Uses two regions of the common distributed cache, one built with an HA policy, and cleans up
 * each key it writes.
 */
package kd.bos.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules the page and app caches rest on: regions apart, list positions at the ends, hashes.
 */
class DistributeSessionlessCacheTest {

	private final DistributeSessionlessCache a = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("cachetest-a", new DistributeCacheHAPolicy(true, true));
	private final DistributeSessionlessCache b = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("cachetest-b");

	@Test
	void regionsDoNotShareKeys() {
		a.put("k", "in a", 60);
		assertNull(b.get("k"));
		// A region with a null name is apart as well and does not see region a's key.
		assertNull(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null).get("k"));
		a.remove("k");
	}

	@Test
	void listEnds() {
		a.remove("list");
		// Inserting at position 0 pushes each item to the front in turn, so x then y leaves y, x;
		// the result is the new length.
		assertEquals(2, a.insertList("list", 0, new String[] { "x", "y" }));
		// Position 2, the current length, appends at the tail, giving y, x, z.
		assertEquals(3, a.insertList("list", 2, new String[] { "z" }));
		assertArrayEquals(new String[] { "y", "x", "z" }, a.getList("list"));
		// Removing from 0 to 2 drops y and x and leaves only z.
		a.removeListObjects("list", 0, 2);
		assertArrayEquals(new String[] { "z" }, a.getList("list"));
		assertEquals(0, a.getList("list", 0, 0).length);
		a.remove("list");
	}

	@Test
	void hashes() {
		a.remove("h");
		// A hash that does not exist reads as an empty map, not null.
		assertTrue(a.getAll("h").isEmpty());
		a.put("h", Map.of("f1", "1", "f2", "2"));
		// Setting one field overwrites f1 only; f2 from the map put above stays.
		a.put("h", "f1", "one");
		assertEquals("one", a.get("h", "f1"));
		assertEquals(Map.of("f1", "one", "f2", "2"), a.getAll("h"));
		a.remove("h");
	}
}
