package kd.bos.entity.datamodel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values for a batch of new entry rows, by field and row: batchCreateNewEntryRow creates one row
 * per row index and writes the values into it. A basedata field takes the referenced id.
 */
public class TableValueSetter {

	/**
	 * LinkedHashMap keeps fields in first-set order, so getFields returns them in that order.
	 */
	private final Map<String, Map<Integer, Object>> values = new LinkedHashMap<>();
	private int count;

	/**
	 * Sets a field's value in row; rows up to row are counted even if left empty.
	 */
	public void set(String field, Object value, int row) {
		values.computeIfAbsent(field, k -> new LinkedHashMap<>()).put(row, value);
		// On an empty setter, set("qty", 5, 2) makes count 3. Rows 0 and 1 then read as null.
		count = Math.max(count, row + 1);
	}

	public int getCount() {
		return count;
	}

	public Iterable<String> getFields() {
		return values.keySet();
	}

	public Object get(String field, int row) {
		Map<Integer, Object> column = values.get(field);
		// Returns null both for a field never set and for a row left empty in that field.
		return column == null ? null : column.get(row);
	}
}
