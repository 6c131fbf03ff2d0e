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

	private static final String[][] BATCHES = { { "A:0:g", "A1:A", "A2:A:g", "A21:A2", "B" },
			{ "C:0:g", "C1:C", "C2:C" }, { "D", "E" } };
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
		assertEquals(List.of("C", "D"), page(result, 2, 2, "0"));
		assertEquals(List.of("E"), page(result, 4, 2, "0"));
		assertEquals(List.of("A1", "A2"), page(result, 0, 10, "A"));
		assertEquals(List.of("A21"), page(result, 0, 10, "A2"));
		assertEquals(List.of("C1", "C2"), page(result, 0, 10, "C"));
		assertEquals(List.of("C2"), ids(result.getData(0, 10, "C", 7)));
	}
}
