/*
 * Checks DateParser's date filters against a real table. The parser's today is fixed, and each
 * compare type must give "fdate >= ? AND fdate < ?" with the expected two bounds and must select
 * the expected rows. The test registers an entity over a table with a random name, saves the rows
 * through the ORM, and drops the table in a finally block. The same table also checks how QFilter
 * and/or chains nest and that an empty IN list matches nothing.
 */
package kd.bos.entity.report.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Date filters built by DateParser on a fixed today, run through the ORM on PostgreSQL.
 */
class DateParserTest {

	/**
	 * Queries name the same route as "test" when they call queryDataSet.
	 */
	private static final DBRoute ROUTE = new DBRoute("test");

	/**
	 * Most rows sit exactly on a bound or one second before one, so a bound that moves by one step
	 * changes which rows match.
	 */
	private static final String[] ROWS = { "2024-02-28 23:59:59", "2024-02-29 00:00:00", "2024-04-30 23:59:59",
			"2024-05-01 00:00:00", "2024-05-01 08:00:00", "2024-05-10 00:00:00", "2024-05-26 23:59:59",
			"2024-05-27 00:00:00", "2024-05-31 00:00:00", "2024-05-31 23:59:59", "2024-06-01 00:00:00" };

	/**
	 * Fixing today keeps every bound, and so every expected row set, independent of the clock.
	 */
	private final DateParser parser = new DateParser() {
		@Override
		Date getBaseToday() {
			return at("2024-05-31 00:00:00");
		}
	};

	private static Date at(String text) {
		// The result is a Timestamp, so it compares equal to the parameter values the filter
		// produces.
		return Timestamp.valueOf(LocalDateTime.parse(text.replace(' ', 'T')));
	}

	@Test
	void buildsBoundsThatSelectTheRightRows() {
		// Twelve hex characters from a random UUID keep parallel or leftover runs from clashing.
		String table = "t_dateparser_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
		MainEntityType type = new MainEntityType(table);
		type.setAlias(table);
		type.registerProperty(new LongProp("id")).setAlias("fid");
		((DynamicProperty) type.getProperty("id")).setPrimaryKey(true);
		type.registerProperty(new DateTimeProp("fdate")).setAlias("fdate");
		EntityMetadataCache.register(type);
		DB.execute(ROUTE, "CREATE TABLE " + table + " (fid BIGINT PRIMARY KEY, fdate TIMESTAMP)");
		try {
			DynamicObject[] rows = new DynamicObject[ROWS.length];
			for (int i = 0; i < ROWS.length; i++) {
				rows[i] = new DynamicObject(type);
				rows[i].set("id", i + 1L); // a zero key would be generated anew
				rows[i].set("fdate", at(ROWS[i]));
			}
			ORM.create().save(rows);
			// Expected ids are indexes into ROWS, because select subtracts 1 from each stored id.
			check(table, "TODAY", null, "2024-05-31 00:00:00", "2024-06-01 00:00:00", 8, 9);
			check(table, "THISWEEK", null, "2024-05-27 00:00:00", "2024-06-03 00:00:00", 7, 8, 9, 10);
			// The upper bound is exclusive, so index 10, exactly on it, is left out, and index 2,
			// one second before the lower bound, is left out too.
			check(table, "THISMONTH", null, "2024-05-01 00:00:00", "2024-06-01 00:00:00", 3, 4, 5, 6, 7, 8, 9);
			check(table, "LASTMONTH", null, "2024-04-01 00:00:00", "2024-05-01 00:00:00", 2);
			// Index 0 is one second before the lower bound and index 1 is on it, so only index 1
			// of the pair matches.
			check(table, "LASTTHREEMONTH", null, "2024-02-29 00:00:00", "2024-06-01 00:00:00", 1, 2, 3, 4, 5, 6, 7, 8, 9);
			// The second value has no time part and is read as midnight; with an exclusive upper
			// bound, index 5 on it is out, leaving index 4 at the lower bound.
			check(table, "BETWEEN", Arrays.asList("2024-05-01 08:00:00", "2024-05-10"),
					"2024-05-01 08:00:00", "2024-05-10 00:00:00", 4);
			// and/or nest left to right, a joined filter with its own joins stays grouped
			QFilter filter = new QFilter("fdate", ">=", at("2024-05-01 00:00:00"));
			// The id part matches ids 3, 4, 10 and 11, and the date bound then removes id 3,
			// leaving indexes 3, 9 and 10.
			filter.and(new QFilter("id", "in", new Object[] { 3, 4, 11 }).or(new QFilter("id", "=", 10)));
			assertEquals(List.of(3L, 9L, 10L), select(table, filter));
			assertEquals(List.of(), select(table, new QFilter("id", "in", List.of())));
			// Read left to right, this is (id = 1 and id < 3) or id = 4, which matches ids 1 and
			// 4, indexes 0 and 3.
			assertEquals(List.of(0L, 3L), select(table, new QFilter("id", "=", 1).and(new QFilter("id", "<", 3)).or(new QFilter("id", "=", 4))));
		} finally {
			DB.execute(ROUTE, "DROP TABLE " + table);
		}
	}

	private void check(String table, String compareType, Object value, String min, String max, Integer... ids) {
		QFilter filter = parser.buildQFilterByFilterItem(new FilterItemInfo("fdate", value, compareType));
		List<Object> params = new ArrayList<>();
		// The identity mapper keeps field names as written, params collects the bound values in
		// order, and compareType labels a failing case.
		assertEquals("fdate >= ? AND fdate < ?", filter.toSql(p -> p, params), compareType);
		assertEquals(List.of(at(min), at(max)), params, compareType);
		assertEquals(Arrays.stream(ids).map(Long::valueOf).collect(Collectors.toList()), select(table, filter), compareType);
	}

	private static List<Long> select(String table, QFilter filter) {
		List<Long> ids = new ArrayList<>();
		try (DataSet ds = ORM.create().queryDataSet("test", table, "id", new QFilter[] { filter }, "id", 0)) {
			// Rows come back ordered by id; subtracting 1 turns each id back into its ROWS index.
			ds.forEachRemaining((Row row) -> ids.add(row.getLong(0) - 1));
		}
		return ids;
	}
}
