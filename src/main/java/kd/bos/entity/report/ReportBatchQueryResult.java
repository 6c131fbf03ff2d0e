package kd.bos.entity.report;

/**
 * The result of one batch query: the id of its cached data set (blank when the batch has no data)
 * and, for a tree report, how many root rows it holds.
 */
public class ReportBatchQueryResult {

	private final String cacheId;
	private final int rootCounts;

	public ReportBatchQueryResult(String cacheId) {
		// A result built without a root count, as for a report that is not a tree, gets 0.
		this(cacheId, 0);
	}

	public ReportBatchQueryResult(String cacheId, int rootCounts) {
		this.cacheId = cacheId;
		this.rootCounts = rootCounts;
	}

	public String getCacheId() {
		return cacheId;
	}

	public int getRootCounts() {
		return rootCounts;
	}
}
