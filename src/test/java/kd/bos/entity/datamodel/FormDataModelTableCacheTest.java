package kd.bos.entity.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.TestBill;
import kd.bos.entity.cache.TableModelCache;
import kd.bos.entity.filter.FilterCondition.SimpleFilterRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.entity.property.entryfilter.EntrySortItemInfo;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;

/**
 * A bill whose entry is loaded in pages, kept in the database work table through
 * FormDataModel, on the real PostgreSQL and Redis. The bill (TestBill under a unique name, with
 * its own header, entry and sub-entry tables) has entry rows N1..N8 with qty 1..8 in its business
 * tables, N5 with one sub-entry row; a page holds 3 of them.
 */
class FormDataModelTableCacheTest {

	private static final String E = "entryentity";
	/**
	 * nanoTime in base 36 gives a unique name for the bill and its tables t_<name>, t_<name>_e and
	 * t_<name>_s.
	 */
	private static final String NAME = "tmc" + Long.toString(System.nanoTime(), 36);
	private static final DBRoute ROUTE = new DBRoute("tmctest");
	private static BillEntityType bill;
	/**
	 * JUnit gives each test a new instance, so each test's models share one fresh services map.
	 */
	private final Map<Class<?>, Object> services = new HashMap<>();

	@BeforeAll
	static void createBill() {
		bill = TestBill.create();
		bill.setName(NAME);
		bill.setAlias("t_" + NAME);
		EntryType entry = (EntryType) ((EntryProp) bill.getProperty(E)).getItemType();
		// The entry table's fid holds the bill id, so the entry key gets column fentryid, and note
		// gets column fnote so it is stored.
		entry.setAlias("t_" + NAME + "_e");
		((DynamicProperty) entry.getPrimaryKey()).setAlias("fentryid");
		((DynamicProperty) entry.getProperty("note")).setAlias("fnote");
		((EntryType) ((EntryProp) entry.getProperty("subentry")).getItemType()).setAlias("t_" + NAME + "_s");
		// Link rows are not stored for this bill.
		((EntryType) ((EntryProp) entry.getProperty("entryentity_lk")).getItemType()).setAlias(null);
		EntityMetadataCache.register(bill);
		RequestContext.set(new RequestContext("t", "1", "tmctest", "1"));
		DB.execute(ROUTE, "CREATE TABLE t_" + NAME + " (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), famount NUMERIC(19,6), fmaterialid BIGINT)");
		DB.execute(ROUTE, "CREATE TABLE t_" + NAME + "_e (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fqty NUMERIC(19,6), fnote VARCHAR(50))");
		DB.execute(ROUTE, "INSERT INTO t_" + NAME + " VALUES (100, 'B1', 1, 0)");
		for (int i = 1; i <= 8; i++) {
			// Entry ids are 1001..1008, with seq, qty and note N1..N8 following i.
			DB.execute(ROUTE, "INSERT INTO t_" + NAME + "_e VALUES (?, 100, ?, ?, ?)", new Object[] { 1000L + i, i, i, "N" + i });
		}
		DB.execute(ROUTE, "CREATE TABLE t_" + NAME + "_s (fid BIGINT PRIMARY KEY, fentryid BIGINT, fseq INT, fprice NUMERIC(19,6))");
		// Sub-entry row 5001 belongs to entry row 1005, N5.
		DB.execute(ROUTE, "INSERT INTO t_" + NAME + "_s VALUES (5001, 1005, 1, 2)");
	}

	@AfterAll
	static void dropTables() {
		DB.execute(ROUTE, "DROP TABLE IF EXISTS t_" + NAME + ", t_" + NAME + "_e, t_" + NAME + "_s");
	}

