package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A flexible field: a combination of dimensions kept as one base data object.
 */
public class FlexProp extends BasedataProp {

	public FlexProp(String name, DynamicObjectType complexType) {
		// Takes the key and emptiness handling of BasedataProp unchanged.
		super(name, complexType);
	}
}
