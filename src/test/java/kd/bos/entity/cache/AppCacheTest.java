/*
 * Stores values for an app through AppCache and BusinessAppCache and checks what each cache
 * returns under the account set in RequestContext. Switching the account between calls shows that
 * an instance fetched earlier follows the current context, not the one it was created under.
 */
package kd.bos.entity.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;

/**
 * App-scoped values in Redis through AppCache and BusinessAppCache.
 */
class AppCacheTest {

	/**
	 * Has no accessors, yet it comes back with its field values, so typed reads rebuild the class.
	 */
	static class Item {
		String name;
		int qty;
	}

	private static void account(String acct) {
		// Only the third argument varies between calls, so each call switches just the account.
		RequestContext.set(new RequestContext("t1", "1", acct, "7"));
	}

	@AfterEach
	void clearContext() {
		// Clears the context so the last account does not carry into another test.
		RequestContext.set(null);
	}

	@Test
	void appCacheKeepsTypedValuesApartByAppAndAccount() throws Exception {
		account("cacheTA1");
		IAppCache fi = AppCache.get("cachetest_fi");
		Item item = new Item();
		item.name = "bolt";
		item.qty = 3;
		fi.put("item", item);
		fi.put("map", Map.of("tags", List.of("a", "b")));
		assertEquals(List.of("a", "b"), fi.get("map", Map.class).get("tags"));
		Item back = fi.get("item", Item.class);
		assertEquals("bolt", back.name);
		assertEquals(3, back.qty);
		// Another app under the same account does not see the key.
		assertNull(AppCache.get("cachetest_hr").get("item", Item.class));
		account("cacheTA2");
		// The same fi instance misses under another account, so the key depends on the context at
		// call time.
		assertNull(fi.get("item", Item.class));
		account("cacheTA1");
		fi.remove("item");
		fi.remove("map");
		assertNull(fi.get("item", Item.class));
		// The third argument gives a one-second lifetime, which the 1.5 s sleep outlasts.
		fi.put("tmp", "soon gone", 1);
		assertEquals("soon gone", fi.get("tmp", String.class));
		Thread.sleep(1500);
		assertNull(fi.get("tmp", String.class));
	}

	@Test
	void businessAppCacheHasItsOwnKeys() {
		account("cacheTA1");
		IBusinessAppCache biz = BusinessAppCache.get("cachetest_fi");
		biz.put("k", Map.of("v", 1));
		// The same app and key in AppCache must not overwrite the business value read next.
		AppCache.get("cachetest_fi").put("k", "app");
		assertEquals(1, biz.get("k", Map.class).get("v"));
		account("cacheTA2");
		assertNull(biz.get("k", Map.class));
		account("cacheTA1");
		biz.remove("k");
		AppCache.get("cachetest_fi").remove("k");
		assertNull(biz.get("k", Map.class));
	}
}
