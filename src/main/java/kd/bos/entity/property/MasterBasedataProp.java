package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The field referencing the master data behind a base data object.
 */
public class MasterBasedataProp extends BasedataProp {

	public MasterBasedataProp(String name, DynamicObjectType complexType) {
		// The base entity number is the given type's name, or null.
		super(name, complexType);
	}
}
