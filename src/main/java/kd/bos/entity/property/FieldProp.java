package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.entity.validate.ValueComparator;
import kd.bos.utils.ObjectCheckUtil;

/**
 * A simple form field.
 */
public class FieldProp extends DynamicProperty implements IFieldHandle, IFieldSeq, IValidatorHanlder {

	private boolean mustInput;
	/**
	 * Every simple field starts at the SimpleProp place. Lower values have their defaults applied
	 * first, so set this to move the field earlier or later.
	 */
	private int fieldSeq = FieldPropSeq.SimpleProp.getValue();

	public FieldProp(String name, Class<?> propertyType, Object defaultValue) {
		super(name, propertyType, defaultValue);
	}

	/** A value counts as empty when it is still a default: null, blank, zero or false. */
	@Override
	public ValueComparator getValueComparator() {
		return ObjectCheckUtil::isDefaultValue;
	}

	public boolean isMustInput() {
		return mustInput;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	@Override
	public int getFieldSeq() {
		return fieldSeq;
	}

	public void setFieldSeq(int fieldSeq) {
		this.fieldSeq = fieldSeq;
	}
}
