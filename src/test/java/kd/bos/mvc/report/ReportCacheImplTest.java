/*
 * Checks that report page state written through one IReportCache from ReportCacheManager can be
 * read back through a second one for the same page, and that the clear methods remove it. Each
 * test runs under a request context set up beforehand. The after-step clears the page and resets
 * the context, so nothing carries into the next test.
 */
package kd.bos.mvc.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportException;
import kd.bos.entity.report.ReportException.ShowType;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportResultLimit;
import kd.bos.entity.report.ReportTaskParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.entity.report.TreeModel;

class ReportCacheImplTest {

	private static final String PAGE = "reportCacheTestPage";

	@BeforeEach
	void account() {
		RequestContext.set(new RequestContext("t", "t", "reportCacheTestAcct", "u"));
	}

	@AfterEach
	void clear() {
		// Uses the same "session" argument as the test's own clear call.
		ReportCacheManager.getInstance().getCache().clear("session", PAGE);
		RequestContext.set(null);
	}

	@Test
	void keepsPageStateAcrossInstancesAndClearsIt() {
		IReportCache cache = ReportCacheManager.getInstance().getCache();
		ReportTaskParam param = new ReportTaskParam();
		param.setReportName("sales");
		param.setOtherParam(Map.of("org", 7));
		// A one-row cached data set, so the result read back can be paged.
		String resultId = Algo.cacheDataSet(Algo.createDataSet(new RowMeta("rowid"), List.<Object[]>of(new Object[] { "r" })))
				.getCacheId();
		cache.setReportTaskParam("task1", PAGE, param);
		cache.setReportTaskResult("task1", PAGE, new ReportTaskResult(resultId, List.of()));
		cache.setReportQueryParam(PAGE, new ReportQueryParam());
		cache.setReportTreeModel(PAGE, new TreeModel());
		cache.setProgress(PAGE, 40);
		cache.setProgressType(PAGE, "query");
		cache.setDownloadUrl(PAGE, "/download/1");
		cache.setException(PAGE, new ReportException(ShowType.SHOW_ERROR_MESSAGE, "failed"));
		// Both an exception and a separate message are stored; clearExceptionMsg later removes
		// both.
		cache.setExceptionMsg(PAGE, "old failed");
		cache.setLargeData(PAGE, true);
		cache.setReportResultLimit(PAGE, "task1", new ReportResultLimit(100));

		// A second instance, so every value below must come from the shared store rather than from
		// the first object.
		IReportCache other = ReportCacheManager.getInstance().getCache();
		assertEquals("sales", other.getReportTaskParam("task1", PAGE).getReportName());
		assertEquals(7, other.getOtherQueryParam(other.getReportTaskParam("task1", PAGE), "org"));
		// An unknown task id gives null rather than an error.
		assertNull(other.getReportTaskParam("task2", PAGE));
		assertEquals(resultId, other.getReportTaskResult("task1", PAGE).getResultId());
		// The result read back still resolves its cached data set and returns its single row.
		assertEquals(1, other.getReportTaskResult("task1", PAGE).getData(0, 10).getRows().size());
		assertTrue(other.getReportTreeModel(PAGE) instanceof TreeModel);
		assertEquals(40, other.getProgress(PAGE));
		assertEquals("query", other.getProgressType(PAGE));
		assertEquals("/download/1", other.getDownloadUrl(PAGE));
		assertEquals("failed", other.getException(PAGE).getContent());
		assertEquals("old failed", other.getExcptionMsg(PAGE));
		assertTrue(other.isLargeData(PAGE));
		// With a limit of 100, a count of 101 is over the limit.
		assertTrue(other.getReportResultLimit(PAGE, "task1").isExceedLimitCount(101));

		other.clearReportQueryParam(PAGE);
		other.clearExceptionMsg(PAGE);
		assertNull(cache.getReportQueryParam(PAGE));
		assertNull(cache.getException(PAGE));
		assertNull(cache.getExcptionMsg(PAGE));
		// Clearing the query parameter and the messages leaves the other values, such as progress,
		// in place.
		assertEquals(40, cache.getProgress(PAGE));
		other.clear("session", PAGE);
		assertNull(cache.getReportTaskResult("task1", PAGE));
		// After clear, progress reads as 0 and the large-data flag as false rather than null.
		assertEquals(0, cache.getProgress(PAGE));
		assertFalse(cache.isLargeData(PAGE));
	}
}
