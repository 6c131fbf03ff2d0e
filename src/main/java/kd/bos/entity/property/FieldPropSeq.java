package kd.bos.entity.property;

/**
 * The places in the order in which field defaults are applied.
 */
public enum FieldPropSeq {

	/**
	 * The place of simple fields is 0, and lower places are applied first.
	 */
	SimpleProp(0);

	private final int value;

	FieldPropSeq(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
