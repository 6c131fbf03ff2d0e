/*
 * Drives entry filtering and sorting through FormDataModel pages held in Redis, and checks the
 * formula and filter-building code beneath them. register puts the bill in EntityMetadataCache and
 * sets one request context for all tests. storedPage then builds a page under a fresh id and
 * writes it to the cache, and each page test releases it at the end. Filtered views report rows by
 * key, the row's index in the whole entry, while visible prints seq values, which shift as rows
 * are inserted or deleted.
 */
package kd.bos.entity.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.TestBill;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterCondition.SimpleFilterRow;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.entity.property.entryfilter.EntrySortItemInfo;
import kd.bos.exception.KDBizException;

/**
 * Entry filter and sort through FormDataModel with the page in Redis: the test bill "efh_bill"
 * (TestBill with a second entry "entry2" of codes); entry rows A..E with qty 5, 1, 4, 2, 3.
 */
class EntryFilterHandlerTest {

	private static final String E = "entryentity";

	@BeforeAll
	static void register() {
		BillEntityType bill = TestBill.create();
		bill.setName("efh_bill");
		EntryType entry2 = new EntryType("entry2");
		entry2.registerProperty(new LongProp("id")).setPrimaryKey(true);
		entry2.registerProperty(new DynamicProperty("seq", Integer.class, 0));
		entry2.registerProperty(new VarcharProp("code"));
		bill.registerProperty(new EntryProp("entry2", entry2));
		// Registered under efh_bill, so the FormDataModels below can find the bill by name.
		EntityMetadataCache.register(bill);
		RequestContext.set(new RequestContext("t", "1", "efhtest", "1"));
	}

	private static FormDataModel storedPage() {
		FormDataModel model = new FormDataModel("efh_bill", "efh-" + UUID.randomUUID(), new HashMap<>());
		model.createNewData();
		// Rows that createNewData may have added are deleted first, so the entry holds exactly the
		// five rows set below.
		model.deleteEntryData(E);
		model.batchCreateNewEntryRow(E, 5);
		int[] qty = { 5, 1, 4, 2, 3 };
		for (int i = 0; i < 5; i++) {
			model.setValue("note", String.valueOf((char) ('A' + i)), i);
			model.setValue("qty", qty[i], i);
		}
		model.batchCreateNewEntryRow("entry2", 3);
		for (int i = 0; i < 3; i++) {
			// setValue with a row index writes to the entry owning the field, here entry2.
			model.setValue("code", "c" + i, i);
		}
		// Writes the page to the cache, where filterEntry and later models read it.
		model.updateCache();
		return model;
	}

	private static EntryQueryParam filter(String field, String compare, Object value) {
		EntryQueryParam param = new EntryQueryParam();
		param.getFilterItems().add(new SimpleFilterRow(field, compare, value));
		return param;
	}

