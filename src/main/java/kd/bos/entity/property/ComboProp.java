package kd.bos.entity.property;

/**
 * A field whose value is one of a list of items.
 */
public class ComboProp extends FieldProp {

	public ComboProp(String name) {
		// Defaults to blank, meaning no item chosen, which counts as empty.
		super(name, String.class, "");
	}
}
