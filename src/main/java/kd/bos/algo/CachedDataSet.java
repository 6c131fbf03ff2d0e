package kd.bos.algo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A data set held in the data-set cache under its id, read by position in pages. Made by
 * {@link Algo#cacheDataSet(DataSet)}; {@link #close()} takes it out of the cache.
 */
public class CachedDataSet implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String cacheId;
	private final RowMeta rowMeta;
	private final List<Row> rows;
	/**
	 * Volatile so a touch on one thread is seen by isTimedOut on another. Transient: a
	 * deserialized copy has 0 here and reads as timed out.
	 */
	private transient volatile long lastAccess = System.currentTimeMillis();

	CachedDataSet(String cacheId, RowMeta rowMeta, List<Row> rows) {
		this.cacheId = cacheId;
		this.rowMeta = rowMeta;
		this.rows = rows;
	}

	public String getCacheId() {
		return cacheId;
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public int getRowCount() {
		return rows.size();
	}

	/**
	 * The rows from start, at most limit of them: a short list at the end, an empty one past it.
	 */
	public List<Row> getList(int start, int limit) {
		// A negative start reads from 0 and a negative limit as 0. Example: with 10 rows, start 8
		// and limit 5 give rows 8 and 9, and start 12 gives an empty list.
		int from = Math.min(Math.max(start, 0), rows.size());
		// The end is summed as a long so a limit near Integer.MAX_VALUE cannot overflow. The rows
		// are copied, so the caller gets its own list and not a view.
		return new ArrayList<>(rows.subList(from, (int) Math.min(rows.size(), (long) from + Math.max(limit, 0))));
	}

	public void close() {
		Algo.release(this);
	}

	void touch() {
		lastAccess = System.currentTimeMillis();
	}

	boolean isTimedOut() {
		// The setting is read on every check and is in seconds: 1800 gives 1,800,000 ms.
		return System.currentTimeMillis() - lastAccess > Long.getLong("algo.cacheTimeout", 1800) * 1000;
	}
}
