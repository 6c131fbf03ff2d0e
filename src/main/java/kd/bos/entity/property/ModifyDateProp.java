package kd.bos.entity.property;

/**
 * The field holding when the data was last modified.
 */
public class ModifyDateProp extends DateTimeProp {

	public ModifyDateProp(String name) {
		// No default value, so new data leaves the date null.
		super(name);
	}
}
