/*
 * Holds one row's values in column order and reads them by index or by name, using the RowMeta's
 * name-to-index map. An unknown name throws AlgoException from RowMeta.
 */
package kd.bos.algo;

import java.io.Serializable;
import java.util.Date;

/**
 * One row of a data set, read by column index or by column name.
 */
public class Row implements Serializable {

	private static final long serialVersionUID = 1L;

	private final RowMeta rowMeta;
	private final Object[] values;

	public Row(RowMeta rowMeta, Object[] values) {
		this.rowMeta = rowMeta;
		this.values = values;
	}

	public Object get(int index) {
		return values[index];
	}

	public Object get(String fieldName) {
		return values[rowMeta.getFieldIndex(fieldName)];
	}

	public String getString(int index) {
		Object value = values[index];
		return value == null ? null : value.toString();
	}

	public String getString(String fieldName) {
		return getString(rowMeta.getFieldIndex(fieldName));
	}

	public Long getLong(int index) {
		Object value = values[index];
		// A Long is returned as is, and any other Number is narrowed with longValue (2.9 gives 2).
		// Anything else is parsed from its text, which throws NumberFormatException unless it is a
		// whole number.
		if (value == null || value instanceof Long) {
			return (Long) value;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
	}

	/**
	 * A null value reads as false.
	 */
	public boolean getBoolean(String fieldName) {
		Object value = get(fieldName);
		return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
	}

	public Date getDate(String fieldName) {
		return (Date) get(fieldName);
	}
}
