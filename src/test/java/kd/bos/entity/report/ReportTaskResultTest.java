/*
 * Checks how ReportTaskResult reads a cached tree data set: column groups are flattened, all rows
 * or one parent's children are paged, and close releases the cache id. The second test covers
 * second-filter results. They replace the rows read while ReportResultReadOption allows it, a new
 * filter result frees the previous one, and coverCacheResult hands the state to a newer result,
 * after which the old one fails with a timeout message.
 */
package kd.bos.entity.report;

import static kd.bos.entity.report.ReportRows.cache;
import static kd.bos.entity.report.ReportRows.ids;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.exception.KDBizException;

class ReportTaskResultTest {

	@Test
	void pagesRowsAndChildrenThenCloses() {
		ReportColumn first = new ReportColumn();
		ReportColumn inGroup = new ReportColumn();
		ReportColumnGroup group = new ReportColumnGroup();
		group.getChildren().add(inGroup);
		// A is a group holding A1, A2 and A3, A2 is a group holding A21, and B is a second root:
		// six rows.
		String id = cache("A:0:g", "A1:A", "A2:A:g", "A21:A2", "A3:A", "B");
		ReportTaskResult result = new ReportTaskResult(id, List.of(first, group));

		// The group column itself is dropped and only its child column takes its place.
		assertEquals(List.of(first, inGroup), result.getReportColumnList());
		assertEquals(6, result.getRowCount());
		// Without a parent id, paging runs over all rows at any depth: rows 2 and 3 are A2 and
		// A21.
		assertEquals(List.of("A2", "A21"), ids(result.getData(2, 2)));
		assertEquals(List.of("B"), ids(result.getData(5, 10)));
		// A start past the 6 rows gives an empty page.
		assertEquals(List.of(), ids(result.getData(9, 10)));
		// Only direct children are listed, so the grandchild A21 is left out, and a start of 1
		// skips A1.
		assertEquals(List.of("A1", "A2", "A3"), ids(result.getData(0, 10, "A")));
		assertEquals(List.of("A2", "A3"), ids(result.getData(1, 10, "A")));
		// The last argument is the row index to start scanning from: row 2 is A2, so A1 is not
		// seen.
		assertEquals(List.of("A2"), ids(result.getData(0, 1, "A", 2)));

		result.close();
		assertThrows(AlgoException.class, () -> Algo.getCacheDataSet(id));
	}

	@Test
	void readsSecondFilterResultThenCoversIt() {
		String id = cache("P");
		ReportTaskResult result = new ReportTaskResult(id, List.of());
		// The filtered set is longer than the original and holds P's children past the first chunk.
		String[] filtered = new String[1003];
		Arrays.fill(filtered, "f:x");
		filtered[1001] = "P1:P";
		filtered[1002] = "P2:P";
		String filter1 = cache(filtered);
		// The row count of 1003 and the summary map are taken as given.
		result.setFilter2ndResult(filter1, 1003, Map.of("sum", 1));
		assertEquals(List.of("P1", "P2"), ids(result.getData(0, 10, "P")));
		// Scanning from row 1002 reaches only P2.
		assertEquals(List.of("P2"), ids(result.getData(0, 10, "P", 1002)));
		assertEquals(1003, result.getRowCount());
		assertEquals(filter1, result.getResultId());
		assertEquals(Map.of("sum", 1), result.getSummaryValueMap());
		// The read flag is static, so the finally block puts it back for other tests.
		ReportResultReadOption.setRead2ndFilterData(false);
		try {
			assertEquals(List.of("P"), ids(result.getData(0, 10)));
			assertEquals(id, result.getResultId());
		} finally {
			ReportResultReadOption.setRead2ndFilterData(true);
		}

		String filter2 = cache("Q");
		result.setFilter2ndResult(filter2, 1, null);
		// Setting a new filter result releases the previous filter data set.
		assertThrows(AlgoException.class, () -> Algo.getCacheDataSet(filter1));

		// A newer result over the same data set frees only the old filter result.
		ReportTaskResult newer = new ReportTaskResult(id, List.of());
		newer.coverCacheResult(result);
		assertThrows(AlgoException.class, () -> Algo.getCacheDataSet(filter2));
		// The original data set is still there for the newer result.
		assertEquals(List.of("P"), ids(newer.getData(0, 10)));
		// The old result now rejects reads with the page-timeout message.
		KDBizException e = assertThrows(KDBizException.class, () -> result.getData(0, 10));
		assertEquals("界面访问超时，请重新查询或刷新。", e.getMessage());
	}
}
