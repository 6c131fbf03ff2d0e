/*
 * Registers a variant of the test bill whose material basedata loads from a new table on the test
 * route, adds an entry basedata field and a multi-basedata field, and saves three materials
 * through ORM before the test. The test sets these fields by number and by id, with and without
 * QFilter limits. It checks the loaded objects and the property-change events a listener records
 * as name, row index and numbers.
 */
package kd.bos.entity.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.TestBill;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Basedata fields of a bill (header "material", entry "ematerial", multi "mats") set by id
 * and by number, loading from a basedata table on the real PostgreSQL that the test creates with
 * materials M01 Red, M02 Blue, M03 Red, and drops after.
 */
class FormDataModelBasedataTest {

	private static final DBRoute ROUTE = new DBRoute("test");
	private static final String TABLE = "t_fdmbd_" + UUID.randomUUID().toString().substring(0, 8);
	/**
	 * Ids from the ORM save, in the order M01, M02, M03.
	 */
	private static Object[] ids;
	/**
	 * Filled by the listener that newModel adds.
	 */
	private final List<String> changes = new ArrayList<>();

	@BeforeAll
	static void createBasedata() {
		BillEntityType bill = TestBill.create();
		bill.setName("fdmbd_bill");
		// This is the same material type that TestBill wired into the bill, so its new alias makes
		// loading read the test table.
		BasedataEntityType material = (BasedataEntityType) ((BasedataProp) bill.getProperty("material")).getComplexType();
		material.setAlias(TABLE);
		material.registerProperty(new VarcharProp("name")).setAlias("fname");
		EntryType entry = (EntryType) ((EntryProp) bill.getProperty("entryentity")).getItemType();
		entry.registerProperty(new BasedataProp("ematerial", material));
		entry.registerProperty(new PKFieldProp("ematerial_id", Long.class));
		// Row type of the multi-basedata field: a pkid key, the basedata reference fbasedataid and
		// its id field.
		DynamicObjectType item = new DynamicObjectType("mats_item");
		item.registerProperty(new LongProp("pkid")).setPrimaryKey(true);
		item.registerProperty(new BasedataProp("fbasedataid", material));
		item.registerProperty(new PKFieldProp("fbasedataid_id", Long.class));
		bill.registerProperty(new MulBasedataProp("mats", item));
		EntityMetadataCache.register(bill);
		RequestContext.set(new RequestContext("t", "1", "fdmbdtest", "1"));

		// The columns match the aliases: fid key, fnumber and fname.
		DB.execute(ROUTE, "CREATE TABLE " + TABLE + " (fid BIGINT PRIMARY KEY, fnumber VARCHAR(20), fname VARCHAR(20))");
		DynamicObject[] mats = new DynamicObject[3];
		for (int i = 0; i < 3; i++) {
			mats[i] = new DynamicObject(material);
			mats[i].set("number", "M0" + (i + 1));
			// Only M02 is Blue, which the QFilter checks below rely on.
			mats[i].set("name", i == 1 ? "Blue" : "Red");
		}
		ids = ORM.create().save(mats);
	}

	@AfterAll
	static void dropBasedata() {
		DB.execute(ROUTE, "DROP TABLE " + TABLE);
	}

	private FormDataModel newModel(String pageId) {
		FormDataModel model = new FormDataModel("fdmbd_bill", pageId, new HashMap<>());
		model.addDataModelChangeListener(new IDataModelChangeListener() {
			public void propertyChanged(PropertyChangedArgs e) {
				// Records only the first change of each event, as name + row index + "=" +
				// numbers.
				changes.add(e.getProperty().getName() + e.getChangeSet()[0].getRowIndex() + "="
						+ numbers(e.getChangeSet()[0].getNewValue()));
			}
		});
		return model;
	}

