package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A simple form field.
 */
public class FieldProp extends DynamicProperty implements IFieldHandle, IFieldSeq {

	private boolean mustInput;
	private int fieldSeq = FieldPropSeq.SimpleProp.getValue();

	public FieldProp() {
	}

	public FieldProp(String name, Class<?> propertyType, Object defaultValue) {
		super(name, propertyType, defaultValue);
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
