/*
 * Checks batch loading for tree reports, where pages count root rows (parent "0") and each batch
 * reports how many roots it holds. The page helper passes the parent id to needFetchMore and adds
 * each requested batch with its root count through ReportBatchQueryResult until no more is asked
 * for, then reads the page. Batch 0's id goes straight to the constructor, so its root count has
 * to be put into the load info by hand first. The tests also check that an empty batch is asked
 * for only once and that a released batch is fetched again when a later page needs it.
 */
package kd.bos.entity.report;

import static kd.bos.entity.report.ReportRows.cache;
import static kd.bos.entity.report.ReportRows.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.RowMeta;

class ReportTreeByBatchTaskResultTest {

	/**
	 * Roots per batch: A and B in batch 0, C in batch 1, D and E in batch 2.
	 */
	private static final String[][] BATCHES = { { "A:0:g", "A1:A", "A2:A:g", "A21:A2", "B" },
			{ "C:0:g", "C1:C", "C2:C" }, { "D", "E" } };
	/**
	 * Must match the number of rows with parent "0" in each batch above.
	 */
	private static final int[] ROOTS = { 2, 1, 2 };

	private static List<String> page(ReportTreeByBatchTaskResult result, int start, int limit, String parentId) {
		for (int k; (k = result.needFetchMore(start, limit, parentId, null)) > 0;) {
			result.addBatchData(start, limit, k, parentId, null, new ReportBatchQueryResult(cache(BATCHES[k]), ROOTS[k]));
		}
		return ids(result.getData(start, limit, parentId));
	}

	@Test
	void pagesRootsByBatchAndExpandsGroupNodes() {
		ReportTreeBatchLoadInfo info = new ReportTreeBatchLoadInfo();
		info.getBatchIndex2RootRowCount().put(0, ROOTS[0]);
		ReportBatchQueryInfo plan = new ReportBatchQueryInfo(
				Algo.cacheDataSet(Algo.createDataSet(new RowMeta("k"), new ArrayList<>())), 3, 100);
		ReportTreeByBatchTaskResult result = new ReportTreeByBatchTaskResult("treePage", cache(BATCHES[0]), List.of(),
				plan, info);

		assertEquals(List.of("A", "B"), page(result, 0, 2, "0"));
		// C comes from batch 1 and D from batch 2, so this page pulls in both.
		assertEquals(List.of("C", "D"), page(result, 2, 2, "0"));
		assertEquals(List.of("E"), page(result, 4, 2, "0"));
		assertEquals(List.of("A1", "A2"), page(result, 0, 10, "A"));
		// A21 is listed under A2 only, never under A.
		assertEquals(List.of("A21"), page(result, 0, 10, "A2"));
		assertEquals(List.of("C1", "C2"), page(result, 0, 10, "C"));
		// Index 7 is C2's row in the loaded rows: batch 0 fills rows 0 to 4, then C is 5, C1 is 6
		// and C2 is 7.
		assertEquals(List.of("C2"), ids(result.getData(0, 10, "C", 7)));
	}

	@Test
	void doesNotAskAgainForABatchWithNoData() {
		// Batch 2 is null, so it is added with a blank id and 0 roots.
		String[][] batches = { BATCHES[0], BATCHES[1], null, BATCHES[2] };
		int[] roots = { 2, 1, 0, 2 };
		ReportTreeBatchLoadInfo info = new ReportTreeBatchLoadInfo();
		info.getBatchIndex2RootRowCount().put(0, roots[0]);
		ReportTreeByBatchTaskResult result = new ReportTreeByBatchTaskResult("treePage", cache(batches[0]), List.of(),
				new ReportBatchQueryInfo(Algo.cacheDataSet(Algo.createDataSet(new RowMeta("k"), new ArrayList<>())), 4, 100), info);
		List<Integer> asked = new ArrayList<>();
		// The size check stops the loop if a batch kept being asked for again.
		for (int k; (k = result.needFetchMore(2, 2, "0", null)) > 0 && asked.size() < 4;) {
			asked.add(k);
			result.addBatchData(2, 2, k, "0", null, new ReportBatchQueryResult(batches[k] == null ? "" : cache(batches[k]), roots[k]));
		}
		// Each later batch, the empty one included, is asked for exactly once.
		assertEquals(List.of(1, 2, 3), asked);
		assertEquals(List.of("C", "D"), ids(result.getData(2, 2, "0")));
	}

	@Test
	void fetchesAgainAReleasedBatchInsideTheLastShortRootPage() {
		// Each batch has 3 roots, and a group root carries one child row, so the batches hold 4,
		// 4, 4 and 3 rows against a cap of 8.
		String[][] batches = { { "A0:0:g", "A0c:A0", "A1", "A2" }, { "B0", "B1:0:g", "B1c:B1", "B2" },
				{ "C0", "C1", "C2:0:g", "C2c:C2" }, { "D0", "D1", "D2" } };
		ReportTreeBatchLoadInfo info = new ReportTreeBatchLoadInfo();
		info.getBatchIndex2RootRowCount().put(0, 3);
		ReportTreeByBatchTaskResult result = new ReportTreeByBatchTaskResult("treePage", cache(batches[0]), List.of(),
				new ReportBatchQueryInfo(Algo.cacheDataSet(Algo.createDataSet(new RowMeta("k"), new ArrayList<>())), 4, 8), info);
		List<Integer> asked = new ArrayList<>();
		List<String> rows = new ArrayList<>();
		// Going back to root 3 reloads batch 1 and releases batch 3, which the last, short page needs again.
		for (int[] page : new int[][] { { 0, 2 }, { 3, 3 }, { 6, 3 }, { 9, 3 }, { 3, 2 }, { 9, 5 } }) {
			// The size check bounds the loop in case needFetchMore keeps asking.
			for (int k; (k = result.needFetchMore(page[0], page[1], "0", null)) > 0 && asked.size() < 10;) {
				asked.add(k);
				result.addBatchData(page[0], page[1], k, "0", null, new ReportBatchQueryResult(cache(batches[k]), 3));
			}
			rows.addAll(ids(result.getData(page[0], page[1], "0")));
		}
		// The first four pages ask for batches 1, 2 and 3 in turn. The later pages ask again for
		// batch 1 and then for batch 3, and the last page yields only the three roots D0 to D2.
		assertEquals(List.of(1, 2, 3, 1, 3), asked);
		assertEquals(List.of("A0", "A1", "B0", "B1", "B2", "C0", "C1", "C2", "D0", "D1", "D2", "B0", "B1", "D0", "D1", "D2"), rows);
	}
}
