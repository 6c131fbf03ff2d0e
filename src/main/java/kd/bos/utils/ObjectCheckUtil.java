package kd.bos.utils;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Tells whether a value is still a field's default: null, blank text, zero, false or an empty
 * collection.
 */
public final class ObjectCheckUtil {

	private ObjectCheckUtil() {
	}

	public static boolean isDefaultValue(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof String) {
			return ((String) value).trim().isEmpty();
		}
		// Checked with signum, not doubleValue: a tiny nonzero such as 1E-400 would round to 0.0
		// as a double.
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).signum() == 0;
		}
		if (value instanceof Number) {
			// -0.0 counts as zero, and NaN does not.
			return ((Number) value).doubleValue() == 0;
		}
		if (value instanceof Boolean) {
			return !(Boolean) value;
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		// Any other type, such as an array or a map, never counts as a default.
		return false;
	}
}
