package kd.bos.entity.property;

/**
 * A date and time field.
 */
public class DateTimeProp extends FieldProp {

	public DateTimeProp(String name) {
		// A null default is never applied, so new data leaves the date null.
		super(name, java.util.Date.class, null);
	}
}
