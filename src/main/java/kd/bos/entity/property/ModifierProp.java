package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The field holding the user who last modified the data.
 */
public class ModifierProp extends BasedataProp {

	public ModifierProp(String name, DynamicObjectType complexType) {
		// The user's key is kept in the name_id property, as for any base data field.
		super(name, complexType);
	}
}
