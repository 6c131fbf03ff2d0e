/*
 * Formats date sort values as "yyyy-MM-dd HH:mm:ss" text, whose string order follows time order.
 * Values come from a Row by full key, or from an entry row through the inherited getValue.
 */
package kd.bos.entity.cache;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 支持对日期字段进行缓存排序<br>
 */
class TCacheSortDate extends TCacheSortString {

	/**
	 * One formatter per sort-field instance, reused for every row.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public TCacheSortDate(String fieldKey, String fullFieldKey) {
		super(fieldKey, fullFieldKey);
	}

	@Override
	public Object formatValue(Row row) {
		return formatDateValue(row.getDate(this.getFullFieldKey()));
	}

	@Override
	public Object formatValue(DynamicObject entryRow) {
		
		return formatDateValue(getValue(entryRow));
	}

	private String formatDateValue(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Date) {
			return dateFormat.format(value);
		}
		// 不应该出现的情况
		return value.toString();
	}

}
