package kd.bos.cache;

/**
 * The fail-over policy a caller asks for with a distributed cache. This cache runs on one Redis
 * server per region with nothing to fail over to, so the two flags change nothing.
 */
public class DistributeCacheHAPolicy {

	/**
	 * The flags are not kept, so any values give the same cache.
	 */
	public DistributeCacheHAPolicy(boolean first, boolean second) {
	}
}