	/**
	 * Opens a page as the page loader does: the bill is read with its first page of rows, which
	 * the given change may alter, and goes to the work table.
	 */
	private String open(Consumer<DynamicObject> change) {
		String pageId = NAME + "-" + System.nanoTime();
		IDataManager manager = DataManagerUtils.getDataManager(bill);
		// Only N1..N3 are read with the bill. The other rows stay in the business table.
		manager.setPageSize(3);
		DynamicObject data = (DynamicObject) manager.read(new Object[] { 100L })[0];
		change.accept(data);
		// Puts the read page into the work table. isTableCache then reports it.
		new TableModelCache(model(pageId), bill, pageId).initTable(data);
		return pageId;
	}

	private FormDataModel model(String pageId) {
		return new FormDataModel(NAME, pageId, services);
	}

	/** Note and seq of each row. */
	private static String rows(List<DynamicObject> rows) {
		StringBuilder sb = new StringBuilder();
		for (DynamicObject row : rows) {
			sb.append(row.get("note")).append(' ').append(row.get("seq")).append(' ');
		}
		return sb.toString().trim();
	}

	/** Every row of the page, as the model reads it. */
	private static String all(FormDataModel model) {
		return rows(Arrays.asList(model.getEntryEntity(E, 0, model.getEntryRowCount(E))));
	}

	@Test
	void splitPageIsReadEditedFilteredStoredAndReleasedInTheWorkTable() {
		String pageId = open(data -> {
		});
		assertTrue(TableModelCache.isTableCache(pageId));
		FormDataModel model = model(pageId);
		// All 8 rows count, though only 3 were read.
		assertEquals(8, model.getEntryRowCount(E));
		assertEquals("N7", model.getEntryRowEntity(E, 6).get("note"));
		assertEquals("N5 5 N6 6 N7 7", rows(Arrays.asList(model.getEntryEntity(E, 4, 7))));

		model.insertEntryRow(E, 1);
		model.setValue("note", "X", 1);
		model.setValue("note", "Z", model.createNewEntryRow(E));
		model.deleteEntryRow(E, 0);
		model.deleteEntryRow(E, 5);
		model.setValue("qty", 9, 1);
		// After the insert and append, deleting row 0 removes N1 and deleting row 5 removes N6.
		// Row 1 with qty 9 is N2, and seq runs 1..8 again.
		assertEquals("X 1 N2 2 N3 3 N4 4 N5 5 N7 6 N8 7 Z 8", all(model));
		// A block up, a block down, a swap; X moves after its edit.
		EntryProp entry = (EntryProp) model.getProperty(E);
		// N5 N7 (rows 4–5) go before row 1. Then X N5 (rows 0–1) go after the old row 4, N3. Then
		// N8 swaps with N4.
		model.getRepository().moveEntryBlockRows(entry, 4, 2, 1);
		model.getRepository().moveEntryBlockRows(entry, 0, 2, 4);
		model.moveEntryRowUp(E, 6);
		model.updateCache();
		assertEquals("N7 1 N2 2 N3 3 X 4 N5 5 N8 6 N4 7 Z 8", all(model(pageId)));

		// qty >= 3 (N2's is 9 in the work table only), by note descending.
		EntryQueryParam param = new EntryQueryParam();
		param.getFilterItems().add(new SimpleFilterRow("qty", ">=", 3));
		param.getSortItems().add(new EntrySortItemInfo("note", 2));
		model = model(pageId);
		model.filterEntry(E, param);
		// A new model on the page sees filter mode, so it is kept with the page.
		assertTrue(model(pageId).isFilterAndSortModel(E));
		assertEquals(6, model.getFilterEntryRowCount(E));
		assertEquals("N8 6 N7 1 N5 5 N4 7 N3 3 N2 2", rows(Arrays.asList(model.getFilterEntryRows(E, 0, 6))));
		// Row keys of the sorted rows: N8 is row 5, N7 row 0 and N2 row 1.
		assertEquals(List.of(5, 0, 4, 6, 2, 1), model.getFilterEntryRowKeys(E, 0, 6));

		// The whole bill in memory is stored at once.
		model = model(pageId);
		model.getDataEntity(true);
		// The added row comes first, so the rows become F A N2 ... with N7 renamed A.
		model.appendEntryRow(E, -1, 1);
		model.setValue("note", "F", 0);
		assertEquals("F", model.getEntryEntity(E).get(0).get("note"));
		model.setValue("note", "A", 1);
		model.setValue("amount", 9);
		model.updateCache();
		assertEquals("F 1 A 2 N2 3 N3 4 X 5 N5 6 N8 7 N4 8 Z 9", all(model(pageId)));
		model = model(pageId);
		// The header amount is read back as a BigDecimal after the store.
		assertEquals(new BigDecimal(9), model.getValue("amount"));
		model.setValue("note", "G", 0);
		// Rows 0 and 1 (G, A) move down to just after row 4, X.
		assertTrue(model.togetherMoveEntryRow(E, new int[] { 0, 1 }, 4));
		model.updateCache();
		assertEquals("N2 1 N3 2 X 3 G 4 A 5 N5 6 N8 7 N4 8 Z 9", all(model(pageId)));

		model = model(pageId);
		model.release();
		// Release drops the page from the work table, and the count query checks that no row of it
		// remains in t_bos_modeldata.
		assertFalse(TableModelCache.isTableCache(pageId));
		assertFalse(model(pageId).isDataLoaded());
		assertEquals(0L, DB.<Long>query(ROUTE, "SELECT COUNT(*) FROM t_bos_modeldata WHERE fpageid = ?", new Object[] { pageId },
				rs -> rs.next() ? rs.getLong(1) : -1));
	}