	/** The numbers of a loaded material, of several, or of multi-basedata rows. */
	private static String numbers(Object value) {
		if (value instanceof DynamicObject) {
			DynamicObject obj = (DynamicObject) value;
			// A multi-basedata row has no number property, so the lookup recurses into its
			// fbasedataid.
			return obj.containsProperty("number") ? obj.getString("number") : numbers(obj.get("fbasedataid"));
		}
		List<String> list = new ArrayList<>();
		if (value instanceof Collection) {
			((Collection<?>) value).forEach(v -> list.add(numbers(v)));
		}
		// A collection gives its members' numbers joined by spaces, and null stays null.
		return value == null ? null : String.join(" ", list);
	}

	@Test
	void basedataFieldsAreSetByNumberAndByIdWithTheLoadedObject() {
		String pageId = "fdmbd-" + UUID.randomUUID();
		FormDataModel model = newModel(pageId);
		model.createNewData();
		// Drops any events from creating the data, so the list holds only the changes below.
		changes.clear();

		model.setItemValueByNumber("material", "M02");
		DynamicObject m02 = (DynamicObject) model.getValue("material");
		assertEquals("Blue", m02.get("name"));
		// The value set by number is the object loaded from the table, not an empty stub.
		assertTrue(m02.getDataEntityState().getFromDatabase());
		// Setting the object also fills its id field.
		assertEquals(ids[1], model.getValue("material_id"));
		model.setItemValueByID("material", String.valueOf(ids[2]));
		assertEquals("M03", numbers(model.getValue("material")));
		// An unknown number clears both the object and its id field.
		model.setItemValueByNumber("material", "M09");
		assertNull(model.getValue("material"));
		assertNull(model.getValue("material_id"));
		model.setItemValueByID("material", ids[0]);
		// -1 matches no material, so the field is cleared.
		model.setItemValueByID("material", -1L);
		assertNull(model.getValue("material"));

		TableValueSetter rows = new TableValueSetter();
		rows.set("ematerial", ids[0], 0);
		rows.set("ematerial", ids[1], 1);
		// Rows created with preset values raise no recorded event. The first entry event comes
		// from the next call.
		model.batchCreateNewEntryRow("entryentity", rows);
		assertEquals("M01", numbers(model.getValue("ematerial", 0)));
		// Numbers fill consecutive rows from the given row: M03 goes to row 0 and M02 to row 1,
		// one event each.
		model.setItemValueByNumbers("ematerial", new String[] { "M03", "M02" }, 0);
		assertEquals("M03", numbers(model.getValue("ematerial", 0)));
		// M01 is Red, so the Blue filter rejects it and row 1 is cleared.
		model.setItemValueByNumber("ematerial", "M01", 1, new ArrayList<>(List.of(new QFilter("name", "=", "Blue"))));
		assertNull(model.getValue("ematerial", 1));
		model.setItemValueByNumber("ematerial", "M03", 1, new ArrayList<>(List.of(new QFilter("name", "=", "Red"))));
		// ids[1] is M02, which is Blue, so the Red filter clears row 0.
		model.setItemValueByID("ematerial", ids[1], 0, new ArrayList<>(List.of(new QFilter("name", "=", "Red"))));
		assertNull(model.getValue("ematerial", 0));

		// Comma-separated numbers keep their order, and one event at row 0 carries the whole set.
		model.setItemValueByNumber("mats", "M03,M01");
		assertEquals("M03 M01", numbers(model.getValue("mats")));
		model.setItemValueByID("mats", ids[1] + "," + ids[0]);
		assertEquals("M02 M01", numbers(model.getValue("mats")));

		model.updateCache();
		// A new model on the same page id reads row 1 from the cache as M03.
		assertEquals("M03", numbers(newModel(pageId).getValue("ematerial", 1)));
		assertEquals(List.of("material0=M02", "material0=M03", "material0=null", "material0=M01",
				"material0=null", "ematerial0=M03", "ematerial1=M02", "ematerial1=null", "ematerial1=M03",
				"ematerial0=null", "mats0=M03 M01", "mats0=M02 M01"), changes);
	}
}
