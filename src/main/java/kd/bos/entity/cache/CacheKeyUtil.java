package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

/**
 * Parts of the cache keys: the current account, which starts every key, and how long a page's
 * cached model lives (system property pagecache.timeout, in seconds, default 3600).
 */
public class CacheKeyUtil {

	private CacheKeyUtil() {
	}

	public static String getAcctId() {
		return RequestContext.get().getAccountId();
	}

	public static int getPageCacheKeyTimeout() {
		// Integer.getInteger also falls back to 3600 when the property is not a number.
		return Integer.getInteger("pagecache.timeout", 3600);
	}
}
