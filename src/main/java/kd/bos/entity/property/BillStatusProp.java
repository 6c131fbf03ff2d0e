package kd.bos.entity.property;

/**
 * The status field of a bill.
 */
public class BillStatusProp extends ComboProp {

	public BillStatusProp(String name) {
		// Takes ComboProp's blank default, meaning no status chosen.
		super(name);
	}
}
