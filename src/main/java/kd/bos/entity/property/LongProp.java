package kd.bos.entity.property;

/**
 * A whole number field; as a primary key, a numeric key.
 */
public class LongProp extends FieldProp {

	public LongProp(String name) {
		// Defaults to 0, which counts as empty and, in tree rows, as no key.
		super(name, Long.class, 0L);
	}
}
