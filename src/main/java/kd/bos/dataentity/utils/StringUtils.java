/*
 * Null-tolerant string checks and joins: null counts as both empty and blank, and two nulls are
 * equal.
 */
package kd.bos.dataentity.utils;

/**
 * String helpers used across the entity layer.
 */
public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * Blank means empty after trim, so text made only of spaces or control characters such as tabs
	 * is blank. A non-breaking space is not trimmed, so it is not blank.
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().isEmpty();
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/** Blank when null or when its text is blank. */
	public static boolean isBlank(Object obj) {
		return obj == null || isBlank(obj.toString());
	}

	public static boolean isNotBlank(Object obj) {
		return !isBlank(obj);
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static String join(Object[] items, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			// A null item adds nothing but keeps its separator, so {"a", null, "b"} joined with
			// "," gives "a,,b".
			if (items[i] != null) {
				sb.append(items[i]);
			}
		}
		return sb.toString();
	}

	public static String join(int[] items, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			// The separator goes before every item but the first, so {1, 2} with "-" gives "1-2",
			// and an empty array gives "".
			sb.append(i > 0 ? separator : "").append(items[i]);
		}
		return sb.toString();
	}
}
