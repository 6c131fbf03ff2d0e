package kd.bos.entity.report.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;

/**
 * J20: date filters built by DateParser on a fixed today, and their SQL form run on PostgreSQL.
 */
class DateParserTest {

	private static final String[] ROWS = { "2024-02-28 23:59:59", "2024-02-29 00:00:00", "2024-04-30 23:59:59",
			"2024-05-01 00:00:00", "2024-05-01 08:00:00", "2024-05-10 00:00:00", "2024-05-26 23:59:59",
			"2024-05-27 00:00:00", "2024-05-31 00:00:00", "2024-05-31 23:59:59", "2024-06-01 00:00:00" };

	private final DateParser parser = new DateParser() {
		@Override
		Date getBaseToday() {
			return at("2024-05-31 00:00:00");
		}
	};

	private static Date at(String text) {
		return Timestamp.valueOf(LocalDateTime.parse(text.replace(' ', 'T')));
	}

	@Test
	void buildsBoundsThatSelectTheRightRows() throws Exception {
		String table = "t_j20_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
		try (Connection con = DriverManager.getConnection(System.getProperty("db.url", "jdbc:postgresql://127.0.0.1:5432/bos"),
				System.getProperty("db.user", "bos"), System.getProperty("db.password", "bos"));
				Statement st = con.createStatement()) {
			st.execute("CREATE TABLE " + table + " (fid INT, fdate TIMESTAMP)");
			try {
				try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + table + " VALUES (?, ?)")) {
					for (int i = 0; i < ROWS.length; i++) {
						ps.setInt(1, i);
						ps.setTimestamp(2, (Timestamp) at(ROWS[i]));
						ps.executeUpdate();
					}
				}
				check(con, table, "TODAY", null, "2024-05-31 00:00:00", "2024-06-01 00:00:00", 8, 9);
				check(con, table, "THISWEEK", null, "2024-05-27 00:00:00", "2024-06-03 00:00:00", 7, 8, 9, 10);
				check(con, table, "THISMONTH", null, "2024-05-01 00:00:00", "2024-06-01 00:00:00", 3, 4, 5, 6, 7, 8, 9);
				check(con, table, "LASTMONTH", null, "2024-04-01 00:00:00", "2024-05-01 00:00:00", 2);
				check(con, table, "LASTTHREEMONTH", null, "2024-02-29 00:00:00", "2024-06-01 00:00:00", 1, 2, 3, 4, 5, 6, 7, 8, 9);
				check(con, table, "BETWEEN", Arrays.asList("2024-05-01 08:00:00", "2024-05-10"),
						"2024-05-01 08:00:00", "2024-05-10 00:00:00", 4);
				// and/or nest left to right, a joined filter with its own joins stays grouped
				QFilter filter = new QFilter("fdate", ">=", at("2024-05-01 00:00:00"));
				filter.and(new QFilter("fid", "in", new Object[] { 2, 3, 10 }).or(new QFilter("fid", "=", 9)));
				assertEquals(List.of(3, 9, 10), select(con, table, filter));
				assertEquals(List.of(), select(con, table, new QFilter("fid", "in", List.of())));
				assertEquals(List.of(0, 3), select(con, table, new QFilter("fid", "=", 0).and(new QFilter("fid", "<", 2)).or(new QFilter("fid", "=", 3))));
			} finally {
				st.execute("DROP TABLE " + table);
			}
		}
	}

	private void check(Connection con, String table, String compareType, Object value, String min, String max,
			Integer... ids) throws Exception {
		QFilter filter = parser.buildQFilterByFilterItem(new FilterItemInfo("fdate", value, compareType));
		List<Object> params = new ArrayList<>();
		assertEquals("fdate >= ? AND fdate < ?", filter.toSql(p -> p, params), compareType);
		assertEquals(List.of(at(min), at(max)), params, compareType);
		assertEquals(Arrays.asList(ids), select(con, table, filter), compareType);
	}

	private static List<Integer> select(Connection con, String table, QFilter filter) throws Exception {
		List<Object> params = new ArrayList<>();
		String where = filter.toSql(p -> "t." + p, params);
		List<Integer> ids = new ArrayList<>();
		try (PreparedStatement ps = con.prepareStatement("SELECT fid FROM " + table + " t WHERE " + where + " ORDER BY fid")) {
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i));
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					ids.add(rs.getInt(1));
				}
			}
		}
		return ids;
	}
}
