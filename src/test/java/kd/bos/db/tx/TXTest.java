/*
 * Checks nested transaction blocks on one table under a fresh key. An inner requiresNew block
 * rolls back alone, an insert in a notSupported block stays even when the outer block rolls back,
 * and a block in which a statement throws loses its own insert. Only auto, o1 and o2 must remain.
 */
package kd.bos.db.tx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class TXTest {

	private static final DBRoute ROUTE = new DBRoute("txtest");

	@Test
	void nestedBlocksCommitOrRollBackOnTheirOwn() {
		DB.execute(ROUTE, "CREATE TABLE IF NOT EXISTS t_dbtest_tx (fkey varchar(40), fname varchar(20))");
		// A fresh key keeps this run's rows apart from rows left in the table by other runs.
		String key = DB.genStringId("tx");
		try (TXHandle outer = TX.requiresNew()) {
			insert(key, "o1");
			try (TXHandle inner = TX.requiresNew()) {
				insert(key, "inner");
				// Only the inner insert is discarded; o1 and o2 of the outer block still commit.
				inner.markRollback();
			}
			insert(key, "o2");
		}
		try (TXHandle outer = TX.requiresNew()) {
			insert(key, "o3");
			try (TXHandle none = TX.notSupported()) {
				insert(key, "auto");
			}
			outer.markRollback();
		}
		try (TXHandle failed = TX.requiresNew()) {
			insert(key, "failed");
			// The query fails inside the block, and the final check expects the failed insert not
			// to be kept.
			assertThrows(IllegalStateException.class, () -> DB.query(ROUTE, "SELECT 1", rs -> {
				throw new IllegalStateException("a statement failed");
			}));
		}
		// ORDER BY fname sorts the names, which puts auto before o1 and o2.
		List<String> names = DB.query(ROUTE, "SELECT fname FROM t_dbtest_tx WHERE fkey = ? ORDER BY fname", new Object[] { key }, rs -> {
			List<String> list = new ArrayList<>();
			while (rs.next()) {
				list.add(rs.getString(1));
			}
			return list;
		});
		DB.execute(ROUTE, "DELETE FROM t_dbtest_tx WHERE fkey = ?", new Object[] { key });
		assertEquals(List.of("auto", "o1", "o2"), names);
	}

	private static void insert(String key, String name) {
		DB.execute(ROUTE, "INSERT INTO t_dbtest_tx (fkey, fname) VALUES (?, ?)", new Object[] { key, name });
	}
}
