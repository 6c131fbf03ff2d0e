package kd.bos.entity.plugin.support.util;

import java.util.Collection;

/**
 * Collection helpers for plugin support code.
 */
public final class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * Null counts as empty too, so callers need no separate null check.
	 */
	public static boolean isEmpty(Collection<?> coll) {
		return coll == null || coll.isEmpty();
	}
}
