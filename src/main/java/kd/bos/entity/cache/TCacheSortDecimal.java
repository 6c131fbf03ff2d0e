/*
 * Formats decimal sort values as strings for cached sorting by adding a large offset, so that
 * typical values become positive before they are compared as text.
 */
package kd.bos.entity.cache;

import java.math.BigDecimal;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 支持对金额字段进行缓存排序<br>
 * 通过加上一个超大数变成正数，从而保证字符串比较大小是正确的<br>
 * 如果实际值是一个较大的负数，加上超大数后还一个很大的负数，则比较排序的时候就比较靠后，不满足排序需求
 */
class TCacheSortDecimal extends TCacheSortString {

	// 加上的超大数：整数部分24位，小数部分10位
	private BigDecimal maxBigDecimal = new BigDecimal("500000000000000000000000.0000000000");
	
	public TCacheSortDecimal(String fieldKey, String fullFieldKey) {
		super(fieldKey, fullFieldKey);
	}

	@Override
	public Object formatValue(Row row) {
		return formatDecimalValue(row.get(this.getFullFieldKey()));
	}

	@Override
	public Object formatValue(DynamicObject entryRow) {
		return formatDecimalValue(getValue(entryRow));
	}

	/**
	 * Example: 12.5 becomes "500000000000000000000012.5000000000"; the sum takes the larger scale,
	 * 10.
	 */
	private String formatDecimalValue(Object value) {
		if (value == null) {
			return null;
		}
		BigDecimal dec = null;
		if(value instanceof BigDecimal) {
			dec = (BigDecimal)value;
		} else {
			// Other values are parsed from their text; non-numeric text throws
			// NumberFormatException.
			dec = new BigDecimal(value.toString());
		}
		dec = dec.add(maxBigDecimal);
		return dec.toString();
	}

}
