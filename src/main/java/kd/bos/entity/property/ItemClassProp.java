package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A base data field whose referenced type is chosen per row by another field.
 */
public class ItemClassProp extends BasedataProp {

	public ItemClassProp(String name, DynamicObjectType complexType) {
		// The base entity number comes from the given type's name, as in BasedataProp.
		super(name, complexType);
	}
}