	/** Rows moved once the whole bill is in memory, in and past the first page, keep their order. */
	@Test
	void rowsMovedAfterTheWholeBillIsReadAreStored() {
		String pageId = open(data -> {
		});
		FormDataModel model = model(pageId);
		model.getDataEntity(true);
		// N1..N8 becomes N2 N1 N3 N4 N6 N5 N7 N8, then N2 goes after N7, then N7 N2 (rows 5–6) go
		// to the top.
		model.moveEntryRowUp(E, 1);
		model.moveEntryRowDown(E, 4);
		model.togetherMoveEntryRow(E, new int[] { 0 }, 6);
		model.getRepository().moveEntryBlockRows((EntryProp) model.getProperty(E), 5, 2, 0);
		model.updateCache();
		assertEquals("N7 1 N2 2 N1 3 N3 4 N4 5 N6 6 N5 7 N8 8", all(model(pageId)));
		model.release();
	}

	/** Sub-entry ids of an edited row past the first page reach the bill with the row as their parent. */
	@Test
	void subEntryIdsOfARowPastTheFirstPageKeepTheirParent() {
		FormDataModel model = model(open(data -> {
		}));
		// Row 4 is N5, past the first page, and it owns sub-entry row 5001.
		model.setValue("note", "Q", 4);
		model.updateCache();
		model = model(model.getPageId());
		String sub = null;
		for (PkSnapshot snapshot : model.getDataEntity(true).getDataEntityState().getPkSnapshotSet().Snapshots) {
			if (snapshot.TableName.equals("t_" + NAME + "_s")) {
				sub = Arrays.toString(snapshot.Oids) + Arrays.toString(snapshot.Opids);
			}
		}
		// The sub-entry snapshot holds id 5001 with parent 1005, the edited row's id.
		assertEquals("[5001][1005]", sub);
		model.release();
	}

	/** The ids held by the bill but not loaded are checked against the table in batches. */
	@Test
	void snapshotIdsFillingWholeBatchesAreChecked() {
		String pageId = open(data -> {
			PkSnapshot snapshot = data.getDataEntityState().getPkSnapshotSet().Snapshots.get(0);
			List<Object> ids = new ArrayList<>(Arrays.asList(snapshot.Oids));
			// Negative ids match no table row. The 4998 of them are added to the bill's own ids.
			for (long id = 1; id <= 4998; id++) {
				ids.add(-id);
			}
			snapshot.Oids = ids.toArray();
		});
		FormDataModel model = model(pageId);
		assertEquals("N1 1 N2 2 N3 3", rows(model.getDataEntity(true).getDynamicObjectCollection(E)));
		model.release();
	}
}
