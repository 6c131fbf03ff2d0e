/*
 * Field that references another bill. It takes the referenced bill's entity number from the
 * complex type's name, which the setter can replace, and returns the same complex type whatever
 * row it is asked about.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A field referencing another bill.
 */
public class RefBillProp extends DynamicComplexProperty implements IFieldHandle {

	private String billEntityId;

	public RefBillProp(String name, DynamicObjectType complexType) {
		super(name, complexType);
		// A null complex type leaves the entity number null until setBillEntityId supplies one.
		this.billEntityId = complexType == null ? null : complexType.getName();
	}

	/** The entity number of the referenced bill. */
	public String getBillEntityId() {
		return billEntityId;
	}

	public void setBillEntityId(String billEntityId) {
		this.billEntityId = billEntityId;
	}

	public IDataEntityType getComplexType(DynamicObject dataEntity) {
		return getComplexType();
	}
}
