package kd.bos.entity.property;

/**
 * A text field; as a primary key, a string key.
 */
public class VarcharProp extends FieldProp {

	public VarcharProp(String name) {
		// Defaults to blank, which counts as empty and, in tree rows, as no key.
		super(name, String.class, "");
	}
}
