/*
 * Runs the work-table statements in ModelTableConst against a throwaway table: creation and two
 * indexes, a batch insert of entry rows, a filter-order update, selects of the highest seq and of
 * filtered rows, and the expiry delete. Each statement is a format string filled with the table
 * and index names before it runs. The table is dropped before the test and again in a finally
 * block, so a failed assert does not leave it behind.
 */
package kd.bos.entity.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * The work table's SQL, in the platform's portable dialect, run on PostgreSQL through DB.
 */
class ModelTableSqlTest {

	/**
	 * A random eight-character suffix keeps concurrent runs from sharing a table.
	 */
	private static final String TABLE = "t_dbtest_modeldata_" + UUID.randomUUID().toString().substring(0, 8);
	/**
	 * The name without its leading "t_" is used in the index names.
	 */
	private static final String IDX = TABLE.substring(2);
	private static final DBRoute ROUTE = new DBRoute("dbtest");

	@Test
	void workTableStatementsRunOnPostgres() {
		DB.execute(ROUTE, "DROP TABLE IF EXISTS " + TABLE);
		assertFalse(DB.exitsTable(ROUTE, TABLE));
		try {
			// Running the create statements twice checks that a second pass on an existing table
			// does not throw.
			for (int i = 0; i < 2; i++) {
				try (TXHandle tx = TX.requiresNew()) {
					DB.execute(ROUTE, String.format(ModelTableConst.CREATE_TABLE_SQL, TABLE, TABLE, ModelTableConst.LNG_PK_DEFINE,
							ModelTableConst.LNG_PK_DEFINE));
					for (String idx : new String[] { ModelTableConst.SQL_CREATE_IDX_PAGEID, ModelTableConst.SQL_CREATE_IDX_UN }) {
						DB.execute(ROUTE, String.format(idx, IDX, IDX, TABLE));
					}
				}
			}
			// The upper-cased name still finds the table, so the lookup ignores case.
			assertTrue(DB.exitsTable(ROUTE, TABLE.toUpperCase()));

			List<Object[]> rows = new ArrayList<>();
			for (int seq = 1; seq <= 3; seq++) {
				// Each row binds sixteen values in the insert's column order: both integer columns
				// take seq 1..3, and the row ids are 11..13.
				rows.add(new SqlParameter[] { p(Types.VARCHAR, "pg1"), p(Types.VARCHAR, "bill"), p(Types.VARCHAR, "entry"),
						p(Types.BIGINT, 1L), p(Types.BIGINT, 10L + seq), p(Types.INTEGER, seq), p(Types.INTEGER, seq),
						p(Types.VARCHAR, "{}"), p(Types.VARCHAR, " "), p(Types.CHAR, "0"), p(Types.CHAR, "0"), p(Types.CHAR, "0"),
						p(Types.CHAR, "0"), p(Types.CHAR, "1"), p(Types.INTEGER, 0), p(Types.DATE, new Date()) });
			}
			DB.executeBatch(ROUTE, String.format(ModelTableConst.SQL_INSERT_ENTRY_DATA, TABLE), rows);
			// The list is reused for the update's bind rows.
			rows.clear();
			for (String[] order : new String[][] { { "11", "c" }, { "12", "a" }, { "13", "b" } }) {
				// Rows 11, 12 and 13 get the sort keys c, a and b, so ordering by forder1 gives
				// 12, 13, 11.
				rows.add(new SqlParameter[] { p(Types.CHAR, "1"), p(Types.NVARCHAR, order[1]), p(Types.BIGINT, Long.valueOf(order[0])),
						p(Types.VARCHAR, "entry"), p(Types.VARCHAR, "pg1") });
			}
			DB.executeBatch(ROUTE, String.format(ModelTableConst.SQL_UPDATE_FILTER_ROW_ORDER1, TABLE), rows);

			SqlParameter[] keys = { p(Types.VARCHAR, "pg1"), p(Types.VARCHAR, "entry"), p(Types.CHAR, "0") };
			// The highest seq for page pg1, entry "entry" and flag 0 is 3.
			assertEquals(List.of(3L), DB.query(ROUTE, String.format(ModelTableConst.SQL_SELECT_MAX_SEQ, TABLE), keys, longs()));
			SqlParameter[] filterKeys = { keys[0], keys[1], keys[2], p(Types.CHAR, "1"), p(Types.INTEGER, 0) };
			// The formatted 2 limits the result to the first two rows by forder1, then fseq: 12
			// (a) and 13 (b).
			assertEquals(List.of(12L, 13L), DB.query(ROUTE,
					String.format(ModelTableConst.SQL_SEL_FILTER_ROWS_NOSORT, 2, TABLE, "forder1 ASC, fseq"), filterKeys, longs()));

			// The rows were made just now: a threshold a minute ahead of them removes them all only
			// if the DATE binds keep the time of day.
			DB.execute(ROUTE, String.format(ModelTableConst.SQL_CLEAR_EXPIRE, TABLE),
					new SqlParameter[] { p(Types.DATE, new Date(System.currentTimeMillis() + 60000)) });
			// No rows remain for the page after the expiry delete.
			assertEquals(List.of(0L), DB.query(ROUTE, String.format(ModelTableConst.SQL_SELECT_ENTRY_COUNT, TABLE), keys, longs()));
		} finally {
			DB.execute(ROUTE, "DROP TABLE IF EXISTS " + TABLE);
		}
	}

	/**
	 * Wraps a value with its JDBC type. Every bind carries the same name, p.
	 */
	private static SqlParameter p(int type, Object value) {
		return new SqlParameter("p", type, value);
	}

	/**
	 * Collects the first column of each result row as a long, in result order.
	 */
	private static ResultSetHandler<List<Long>> longs() {
		return rs -> {
			List<Long> list = new ArrayList<>();
			while (rs.next()) {
				list.add(rs.getLong(1));
			}
			return list;
		};
	}
}