	/** The visible rows as note + seq, in display order. */
	private static String visible(FormDataModel model) {
		StringBuilder sb = new StringBuilder();
		// Reads positions 0 to the filtered count, so only rows in the current view are printed.
		for (DynamicObject row : model.getFilterEntryRows(E, 0, model.getFilterEntryRowCount(E))) {
			sb.append(row.get("note")).append(row.get("seq")).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	void filteredAndSortedRowsKeepTheirKeysThroughRowEditsUntilCleared() {
		FormDataModel model = storedPage();
		EntryQueryParam param = filter("qty", ">=", 2);
		// Direction 1 sorts ascending.
		param.getSortItems().add(new EntrySortItemInfo("qty", 1));
		model.filterEntry(E, param);
		assertEquals(4, model.getFilterEntryRowCount(E));
		// qty >= 2 drops B. Ascending qty gives D2, E3, C4, A5.
		assertEquals("D4 E5 C3 A1", visible(model));
		// Positions 1 and 2 of the view (the end is exclusive) are E and C, keys 4 and 2.
		assertEquals(List.of(4, 2), model.getFilterEntryRowKeys(E, 1, 3));
		// Keys 0 (A) and 2 (C) sit at positions 3 and 2, returned in ascending order.
		assertEquals(List.of(2, 3), model.getFilterIndexByRowKeys(E, List.of(0, 2)));
		// Key 1 (B) is filtered out, and C precedes A in display order.
		assertEquals(List.of(2, 0), model.filterSortByRowKeys(E, List.of(0, 1, 2)));
		model.createNewEntryRow(E);
		// Inserting at index 2 shifts the keys of C, D, E and the new row up by one. X then shows
		// just before C, and the new row at the end, though neither matches the filter.
		model.insertEntryRow(E, 2);
		model.setValue("note", "X", 2);
		assertEquals(List.of(4, 5, 2, 3, 0, 6), model.getFilterEntryRowKeys(E, 0, 9));
		assertEquals("D5 E6 X3 C4 A1 7", visible(model));
		// Index 3 is now C, which leaves the view.
		model.deleteEntryRow(E, 3);
		assertEquals("D4 E5 X3 A1 6", visible(model));
		// A like filter on note is rejected with KDBizException.
		assertThrows(KDBizException.class, () -> model.filterEntry(E, filter("note", "like", "A%")));
		// An empty query ends filter mode, and the rows show in entry order again.
		model.filterEntry(E, new EntryQueryParam());
		assertFalse(model.isFilterAndSortModel(E));
		assertEquals("A1 B2 X3 D4 E5 6", visible(model));
		model.release();
	}

	@Test
	void rowsCopiedBelowTheirSourcesInTheLoadedBillAreAllShown() {
		FormDataModel model = storedPage();
		// Loads the whole bill into memory before filtering.
		model.getDataEntity(true);
		EntryQueryParam param = new EntryQueryParam();
		param.getSortItems().add(new EntrySortItemInfo("seq", 1));
		model.filterEntry(E, param);
		model.copyEntryRow(E, new int[] { 0, 1 }, false, true);
		// The copies of A and B go right after B, pushing C..E down by two, and all seven rows
		// stay visible.
		assertEquals("A1 B2 A3 B4 C5 D6 E7", visible(model));
		model.release();
	}

	@Test
	void decimalsSortByTheirValue() {
		FormDataModel model = storedPage();
		String[] qty = { "0.1236", "0.1234", "0.0500", "0.1235", "0.0800" };
		for (int i = 0; i < 5; i++) {
			model.setValue("qty", new BigDecimal(qty[i]), i);
		}
		EntryQueryParam param = new EntryQueryParam();
		param.getSortItems().add(new EntrySortItemInfo("qty", 1));
		model.filterEntry(E, param);
		// Ascending by value: 0.0500, 0.0800, 0.1234, 0.1235, 0.1236.
		assertEquals("C3 E5 B2 D4 A1", visible(model));
		model.release();
	}

	@Test
	void twoFilteredEntriesOfOneModelKeepTheirOwnKeys() {
		FormDataModel model = storedPage();
		model.filterEntry(E, filter("qty", "<", 3));
		model.filterEntry("entry2", filter("code", "in", List.of("c0", "c2")));
		model.createNewEntryRow(E);
		// qty < 3 keeps B and D (keys 1 and 3), and the new row 5 joins the view.
		assertEquals(List.of(1, 3, 5), model.getFilterEntryRowKeys(E, 0, 9));
		// The entry2 view keeps c0 and c2 (keys 0 and 2), untouched by the change to entryentity.
		assertEquals(List.of(0, 2), model.getFilterEntryRowKeys("entry2", 0, 9));
		model.release();
	}

	@Test
	void formulasCompareQuoteJoinAndReadThroughParents() {
		MainEntityType type = EntityMetadataCache.getDataEntityType("efh_bill");
		// amount sits on the header, so the formulas below read it through the entry row's parent.
		DynamicObject bill = (DynamicObject) type.createInstance();
		bill.set("amount", new BigDecimal(-2));
		DynamicObject row = new DynamicObject(((EntryProp) type.getProperty(E)).getDynamicCollectionItemPropertyType());
		bill.getDynamicObjectCollection(E).add(row);
		row.set("note", "O'Brien");
		row.set("qty", new BigDecimal("10"));
		RowDataModel rows = new RowDataModel(E, type);
		// A doubled quote stands for one quote, 10 equals 10.0, and a quoted '9' compares as a
		// number. "and" binds tighter than "or", and a null material's number is null.
		String[] holds = { "note = 'O''Brien'", "qty in (1, 10.0)", "qty > '9'", "amount = -2 and qty >= 10",
				"qty > 2 or qty = 1 and note = 'x'", "material.number = null" };
		// Parentheses make the first formula false, a null material fails <> null, and qty is 10.
		String[] fails = { "(qty > 2 or qty = 1) and note = 'x'", "material <> null", "qty < 3" };
		for (String formula : holds) {
			assertEquals(true, eval(formula, rows, row), formula);
		}
		for (String formula : fails) {
			assertEquals(false, eval(formula, rows, row), formula);
		}
		// An incomplete formula reports an error message instead of throwing.
		assertNotNull(new ExpressionParameter("qty >", rows).getBOSExpression().getErrMessage());

		FilterCondition condition = new FilterCondition();
		condition.getFilterRows().add(new SimpleFilterRow("qty", ">=", 2));
		condition.getFilterRows().add(new SimpleFilterRow("note", "=", "O'Brien"));
		FilterBuilder builder = new FilterBuilder(type, condition);
		// The script joins the rows with "and" and doubles the quote inside the string value.
		assertEquals("qty >= 2 and note = 'O''Brien'", builder.buildFilterScript()[0]);
		builder.buildFilter();
		List<Object> params = new ArrayList<>();
		// The SQL prefixes each field with its entry key and binds "?" for each value, with the
		// values collected in order. The lambda passes names through unchanged.
		assertEquals("entryentity.qty >= ? AND entryentity.note = ?", builder.getQFilter().toSql(c -> c, params));
		assertEquals(List.of(2, "O'Brien"), params);
	}

	private static Object eval(String formula, RowDataModel rows, DynamicObject row) {
		// The active row gives the formula its entry values and, through its parent, the header.
		ExpressionParameter parameter = new ExpressionParameter(formula, rows);
		parameter.setActiveRow(row);
		return CalcExprParser.getExpressionValue(parameter);
	}
}
