/*
 * Collection emptiness checks where null counts as empty; isNotEmpty is the exact negation of
 * isEmpty.
 */
package kd.bos.util;

import java.util.Collection;

/**
 * Collection helpers.
 */
public final class CollectionUtils {

	private CollectionUtils() {
	}

	public static boolean isEmpty(Collection<?> coll) {
		return coll == null || coll.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> coll) {
		return coll != null && !coll.isEmpty();
	}
}
