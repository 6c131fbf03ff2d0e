/*
 * Runs the ORM against a live database using a bill entity with one entry collection, which is
 * built in memory, registered, and backed by two tables. The tables are created before any test
 * and dropped after all of them. The test saves two bills and then queries their entry rows with a
 * filter and an ordering. It then counts bills, reads one page of entry rows, and finally loads,
 * edits, re-saves and reloads one bill.
 */
package kd.bos.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.query.QFilter;

/**
 * The ORM on the real PostgreSQL: bill "ormt_bill" (id fid, billno) with entry "entry" (id
 * fentryid, seq, qty) in two tables the test creates and drops.
 */
class ORMTest {

	private static final DBRoute ROUTE = new DBRoute("test");
	/**
	 * The random eight-character suffix keeps these tables apart from other runs; the entry table
	 * reuses the name plus "_e".
	 */
	private static final String TABLE = "t_ormt_" + UUID.randomUUID().toString().substring(0, 8);
	private static MainEntityType bill;

	@BeforeAll
	static void createTables() {
		bill = new MainEntityType("ormt_bill");
		bill.setAlias(TABLE);
		bill.registerProperty(new LongProp("id")).setAlias("fid");
		((DynamicProperty) bill.getProperty("id")).setPrimaryKey(true);
		bill.registerProperty(new VarcharProp("billno")).setAlias("fbillno");
		EntryType entry = new EntryType("entry");
		entry.setAlias(TABLE + "_e");
		entry.registerProperty(new LongProp("id")).setAlias("fentryid");
		((DynamicProperty) entry.getProperty("id")).setPrimaryKey(true);
		entry.registerProperty(new DynamicProperty("seq", Integer.class, 0)).setAlias("fseq");
		entry.registerProperty(new DecimalProp("qty")).setAlias("fqty");
		// The entry table also carries an fid column, named like the bill key's column, with no
		// property registered for it.
		bill.registerProperty(new EntryProp("entry", entry));
		// Registration comes before the tables exist, so that later calls naming "ormt_bill" can
		// find this metadata.
		EntityMetadataCache.register(bill);
		DB.execute(ROUTE, "CREATE TABLE " + TABLE + " (fid BIGINT PRIMARY KEY, fbillno VARCHAR(20))");
		DB.execute(ROUTE, "CREATE TABLE " + TABLE + "_e (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fqty DECIMAL(10,2))");
	}

	@AfterAll
	static void dropTables() {
		DB.execute(ROUTE, "DROP TABLE " + TABLE + ", " + TABLE + "_e");
	}

	private static DynamicObject newBill(String billno, int... qtys) {
		DynamicObject obj = new DynamicObject(bill);
		obj.set("billno", billno);
		for (int qty : qtys) {
			addRow(obj, qty);
		}
		return obj;
	}

	private static void addRow(DynamicObject obj, int qty) {
		DynamicObjectCollection rows = obj.getDynamicObjectCollection("entry");
		DynamicObject row = rows.addNew();
		// Seq is 1-based because addNew has already added the row before size is read, so the
		// first row gets 1.
		row.set("seq", rows.size());
		row.set("qty", qty);
	}

	private static String qtys(DynamicObject obj) {
		List<String> list = new ArrayList<>();
		// Stripping zeros turns the DECIMAL(10,2) value 2.00 into "2", so the assertions compare
		// plain numbers.
		obj.getDynamicObjectCollection("entry").forEach(r -> list.add(((BigDecimal) r.get("qty")).stripTrailingZeros().toPlainString()));
		return String.join(" ", list);
	}

	@Test
	void savedBillsAreQueriedCountedPagedAndUpdated() {
		ORM orm = ORM.create();
		Object[] ids = orm.save(new DynamicObject[] { newBill("B1", 1, 2, 3), newBill("B2", 5) });

		// For B1 (1, 2, 3) this matches qty 2 and 3; for B2 (5) it matches 5.
		QFilter[] qtyFrom2 = { new QFilter("entry.qty", ">=", 2) };
		List<String> rows = new ArrayList<>();
		// Rows are ordered by billno and then by seq descending, so B1's qty 3 (seq 3) comes
		// before qty 2 (seq 2); getLong(1) reads the second column, q.
		try (DataSet ds = orm.queryDataSet("test", "ormt_bill", "billno, entry.qty as q", qtyFrom2, "billno, entry.seq DESC", 0)) {
			ds.forEachRemaining((Row r) -> rows.add(r.getString("billno") + ":" + r.getLong(1)));
		}
		assertEquals(List.of("B1:3", "B1:2", "B2:5"), rows);
		// The count is of bills, not entry rows: three rows match, but they belong to two bills.
		assertEquals(2, orm.count("test", "ormt_bill", qtyFrom2));
		// Id -1 matches no bill, so the OR adds nothing to the count.
		assertEquals(1, orm.count("test", "ormt_bill", new QFilter[] { new QFilter("billno", "=", "B1").or(new QFilter("id", "=", -1L)) }));

		IDataManager manager = DataManagerUtils.getDataManager(bill);
		// Start index 1 with page size 1 returns only B1's second entry row, qty 2, yet the entry
		// info still reports all 3 rows.
		manager.setStartRowIndex(1);
		manager.setPageSize(1);
		DynamicObject page = (DynamicObject) manager.read(new Object[] { String.valueOf(ids[0]) })[0];
		assertEquals("2", qtys(page));
		assertEquals(3, page.getDataEntityState().getEntryInfo("entry").getRowCount());
		assertTrue(page.getDataEntityState().isSplitPage());

		DynamicObject loaded = orm.load(bill, new Object[] { ids[0] })[0];
		DynamicObjectCollection entry = loaded.getDynamicObjectCollection("entry");
		// B1's rows (1, 2, 3) become (2, 3); index 1 is now qty 3, which becomes 7, and addRow
		// appends seq 3 with qty 9.
		entry.remove(0);
		entry.get(1).set("qty", new BigDecimal(7));
		addRow(loaded, 9);
		orm.save(new DynamicObject[] { loaded });
		// After the save, the appended row counts as loaded from the database and the bill as no
		// longer dirty.
		assertTrue(entry.get(2).getDataEntityState().getFromDatabase());
		assertFalse(loaded.getDataEntityState().getDataEntityDirty());
		assertEquals("2 7 9", qtys(orm.load(bill, new QFilter[] { new QFilter("billno", "in", new String[] { "B1" }) })[0]));
	}
}
