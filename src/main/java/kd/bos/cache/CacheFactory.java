package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the distributed caches: one shared client per region, each on the Redis server its
 * settings name (see DistributeSessionlessCache).
 */
public final class CacheFactory {

	/**
	 * One factory per process, so every caller shares the same clients.
	 */
	private static final CacheFactory COMMON = new CacheFactory();

	/** Keyed by region; the default (null) region is kept under "". */
	private final Map<String, DistributeSessionlessCache> caches = new ConcurrentHashMap<>();

	private CacheFactory() {
	}

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
		// Both null and "" map to the key "", and either way the client's keys start with ":".
		// Each region's client is built once and then reused.
		return caches.computeIfAbsent(region == null ? "" : region,
				r -> new DistributeSessionlessCache(region));
	}

	/**
	 * The policy does not pick another client: the same region gives the same keys either way.
	 */
	public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
		return getDistributeSessionlessCache(region);
	}
}
