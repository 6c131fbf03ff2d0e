package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The data-set engine's entry. It makes data sets from rows and keeps cached data sets in this
 * process by id; one left unread longer than the setting algo.cacheTimeout (seconds, default
 * 1800) has timed out and is dropped.
 */
public abstract class Algo {

	private static final String NOT_FOUND = "Cache dataset not found or timed out: ";

	private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

	public static DataSet createDataSet(RowMeta rowMeta, List<Object[]> rows) {
		// The iterator is taken once, here, so the returned data set is forward-only and can be
		// read through a single time.
		Iterator<Object[]> it = rows.iterator();
		return new DataSet() {
			@Override
			public RowMeta getRowMeta() {
				return rowMeta;
			}

			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public Row next() {
				// Each row wraps the caller's array as it is; the values are not copied.
				return new Row(rowMeta, it.next());
			}

			@Override
			public void close() {
			}
		};
	}

	/**
	 * Reads the rest of the data set into the cache, closes it and returns the cached copy, whose
	 * id reads it back.
	 */
	public static CachedDataSet cacheDataSet(DataSet dataSet) {
		// Timed-out entries are swept only here, when a new data set is cached; until then one
		// stays in the map unless it is looked up.
		CACHE.values().removeIf(CachedDataSet::isTimedOut);
		List<Row> rows = new ArrayList<>();
		// try-with-resources closes the data set even when reading fails, and then nothing is
		// cached.
		try (dataSet) {
			dataSet.forEachRemaining(rows::add);
		}
		CachedDataSet cached = new CachedDataSet(UUID.randomUUID().toString(), dataSet.getRowMeta(), rows);
		CACHE.put(cached.getCacheId(), cached);
		return cached;
	}

	public static CachedDataSet getCacheDataSet(String cacheId) {
		CachedDataSet cached = cacheId == null ? null : CACHE.get(cacheId);
		if (cached == null || cached.isTimedOut()) {
			if (cached != null) {
				release(cached);
			}
			throw new AlgoException(NOT_FOUND + cacheId);
		}
		// Each successful read restarts the timeout clock.
		cached.touch();
		return cached;
	}

	public static void removeCacheDataSet(String cacheId) {
		// Goes through the lookup, so removing a missing or timed-out id throws AlgoException.
		release(getCacheDataSet(cacheId));
	}

	static void release(CachedDataSet cached) {
		// The two-argument remove drops the entry only while the id still maps to this very
		// instance.
		CACHE.remove(cached.getCacheId(), cached);
	}
}
