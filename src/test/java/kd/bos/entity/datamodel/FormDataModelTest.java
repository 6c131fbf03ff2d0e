/*
 * Exercises FormDataModel over a bill registered once in EntityMetadataCache, with each test on
 * its own page id so that pages stored in Redis never collide. Tests build a model through
 * newModel, which adds listeners that write every create, add-row and property-change event into
 * the events list as short strings; tests then assert on that list and on the rows read back.
 * storedPage writes a three-row page to Redis with updateCache and clears events, so later steps
 * start from a known stored state. Tests that build a second model on the same page id check what
 * the first one saved.
 */
package kd.bos.entity.datamodel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.TestBill;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.cache.RedisModelCache;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.PropChangedContainer;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TreeEntryProp;

/**
 * The form data model through FormDataModel, with the page kept in the real Redis: the test bill
 * "fdm_bill" (TestBill: header amount with default 8, remark; entry "entryentity" with 2 default
 * rows, note as key field; its sub-entry "subentry"; tree entry "costs").
 */
class FormDataModelTest {

	/**
	 * Short names for the flat entry and the tree entry, used as entry keys in the model calls.
	 */
	private static final String E = "entryentity";
	private static final String T = "costs";
	/**
	 * JUnit makes a new test instance for each test method, so each test starts with its own empty
	 * event list.
	 */
	private final List<String> events = new ArrayList<>();
	/**
	 * Handed to every model, which puts its services here; this is how the suspend test finds the
	 * PropChangedContainer.
	 */
	private final Map<Class<?>, Object> services = new HashMap<>();

	@BeforeAll
	static void register() {
		BillEntityType bill = TestBill.create();
		bill.setName("fdm_bill");
		((DynamicProperty) bill.getProperty("amount")).setDefaultValue(new BigDecimal(8));
		EntryProp entry = (EntryProp) bill.getProperty(E);
		// New data starts with two entry rows; storedPage deletes them before building A, B and C.
		entry.setDefaultRows(2);
		((EntryType) entry.getItemType()).setKeyField("note");
		// Tree entry with id as primary key plus seq, pid and isGroupNode, added to the bill
		// before the bill is registered in the cache.
		TreeEntryType costs = new TreeEntryType(T);
		costs.registerProperty(new LongProp("id")).setPrimaryKey(true);
		costs.registerProperty(new DynamicProperty("seq", Integer.class, 0));
		costs.registerProperty(new LongProp("pid"));
		costs.registerProperty(new BooleanProp("isGroupNode"));
		bill.registerProperty(new TreeEntryProp(T, costs));
		EntityMetadataCache.register(bill);
		// A request context is set here, before any model runs.
		RequestContext.set(new RequestContext("t", "1", "fdmtest", "1"));
	}

	/** A model of a new page that records its events. */
	private FormDataModel newModel(String pageId) {
		FormDataModel model = new FormDataModel("fdm_bill", pageId, services);
		// Only the first entry of each change set is recorded, as name, row index, old value and
		// new value. A header field reports row index -1, so amount going from 8 to 5 shows as
		// amount-1:8>5.
		model.addDataModelListener(new IDataModelListener() {
			public void createNewData(BizDataEventArgs e) {
				events.add("create");
			}

			public void afterCreateNewData(EventObject e) {
				events.add("afterCreate");
			}

			public void afterAddRow(AfterAddRowEventArgs e) {
				// afterAddRow reports one event per batch, so two default rows give addRow2 rather
				// than two events.
				events.add("addRow" + e.getRowDataEntities().length);
			}
		});
		model.addDataModelChangeListener(new IDataModelChangeListener() {
			public void propertyChanged(PropertyChangedArgs e) {
				events.add(e.getProperty().getName() + e.getChangeSet()[0].getRowIndex() + ":"
						+ e.getChangeSet()[0].getOldValue() + ">" + e.getChangeSet()[0].getNewValue());
			}

			public void initPropertyChanged(PropertyChangedArgs e) {
				events.add("init " + e.getProperty().getName());
			}
		});
		return model;
	}

	private static String page() {
		// A random id keeps each test's Redis page apart from every other test and every other
		// run.
		return "fdm-" + UUID.randomUUID();
	}

