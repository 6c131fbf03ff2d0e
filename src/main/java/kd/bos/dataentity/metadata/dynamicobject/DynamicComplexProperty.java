package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A property referencing one entity of the complex type (for example a base data object).
 */
public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {

	private DynamicObjectType complexType;

	public DynamicComplexProperty(String name, DynamicObjectType complexType) {
		// No default, so an unset reference reads as null.
		super(name, DynamicObject.class, null);
		this.complexType = complexType;
	}

	@Override
	public IDataEntityType getComplexType() {
		return complexType;
	}

	/**
	 * Same object as getComplexType, typed as DynamicObjectType.
	 */
	public DynamicObjectType getDynamicComplexPropertyType() {
		return complexType;
	}
}
