/*
 * Checks that the report query and export row limits come from the stored system parameter row.
 * They fall back to 10 and 1000 when that row is absent or its totallimit is 0. All table changes
 * run in a new transaction marked for rollback, so the shared parameter table ends unchanged.
 */
package kd.bos.entity.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;

class ReportSysPublicParameterTest {

	@Test
	void limitsFromStoredParametersOrDefaults() {
		// The three values match the app id, view type and org columns that both the delete and
		// the insert use; the org is the parameter service's root org.
		Object[] key = { "83bfebc800003dac", "15", ServiceSvcFactory.getService(IParameterHelperService.class).getParamRootOrgId() };
		// The parameter table is shared: every change made here is rolled back at the end.
		try (TXHandle tx = TX.requiresNew()) {
			tx.markRollback();
			DB.execute(DBRoute.meta, "DELETE FROM T_BAS_SYSPARAMETER WHERE FAPPID = ? AND FVIEWTYPE = ? AND FORGID = ?", key);
			assertEquals("10/1000", limits());
			store(key, "{\"totallimit\": 0}");
			// A totallimit of 0 counts as unset, so both defaults still apply.
			assertEquals("10/1000", limits());
			store(key, "{\"totallimit\": 20, \"exporttotallimit\": \"3000\"}");
			// The export limit is given as the string "3000" and is still read as 3000.
			assertEquals("20/3000", limits());
		}
	}

	private static String limits() {
		return ReportSysPublicParameter.getMaxQueryLimit() + "/" + ReportSysPublicParameter.getMaxExportLimit();
	}

	private static void store(Object[] key, String json) {
		// An upsert in PostgreSQL syntax: a second store for the same key replaces FPARAMS instead
		// of failing.
		DB.execute(DBRoute.meta, "INSERT INTO T_BAS_SYSPARAMETER (FAPPID, FVIEWTYPE, FORGID, FPARAMS) VALUES (?, ?, ?, ?) "
				+ "ON CONFLICT (FAPPID, FVIEWTYPE, FORGID) DO UPDATE SET FPARAMS = EXCLUDED.FPARAMS",
				new Object[] { key[0], key[1], key[2], json });
	}
}