	/** The entry rows as note + seq, read from the model by row range. */
	private static String rows(IDataModel model) {
		StringBuilder sb = new StringBuilder();
		// The range read covers rows 0 up to the row count; a row without a note adds only its
		// seq, so two fresh default rows read as 1 2.
		for (DynamicObject row : ((AbstractFormDataModel) model).getEntryEntity(E, 0, model.getEntryRowCount(E))) {
			sb.append(row.get("note")).append(row.get("seq")).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	void createNewDataAppliesDefaultsAndDefaultRows() {
		FormDataModel model = newModel(page());
		model.createNewData();
		assertEquals(new BigDecimal(8), model.getValue("amount"));
		assertEquals(2, model.getEntryRowCount(E));
		assertEquals("1 2", rows(model));
		// Both default rows arrive in one afterAddRow that falls between createNewData's two
		// events.
		assertEquals(List.of("create", "addRow2", "afterCreate"), events);
		// Applying defaults and default rows does not mark the data as changed or dirty.
		assertFalse(model.getDataChanged());
		assertFalse(model.getDirty());
	}

	@Test
	void setValueFiresChangesOnHeaderEntryAndSubEntryButInitDoesNot() {
		FormDataModel model = newModel(page());
		model.createNewData();
		// Stored first, so the edits that follow run against the cached page.
		model.updateCache();
		events.clear();
		model.setValue("amount", 5);
		model.setValue("qty", 3, 1);
		model.setEntryCurrentRowIndex(E, 1);
		model.createNewEntryRow("subentry");
		// Price 7 goes to sub-entry row 0 under entry row 1, the row made current just before.
		model.setValue("price", 7, 0, 1);
		// initValue sets the value without firing any event.
		model.initValue("remark", "quiet");
		model.beginInit();
		// Between beginInit and endInit a change fires initPropertyChanged instead of
		// propertyChanged, which is why the list ends with init note.
		model.setValue("note", "N", 0);
		model.endInit();
		assertEquals(List.of("amount-1:8>5", "qty1:0>3", "addRow1", "price0:0>7", "init note"), events);
		assertEquals(new BigDecimal(5), model.getValue("amount"));
		// Numbers set as int come back as BigDecimal.
		assertEquals(new BigDecimal(3), model.getValue("qty", 1));
		assertEquals(new BigDecimal(7), model.getValue("price", 0, 1));
		assertEquals("quiet", model.getValue("remark"));
		assertEquals("N", model.getValue("note", 0));
	}

	/** A page stored in Redis with entry rows A, B, C; the returned model reads it from the cache. */
	private FormDataModel storedPage(String pageId) {
		FormDataModel model = newModel(pageId);
		model.createNewData();
		// The two default rows are removed, so the page holds exactly A, B and C with seq 1 to 3.
		model.deleteEntryData(E);
		model.batchCreateNewEntryRow(E, 3);
		for (int i = 0; i < 3; i++) {
			model.setValue("note", String.valueOf((char) ('A' + i)), i);
		}
		// Building the page counts as a change, so the flag is reset before storing.
		model.setDataChanged(false);
		model.updateCache();
		events.clear();
		return model;
	}

	@Test
	void entryRowsAreCreatedInsertedCopiedDeletedAndMovedWithDenseSeq() {
		FormDataModel model = storedPage(page());
		assertEquals("A1 B2 C3", rows(model));
		// Trace: an empty row goes in at 1 and gets X, then appendEntryRow with 0 and 1 puts a row
		// at index 1 that gets Y. This gives A Y X B C, with seq renumbered 1 to 5.
		model.insertEntryRow(E, 1);
		model.setValue("note", "X", 1);
		model.appendEntryRow(E, 0, 1);
		model.setValue("note", "Y", 1);
		assertEquals("A1 Y2 X3 B4 C5", rows(model));
		// Two empty rows inserted at 1, then one appended at the end, give A _ _ Y X B C _.
		assertEquals(2, model.batchInsertEntryRow(E, 1, 2).length);
		model.batchCreateNewEntryRow(E, 1);
		assertEquals("A1 2 3 Y4 X5 B6 C7 8", rows(model));
		// Deleting rows 1, 2 and 7 drops the three empty rows; the copy of row 0 is appended, so A
		// reappears as row 6.
		model.deleteEntryRows(E, new int[] { 1, 2, 7 });
		model.copyEntryRow(E, new int[] { 0 }, false);
		assertEquals("A1 Y2 X3 B4 C5 A6", rows(model));
		// X moves up over Y, then B moves down below C.
		model.moveEntryRowUp(E, 2);
		model.moveEntryRowsDown(E, new int[] { 3 });
		assertEquals("A1 X2 Y3 C4 B5 A6", rows(model));
		// C goes to the top, then the first A, now at row 1, goes to the bottom, leaving C X Y B A
		// A.
		model.setEntryRowTop(E, new int[] { 3 });
		model.setEntryRowBottom(E, new int[] { 1 });
		assertEquals("C1 X2 Y3 B4 A5 A6", rows(model));
		// C and X, rows 0 and 1, move together behind the A that stood at row 4, giving Y B A C X
		// A.
		assertTrue(model.togetherMoveEntryRow(E, new int[] { 0, 1 }, 4));
		assertEquals("Y1 B2 A3 C4 X5 A6", rows(model));
		model.setEntryCurrentRowIndex(E, 3);
		assertEquals("C", model.getEntryCurrentRow(E).get("note"));
		// Without a row index, getValue reads the current row, so it matches the row made current
		// above.
		assertEquals("C", model.getValue("note"));
	}

	@Test
	void batchInsertedRowsKeepTheirOrder() {
		FormDataModel model = storedPage(page());
		EntryProp entry = (EntryProp) model.getProperty(E);
		DynamicObjectCollection added = new DynamicObjectCollection();
		for (String note : new String[] { "R", "S" }) {
			DynamicObject row = new DynamicObject(entry.getDynamicCollectionItemPropertyType());
			row.set("note", note);
			added.add(row);
		}
		// The returned array holds the new rows' indexes, and R stays before S.
		assertArrayEquals(new int[] { 1, 2 }, model.batchInsertEntryRow(entry, 1, added));
		assertEquals("A1 R2 S3 B4 C5", rows(model));
	}

	@Test
	void aDraggedTreeRowTakesItsChildrenInMemoryAndOnTheRedisPage() {
		String pageId = page();
		FormDataModel model = newModel(pageId);
		model.createNewData();
		model.batchCreateNewEntryRow(T, 3);
		// Five tree rows: three created, then two inserted at index 1; ids records their order
		// before any move.
		model.batchInsertEntryRow(T, 1, 2);
		model.updateCache();
		List<Object> ids = Arrays.stream(model.getEntryEntity(T, 0, 5)).map(DynamicObject::getPkValue).toList();
		// Loads the full data into this model so its move runs in memory, while the second model
		// reads the same page from Redis.
		model.getDataEntity(true);
		for (FormDataModel m : List.of(model, newModel(pageId))) {
			// Both models start from the stored order and move row 1 to 4. The expected order has
			// rows 1, 2 and 3 moving as one block behind row 4.
			assertTrue(m.togetherMoveEntryRow(T, new int[] { 1 }, 4));
			assertEquals(List.of(ids.get(0), ids.get(4), ids.get(1), ids.get(2), ids.get(3)),
					Arrays.stream(m.getEntryEntity(T, 0, 5)).map(DynamicObject::getPkValue).toList());
		}
	}

	@Test
	void aMoveOnTheCachedPageReordersTheEntryThisRequestLoaded() {
		String pageId = page();
		FormDataModel model = storedPage(pageId);
		// Loads the entry collection in this request before the move, so the move has to reorder
		// that loaded collection too.
		model.getEntryEntity(E);
		model.moveEntryRowDown(E, 0);
		assertEquals("B", model.getEntryEntity(E).get(0).get("note"));
		// Edits the loaded collection directly; updateCache saves it with seq renumbered, so the
		// new model reads Z1 A2 C3.
		model.getEntryEntity(E).get(0).set("note", "Z");
		model.updateCache();
		assertEquals("Z1 A2 C3", rows(newModel(pageId)));
	}

	@Test
	void subEntryRowsOnTheCachedPageAreCountedInEachRequest() {
		String pageId = page();
		FormDataModel model = storedPage(pageId);
		model.setEntryCurrentRowIndex(E, 0);
		model.createNewEntryRow("subentry");
		model.updateCache();
		model = newModel(pageId);
		model.setEntryCurrentRowIndex(E, 0);
		// The new model counts the sub-entry row stored by the first model, so its new rows land
		// at 1 and 2.
		assertEquals(1, model.createNewEntryRow("subentry"));
		assertEquals(2, model.createNewEntryRow("subentry"));
		model.deleteEntryRow("subentry", 0);
		// Three rows less the one deleted leave two, and the stored page keeps two as well.
		assertEquals(2, model.getEntryRowCount("subentry"));
		model.updateCache();
		model = newModel(pageId);
		model.setEntryCurrentRowIndex(E, 0);
		assertEquals(2, model.getEntryRowCount("subentry"));
		assertEquals(2, model.getEntryEntity("subentry", 0, 2).length);
	}

	@Test
	void changesAreTrackedDescribedAndEmptyRowsCleared() {
		FormDataModel model = storedPage(page());
		// Appending empty rows alone does not mark the data as changed or dirty.
		model.batchCreateNewEntryRow(E, 2);
		assertFalse(model.getDataChanged());
		assertFalse(model.getDirty());
		model.setValue("amount", 5);
		assertTrue(model.getDataChanged());
		assertTrue(model.getDirty());
		// The description names the changed field; the assertion prints the whole description on
		// failure.
		assertTrue(model.getChangeDesc().contains("Amount"), model.getChangeDesc());
		// Drops the two empty rows added above, while A, B and C keep their notes and seq.
		model.clearNoDataRow();
		assertEquals("A1 B2 C3", rows(model));
		model.setDataChanged(false);
		assertFalse(model.getDataChanged());
	}

	@Test
	void clearDirtyClearsTheDirtyState() {
		FormDataModel model = storedPage(page());
		model.setValue("amount", 5);
		model.clearDirty();
		assertFalse(model.getDirty());
		model.setValue("qty", 3, 0);
		// Clears only the dirty state of entry row 0, which is the only dirty part left.
		model.clearDirty(E, 0);
		assertFalse(model.getDirty());
	}

	@Test
	void deletingAWholeEntryOnTheCachedPageIsAChange() {
		String pageId = page();
		// Stored a second time, since storedPage already stored the page once.
		storedPage(pageId).updateCache();
		FormDataModel model = newModel(pageId);
		model.deleteEntryData(E);
		model.updateCache();
		// A third model reading the page sees the deletion as a change, so the changed state is
		// kept in the cache.
		assertTrue(newModel(pageId).getDataChanged());
	}

	@Test
	void aStoredPageIsReadBackByAnotherModelAndReleased() {
		String pageId = page();
		FormDataModel model = storedPage(pageId);
		model.setValue("amount", 6);
		model.updateCache();
		FormDataModel other = newModel(pageId);
		// A model on an existing page id finds the stored data without calling createNewData.
		assertTrue(other.isDataLoaded());
		assertEquals(new BigDecimal(6), other.getValue("amount"));
		assertEquals(3, other.getEntryRowCount(E));
		// A range read from row 1 starts with B and keeps the stored seq values 2 and 3.
		DynamicObject[] range = other.getEntryEntity(E, 1, 3);
		assertEquals("B", range[0].get("note"));
		assertEquals(2, range[0].get("seq"));
		assertEquals(3, range[1].get("seq"));
		assertEquals("C", other.getEntryRowEntity(E, 2).get("note"));
		// release removes the page, so a later model on the same id finds no data.
		other.release();
		assertFalse(newModel(pageId).isDataLoaded());
	}

	@Test
	void basePropEditModelEditsTheGivenObject() {
		FormDataModel model = newModel(page());
		MainEntityType material = (MainEntityType) ((BasedataProp) model.getProperty("material")).getComplexType();
		DynamicObject obj = (DynamicObject) material.createInstance();
		// The edit model writes into the given object, not into a copy, and hands back that same
		// instance.
		IDataModel edit = model.getBasePropEditDataModel(material, obj);
		edit.setValue("number", "M-01");
		assertEquals("M-01", obj.get("number"));
		assertSame(obj, edit.getDataEntity());
	}

	@Test
	void changesQueuedWhileSuspendedFireOnEveryResume() {
		FormDataModel model = storedPage(page());
		PropChangedContainer container = (PropChangedContainer) services.get(PropChangedContainer.class);
		// Two rounds check that after one resume, the container still queues changes on the next
		// suspend and fires them again.
		for (int v = 1; v <= 2; v++) {
			container.suspend();
			model.setValue("amount", v);
			// While suspended, the change is queued and no listener is told.
			assertEquals(List.of(), events);
			container.resume();
			// Resume fires the queued change exactly once.
			assertEquals(1, events.size());
			events.clear();
		}
	}

	@Test
	void blockMovesAndInsertsKeepEveryRowInOrder() {
		FormDataModel model = storedPage(page());
		// Loads the full data, so the repository's block moves work on the in-memory entry.
		model.getDataEntity(true);
		EntryProp entry = (EntryProp) model.getProperty(E);
		// Moves a block of two rows starting at 1 (B and C) to 0, giving B C A.
		model.getRepository().moveEntryBlockRows(entry, 1, 2, 0);
		assertEquals("B1 C2 A3", rows(model));
		// The block B, C now at 0 goes to 2, behind A, which restores A B C.
		model.getRepository().moveEntryBlockRows(entry, 0, 2, 2);
		assertEquals("A1 B2 C3", rows(model));
		DynamicObject[] added = { new DynamicObject(entry.getDynamicCollectionItemPropertyType()),
				new DynamicObject(entry.getDynamicCollectionItemPropertyType()) };
		added[0].set("note", "X");
		added[1].set("note", "Y");
		// Both new rows go in at 1 in array order, and the rows after them get renumbered seq.
		model.getRepository().insertEntryRow(E, 1, added);
		assertEquals("A1 X2 Y3 B4 C5", rows(model));
	}

	@Test
	void subEntryBlockMoveAndRangeReadThroughTheCache() {
		FormDataModel model = storedPage(page());
		model.setEntryCurrentRowIndex(E, 1);
		// The sub-entry rows hang under entry row 1, the current row, and get prices 1, 2 and 3.
		model.batchCreateNewEntryRow("subentry", 3);
		for (int i = 0; i < 3; i++) {
			model.setValue("price", i + 1, i);
		}
		EntryProp sub = (EntryProp) model.getProperty("subentry");
		// The block of sub-entry rows 1 and 2 goes to 0, giving prices 2 3 1.
		model.getRepository().moveEntryBlockRows(sub, 1, 2, 0);
		DynamicObject[] rows = model.getEntryEntity("subentry", 0, 2);
		assertEquals(2, rows.length);
		assertEquals(new BigDecimal(2), rows[0].get("price"));
		assertEquals(new BigDecimal(3), rows[1].get("price"));
		// Reads the price of sub-entry row 2 under entry row 1, the row that was moved to the end.
		assertEquals(new BigDecimal(1), model.getValue("price", 2, 1));
	}

	@Test
	void rowsInsertedIntoTheRedisListKeepTheirOrder() {
		String pageId = page();
		FormDataModel model = storedPage(pageId);
		// A cache over the same page writes straight to Redis, without going through the model's
		// own row operations.
		RedisModelCache cache = new RedisModelCache(model, model.getDataEntityType(), pageId);
		DynamicObject[] rows = new DynamicObject[2];
		for (int i = 0; i < 2; i++) {
			rows[i] = new DynamicObject(((EntryProp) model.getProperty(E)).getDynamicCollectionItemPropertyType());
			rows[i].set("note", i == 0 ? "X" : "Y");
			rows[i].set("seq", i + 2);
			// The set calls above leave a dirty record on each row, which is cleared before the
			// rows are handed to the cache.
			rows[i].getLastDirty().clear();
		}
		cache.insertEntryRows(E, 1, rows);
		// The model reads the inserted rows from the page in order, with B and C renumbered to 4
		// and 5.
		assertEquals("A1 X2 Y3 B4 C5", rows(model));
	}
}
