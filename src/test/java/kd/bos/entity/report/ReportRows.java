package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Test rows for report results: each row is written "rowid[:pid[:g]]" (pid defaults to "0", g
 * marks a group node) and cached the way the report query service caches a plugin's data set.
 */
final class ReportRows {

	private ReportRows() {
	}

	static String cache(String... rows) {
		List<Object[]> values = new ArrayList<>();
		for (String row : rows) {
			// A row with no ':' gives one part, so pid defaults to "0" and the row is a root.
			String[] p = row.split(":");
			// Any third part marks a group node, not only "g".
			values.add(new Object[] { p[0], p.length > 1 ? p[1] : "0", p.length > 2 });
		}
		// The cache id is returned, and the test or the result it is given to must free it.
		return Algo.cacheDataSet(Algo.createDataSet(new RowMeta("rowid", "pid", "isgroupnode"), values)).getCacheId();
	}

	static List<String> ids(ReportRowSet rowSet) {
		List<String> ids = new ArrayList<>();
		for (Row row : rowSet.getRows()) {
			ids.add(row.getString("rowid"));
		}
		return ids;
	}
}
