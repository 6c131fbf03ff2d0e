/*
 * Checks that a batch-paged report result loads batches only when a page reaches them, releases
 * batches once the cached rows pass a cap, and re-estimates the total row count as batches arrive.
 * The page helper asks needFetchMore for the next batch index. It hands each batch's cache id back
 * through addBatchData until no positive index comes back, then reads the page. Every id runBatch
 * produces is kept in cached, so the test can check that close frees them all.
 */
package kd.bos.entity.report;

import static kd.bos.entity.report.ReportRows.cache;
import static kd.bos.entity.report.ReportRows.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.RowMeta;

class ReportByBatchTaskResultTest {

	/**
	 * Batches 1 and 2 hold no rows and batch 5 is null, so runBatch gives it a blank id. There are
	 * six entries in all.
	 */
	private static final String[][] BATCHES = { { "a0", "a1", "a2" }, {}, {}, { "d0", "d1", "d2" },
			{ "e0", "e1", "e2" }, null };

	/**
	 * Holds ids in the order they were made: index 0 is batch 0 and index 1 is the first load of
	 * batch 1. A batch fetched again adds a new entry.
	 */
	private final List<String> cached = new ArrayList<>();

	/** Runs batch k as the report query service would: a blank id when the query returned nothing. */
	private String runBatch(int k) {
		String id = BATCHES[k] == null ? "" : cache(BATCHES[k]);
		cached.add(id);
		return id;
	}

	private List<String> page(ReportByBatchTaskResult result, int start, int limit) {
		// Batch 0 is never requested here because its id goes to the constructor. The loop ends on
		// any result of 0 or below.
		for (int k; (k = result.needFetchMore(start, limit)) > 0;) {
			result.addBatchData(start, limit, k, runBatch(k));
		}
		return ids(result.getData(start, limit));
	}

	@Test
	void loadsBatchesOnDemandReleasesOverTheCapAndEstimates() {
		String batchBy = Algo.cacheDataSet(Algo.createDataSet(new RowMeta("k"), new ArrayList<>())).getCacheId();
		ReportByBatchTaskResult result = new ReportByBatchTaskResult("batchPage", runBatch(0), List.of(),
				new ReportBatchQueryInfo(Algo.getCacheDataSet(batchBy), 6, 4));
		ReportBatchLoadInfo info = result.getBatchLoadInfo();

		assertEquals(List.of("a0", "a1"), page(result, 0, 2));
		// Only batch 0, with 3 rows, is loaded at this point. By the time batches 0 to 4 (9 rows)
		// are in, the estimate is 10, and once every batch is loaded it equals the real 9.
		assertEquals(18, info.getEstimateTotalRowCount());
		// Reaching batch 4 passes the cap of 4 cached rows: batch 1, outside the page, is released.
		assertEquals(List.of("e0", "e1"), page(result, 6, 2));
		assertEquals(Set.of(0, 2, 3, 4), info.getBatchIndex2CachedDataSetIds().keySet());
		assertThrows(AlgoException.class, () -> Algo.getCacheDataSet(cached.get(1)));
		assertFalse(info.isAllBatchLoaded());
		assertEquals(10, info.getEstimateTotalRowCount());
		// Across the two empty batches; the released one is fetched again.
		assertEquals(List.of("a2", "d0", "d1"), page(result, 2, 3));
		// The limit runs past the end, so only e2 comes back, and the blank-id batch 5 is fetched,
		// which marks every batch loaded.
		assertEquals(List.of("e2"), page(result, 8, 5));
		assertTrue(info.isAllBatchLoaded());
		assertEquals(9, info.getEstimateTotalRowCount());
		assertEquals(9, result.getRowCount());

		// Every id ever handed in, the blank one included, must no longer resolve after close.
		result.close();
		for (String id : cached) {
			assertThrows(AlgoException.class, () -> Algo.getCacheDataSet(id));
		}
	}

	@Test
	void fetchesAgainAReleasedBatchInsideTheLastPage() {
		// Four two-row batches against a cap of 4 cached rows.
		String[][] batches = { { "a0", "a1" }, { "b0", "b1" }, { "c0", "c1" }, { "d0", "d1" } };
		ReportByBatchTaskResult result = new ReportByBatchTaskResult("batchPage", cache(batches[0]), List.of(),
				new ReportBatchQueryInfo(Algo.cacheDataSet(Algo.createDataSet(new RowMeta("k"), new ArrayList<>())), 4, 4));
		List<String> rows = new ArrayList<>();
		// Going back to row 2 reloads batch 1 and releases batch 3, which the last page needs again.
		for (int start : new int[] { 0, 3, 5, 2, 7 }) {
			for (int k; (k = result.needFetchMore(start, 1)) > 0;) {
				result.addBatchData(start, 1, k, cache(batches[k]));
			}
			rows.addAll(ids(result.getData(start, 1)));
		}
		assertEquals(List.of("a0", "b1", "c1", "b0", "d1"), rows);
	}
}
