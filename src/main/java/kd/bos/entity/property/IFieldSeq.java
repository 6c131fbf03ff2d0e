package kd.bos.entity.property;

/**
 * A property with its own place in the order in which defaults are applied (lower first).
 */
public interface IFieldSeq {

	/**
	 * FieldProp starts at FieldPropSeq.SimpleProp, which is 0.
	 */
	int getFieldSeq();
}
