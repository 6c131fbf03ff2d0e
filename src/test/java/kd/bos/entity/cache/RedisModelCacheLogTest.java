/*
 * Exercises RedisModelCacheLog on the formmodel distributed cache for one page: list edits, string
 * values, the storeEntryByLua path with Lua on and off, and log output switched on by system
 * properties. Each test sets a request context first. Afterwards the three keys are removed, the
 * properties are cleared and the context is reset, so tests do not see each other's data or
 * switches. Log lines are captured by overriding doLogInfo.
 */
package kd.bos.entity.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;

/**
 * List and string operations on the "formmodel" cache through RedisModelCacheLog.
 */
class RedisModelCacheLogTest {

	/**
	 * The keys start with cacheTL, the account set in the context before each test.
	 */
	private static final String ROOT = "cacheTL.pagecache.model.cachetestbill.p1";
	private static final String ENTRY = "cacheTL.pagecache.model.cachetestbill.entryentity.p1";
	private static final String SUB = "cacheTL.pagecache.model.cachetestbill.subentry.p1";

	@BeforeEach
	void context() {
		RequestContext.set(new RequestContext("cachetest", "1", "cacheTL", "7"));
	}

	@AfterEach
	void clear() {
		// Removes all three keys in one call, so a failed test leaves no list or value behind.
		new RedisModelCacheLog("cachetestbill", "p1").remove(new String[] { ROOT, ENTRY, SUB });
		System.clearProperty("redismodelcache.enablelua");
		System.clearProperty("redismodelcache.logdt");
		System.clearProperty("redismodelcache.logdtentry");
		RequestContext.set(null);
	}

	/** A cache of the test page whose log lines go to the given list. */
	private static RedisModelCacheLog loggingCache(List<String> logged) {
		return new RedisModelCacheLog("cachetestbill", "p1") {
			@Override
			protected void doLogInfo(String msg, Object... params) {
				// Keeps only the first parameter, which holds the text the assertions search.
				logged.add(String.valueOf(params[0]));
			}
		};
	}

	@Test
	void listAndStringOperations() {
		RedisModelCacheLog c = new RedisModelCacheLog("cachetestbill", "p1");
		// A missing key reads as an empty array and a length of 0, not as null.
		assertEquals(0, c.getList(ENTRY).length);
		assertEquals(0, c.getListLength(ENTRY));
		c.addList(ENTRY, new String[] { "r0", "r1", "r2" }, 60);
		c.insertList(ENTRY, 1, new String[] { "x", "y" });
		// insertList at index 1 places the values in reverse, y before x.
		assertArrayEquals(new String[] { "r0", "y", "x", "r1", "r2" }, c.getList(ENTRY));
		// Removing 1..2 drops y and x. Setting index 2 and removing index 1 then leave r0 and R2.
		c.removeListObjects(ENTRY, 1, 2);
		c.setListObject(ENTRY, 2, "R2");
		c.removeListObject(ENTRY, 1);
		// Reading from 1 to 5 runs past the end and returns the one element there.
		assertArrayEquals(new String[] { "R2" }, c.getList(ENTRY, 1, 5));
		// An index past the end gives null.
		assertNull(c.getListObject(ENTRY, 2));
		c.put(ROOT, "{}", 60);
		assertEquals("{}", c.get(ROOT));
		c.remove(ROOT);
		assertNull(c.get(ROOT));
	}

	@ParameterizedTest
	@ValueSource(strings = { "true", "false" })
	void storeEntryByLuaReplacesTheRows(String lua) {
		// With either setting, the list must end as exactly the new rows, so the old fourth row
		// has to go.
		System.setProperty("redismodelcache.enablelua", lua);
		RedisModelCacheLog c = new RedisModelCacheLog("cachetestbill", "p1");
		c.addList(ENTRY, new String[] { "r0", "r1", "r2", "r3" }, 60);
		c.storeEntryByLua(ENTRY, new String[] { "a", "b", "c" });
		assertArrayEquals(new String[] { "a", "b", "c" }, c.getList(ENTRY));
	}

	@Test
	void storeEntryByLuaWritesTheRowsWhenTheCacheHasNoEval() {
		// evalMethod is static and shared by all instances, so finally restores it even if the
		// assert fails.
		Method eval = RedisModelCacheLog.evalMethod;
		RedisModelCacheLog.evalMethod = null;
		try {
			RedisModelCacheLog c = new RedisModelCacheLog("cachetestbill", "p1");
			c.storeEntryByLua(ENTRY, new String[] { "a", "b" });
			assertArrayEquals(new String[] { "a", "b" }, c.getList(ENTRY));
		} finally {
			RedisModelCacheLog.evalMethod = eval;
		}
	}

	@Test
	void storeEntryWithoutLuaLogsTheCachedSizeAndSetsTheTimeout() {
		// logdt names the bill whose cache operations are logged.
		System.setProperty("redismodelcache.enablelua", "false");
		System.setProperty("redismodelcache.logdt", "cachetestbill");
		List<String> logged = new ArrayList<>();
		RedisModelCacheLog c = loggingCache(logged);
		c.addList(ENTRY, new String[] { "r0", "r1", "r2" });
		c.storeEntryByLua(ENTRY, new String[] { "a", "b" });
		// The second log line compares the 3 rows already cached with the 2 being written.
		assertTrue(logged.get(1).contains("redis size: 3 local size:2"), logged.toString());
		// Reads the key's remaining lifetime by running a Redis script through the same cache.
		Object ttl = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("formmodel")
				.eval("return redis.call('ttl', KEYS[1])", ENTRY, List.of());
		// A positive TTL shows the store set an expiry. Redis reports -1 for a key with none.
		assertTrue((Long) ttl > 0, String.valueOf(ttl));
	}

	@Test
	void entryFilterNarrowsTheLog() {
		System.setProperty("redismodelcache.logdt", "cachetestbill");
		// logdtentry limits list logging to entryentity, so the subentry add goes unlogged while
		// the root put is still logged.
		System.setProperty("redismodelcache.logdtentry", "entryentity");
		List<String> logged = new ArrayList<>();
		RedisModelCacheLog c = loggingCache(logged);
		c.addList(ENTRY, new String[] { "a" });
		c.addList(SUB, new String[] { "a" });
		c.put(ROOT, "{}", 60);
		assertEquals(2, logged.size(), logged.toString());
		assertTrue(logged.get(0).contains("entryentity") && logged.get(1).startsWith("put"), logged.toString());
	}
}
