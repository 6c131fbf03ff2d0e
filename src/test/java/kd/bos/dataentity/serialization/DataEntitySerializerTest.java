/*
 * Round-trips a bill through DataEntitySerializer with entity state included. The header is
 * written without complex or collection properties and the entry rows separately by their item
 * type, then both are read back. The checks show what survives: field values, the basedata id
 * without its object, the from-database and removed-items flags, biz-changed names, split-page
 * entry info and primary-key snapshots, and for rows their nested subentries with parent links and
 * their own state.
 */
package kd.bos.dataentity.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.TestBill;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

class DataEntitySerializerTest {

	/**
	 * Names of the properties the state marks as biz-changed, in the state's order.
	 */
	private static List<String> bizChanged(DynamicObject obj) {
		return obj.getDataEntityState().getBizChangedProperties().stream().map(IDataEntityProperty::getName)
				.collect(Collectors.toList());
	}

	/** A loaded bill with edited values, stored as the page cache stores it: header, then rows. */
	@Test
	void billWithStateSurvivesRoundTrip() {
		BillEntityType type = TestBill.create();
		DynamicObject bill = (DynamicObject) type.createInstance();
		// Values set between beginInit and endInit count as loaded, so only the edits after
		// endInit show as biz-changed.
		bill.beginInit();
		bill.set("id", 100L);
		bill.set("billno", "B-1");
		bill.set("amount", new BigDecimal("12.50"));
		DynamicObject material = (DynamicObject) ((BasedataProp) type.getProperty("material")).getComplexType()
				.createInstance();
		material.set("id", 7L);
		bill.set("material", material);
		DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
		for (int i = 0; i < 2; i++) {
			DynamicObject row = rows.addNew();
			row.beginInit();
			row.set("id", 200L + i);
			row.set("seq", i + 1);
			row.getDynamicObjectCollection("subentry").addNew().set("price", BigDecimal.ONE);
			row.endInit();
			// Each entry row is marked from-database, but its subentry row never is, and it reads
			// back as not from the database.
			row.getDataEntityState().setFromDatabase(true);
		}
		bill.endInit();
		bill.getDataEntityState().setFromDatabase(true);
		PkSnapshot snapshot = new PkSnapshot();
		snapshot.TableName = "t_tb_entry";
		snapshot.Oids = new Object[] { 200L, 201L };
		snapshot.setLoaded(false);
		PkSnapshotSet snapshots = new PkSnapshotSet();
		snapshots.Snapshots.add(snapshot);
		bill.getDataEntityState().setPkSnapshotSet(snapshots);
		EntryInfo info = new EntryInfo();
		// The read-back expects isSplitPage to be true and start row 50 for the entry from this
		// info.
		info.setStartRowIndex(50);
		info.setRowCount(120);
		info.setPageSize(100);
		bill.getDataEntityState().setEntryInfo("entryentity", info);
		bill.set("billno", "B-2");
		rows.get(1).set("qty", new BigDecimal("3"));
		rows.get(1).getDynamicObjectCollection("subentry").get(0).set("price", new BigDecimal("2.5"));
		// Removing loaded row 200 sets removed items on the bill; row 201 is the only row written.
		rows.remove(0);
		assertTrue(bill.getDataEntityState().getRemovedItems());

		DataEntitySerializerOption headOption = new DataEntitySerializerOption();
		// Header only: the material object and entry rows are left out, so the read-back has
		// material_id 7 but no material and an empty entry.
		headOption.setIncludeComplexProperty(false);
		headOption.setIncludeCollectionProperty(false);
		headOption.setIncludeDataEntityState(true);
		String head = DataEntitySerializer.serializerToString(bill, headOption);
		DataEntitySerializerOption rowOption = new DataEntitySerializerOption();
		rowOption.setIncludeDataEntityState(true);
		EntryProp entryProp = (EntryProp) type.getProperty("entryentity");
		String[] strRows = DataEntitySerializer.serializerToListString(entryProp.getItemType(), rows, rowOption);

		DataEntityDeserializerOption readOption = new DataEntityDeserializerOption();
		readOption.setIncludeDataEntityState(true);
		DynamicObject back = (DynamicObject) DataEntitySerializer.deSerializerFromString(head, type, readOption);
		assertEquals("B-2", back.get("billno"));
		assertEquals(new BigDecimal("12.50"), back.get("amount"));
		assertEquals(100L, back.getPkValue());
		assertEquals(7L, back.get("material_id"));
		assertNull(back.get("material"));
		assertTrue(back.getDataEntityState().getFromDatabase());
		assertTrue(back.getDataEntityState().getRemovedItems());
		assertEquals(List.of("billno"), bizChanged(back));
		// Last-dirty marks do not come back, while the biz-changed names do.
		assertTrue(back.getLastDirty().isEmpty());
		assertTrue(back.getDataEntityState().isSplitPage());
		assertEquals(50, back.getDataEntityState().getEntryStartRowIndex("entryentity"));
		PkSnapshot snap = back.getDataEntityState().getPkSnapshotSet().Snapshots.get(0);
		assertEquals("t_tb_entry", snap.TableName);
		assertEquals(List.of(200L, 201L), List.of(snap.Oids));
		assertFalse(snap.isLoaded());
		assertTrue(back.getDynamicObjectCollection("entryentity").isEmpty());

		List<DynamicObject> backRows = new ArrayList<>();
		// Rows are read into the given list; the first is row 201 with its qty edit and its nested
		// subentry.
		DataEntitySerializer.deserializerFromListString(backRows, entryProp.getItemType(), strRows, readOption);
		DynamicObject row = backRows.get(0);
		assertEquals(201L, row.getPkValue());
		assertEquals(2, row.getInt("seq"));
		assertEquals(new BigDecimal("3"), row.get("qty"));
		assertTrue(row.getDataEntityState().getFromDatabase());
		assertEquals(List.of("qty"), bizChanged(row));
		DynamicObject subRow = row.getDynamicObjectCollection("subentry").get(0);
		assertSame(row, subRow.getParent());
		assertEquals(new BigDecimal("2.5"), subRow.get("price"));
		// The subentry row keeps its unloaded state, and its price change from 1 to 2.5 reads back
		// as biz-changed.
		assertFalse(subRow.getDataEntityState().getFromDatabase());
		assertEquals(List.of("price"), bizChanged(subRow));
	}
}
