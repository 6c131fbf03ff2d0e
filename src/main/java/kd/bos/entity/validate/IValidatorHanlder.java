package kd.bos.entity.validate;

/**
 * A field that knows its empty value: its comparator tells whether a value counts as not filled
 * in.
 */
public interface IValidatorHanlder {

	/**
	 * FieldProp and MulBasedataProp judge emptiness by default value, and BasedataProp by key.
	 */
	ValueComparator getValueComparator();
}
