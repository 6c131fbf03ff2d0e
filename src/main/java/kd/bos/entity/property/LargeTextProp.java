package kd.bos.entity.property;

/**
 * A long text field; its full text is kept beside it in the "_Tag" property.
 */
public class LargeTextProp extends VarcharProp {

	public LargeTextProp(String name) {
		// Defaults to blank, as any text field does.
		super(name);
	}
}
