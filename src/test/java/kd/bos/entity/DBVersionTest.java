/*
 * Checks that DBVersion reads the database version from T_BAS_VERSION and each app's version and
 * iteration from T_BAS_APPVERSION. All of this runs in a new transaction marked for rollback, so
 * the rows deleted and inserted here never reach the shared tables.
 */
package kd.bos.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

class DBVersionTest {

	@Test
	void versionsOfTheDatabaseAndApps() {
		// The version tables are shared: every change made here is rolled back at the end.
		try (TXHandle tx = TX.requiresNew()) {
			tx.markRollback();
			DB.execute(DBRoute.meta, "DELETE FROM T_BAS_VERSION");
			// An empty T_BAS_VERSION makes getVer return 1.5.0.
			assertEquals("1.5.0", DBVersion.getVer());
			DB.execute(DBRoute.meta, "INSERT INTO T_BAS_VERSION (FDBVERSION) VALUES (?)", new Object[] { "5.0.1" });
			assertEquals("5.0.1", DBVersion.getVer());

			// Ids come from genStringId, so the inserted rows cannot collide with real apps.
			String app1 = DB.genStringId("dbv"), app2 = DB.genStringId("dbv");
			DB.executeBatch(DBRoute.meta, "INSERT INTO T_BAS_APPVERSION (FAPPID, FDBVERSION, FITERATION) VALUES (?, ?, ?)",
					List.of(new Object[] { app1, "2.1.0", 3 }, new Object[] { app2, "4.0.0", 7 }));
			// An app with no row falls back to version 1.5.0 and iteration 0.
			assertEquals("2.1.0/3 4.0.0/7 1.5.0/0",
					DBVersion.getAppVer(app1) + "/" + DBVersion.getAppIteration(app1) + " " + DBVersion.getAppVer(app2) + "/"
							+ DBVersion.getAppIteration(app2) + " " + DBVersion.getAppVer("dbv-unknown") + "/"
							+ DBVersion.getAppIteration("dbv-unknown"));
		}
	}
}
