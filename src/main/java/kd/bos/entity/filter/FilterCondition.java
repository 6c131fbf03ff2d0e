package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter a user set on a grid: rows of field, compare and value, all of which must hold.
 */
public class FilterCondition {

	/**
	 * Starts as an empty list and is never replaced. Rows are added through the list the getter
	 * returns.
	 */
	private List<SimpleFilterRow> filterRows = new ArrayList<>();

	public List<SimpleFilterRow> getFilterRows() {
		return filterRows;
	}

	/**
	 * One condition: a field key (a dotted path such as material.name), a compare ("=", "<>",
	 * ">", ">=", "<", "<=", "in") and the value.
	 */
	public static class SimpleFilterRow {
		private String fieldName;
		private String compareType;
		private Object value;

		/**
		 * Leaves the field name, compare and value all null.
		 */
		public SimpleFilterRow() {
		}

		public SimpleFilterRow(String fieldName, String compareType, Object value) {
			this.fieldName = fieldName;
			this.compareType = compareType;
			this.value = value;
		}

		public String getFieldName() {
			return fieldName;
		}

		public String getCompareType() {
			return compareType;
		}

		public Object getValue() {
			return value;
		}
	}
}
