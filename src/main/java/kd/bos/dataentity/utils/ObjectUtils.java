package kd.bos.dataentity.utils;

import java.util.Arrays;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtils {

	private ObjectUtils() {
	}

	/** Equal when both are null, equal objects, or arrays with equal elements. */
	public static boolean nullSafeEquals(Object a, Object b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		if (a.getClass().isArray() && b.getClass().isArray()) {
			// Wrapping both in one-element arrays lets deepEquals compare primitive and nested
			// arrays element by element.
			return Arrays.deepEquals(new Object[] { a }, new Object[] { b });
		}
		return a.equals(b);
	}
}
