/*
 * Decimal number field whose default value, and so new entities' starting value, is BigDecimal
 * zero.
 */
package kd.bos.entity.property;

/**
 * A decimal number field.
 */
public class DecimalProp extends FieldProp {

	public DecimalProp(String name) {
		super(name, java.math.BigDecimal.class, java.math.BigDecimal.ZERO);
	}
}
