package kd.bos.entity.report;

import java.io.Serializable;

import kd.bos.algo.CachedDataSet;

/**
 * The plan of a report loaded batch by batch: the cached batch-by data set (one row per batch
 * key), the number of batches, and how many rows may stay cached before batches are released.
 */
public class ReportBatchQueryInfo implements Serializable {

	/**
	 * Kept at 1; changing it stops plans serialised earlier from being read back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed at construction; the data set reference is held as given.
	 */
	private final CachedDataSet batchBy;
	private final int batchCount;
	private final int maxRowCountCached;

	public ReportBatchQueryInfo(CachedDataSet batchBy, int batchCount, int maxRowCountCached) {
		this.batchBy = batchBy;
		this.batchCount = batchCount;
		this.maxRowCountCached = maxRowCountCached;
	}

	public CachedDataSet getBatchBy() {
		return batchBy;
	}

	public int getBatchCount() {
		return batchCount;
	}

	public int getMaxRowCountCached() {
		return maxRowCountCached;
	}
}
