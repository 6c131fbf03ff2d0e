package kd.bos.entity.validate;

/**
 * Tells whether a field value counts as empty: true when the value is not filled in.
 */
@FunctionalInterface
public interface ValueComparator {

	/**
	 * True means the value is empty, not that it is filled in.
	 */
	boolean compareValue(Object value);
}
