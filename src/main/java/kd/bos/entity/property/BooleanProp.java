package kd.bos.entity.property;

/**
 * A check box field.
 */
public class BooleanProp extends FieldProp {

	public BooleanProp(String name) {
		// Defaults to false, so an unticked box counts as empty.
		super(name, Boolean.class, Boolean.FALSE);
	}
}
